/*
 * Holds a session's login token and user name, storing an empty string as null, so the pair counts
 * as valid only when both are non-empty.
 */
package com.torrovo.nxj.bpm.portal;

import java.io.Serializable;

public class Authentication implements Serializable {
	protected String token;
	protected String userName;
	
	public void setToken(String value) {
		if (value != null && value.length() == 0) value = null;
		token = value;
	}
	public String getToken() { return token; }
	
	public void setUserName(String value) {
		if (value != null && value.length() == 0) value = null;
		userName = value;
	}
	public String getUserName() { return userName;}
	
	/**
	 * Both values must be set; a user name without a token, or the reverse, is rejected.
	 */
	public boolean isValid() {
		return (token != null && userName != null);
	}
}
