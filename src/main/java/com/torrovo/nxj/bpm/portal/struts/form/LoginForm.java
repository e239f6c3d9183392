/*
 * Holds the username and password from the portal login form and, during validation, logs in to
 * the engine through a newly created proxy. Struts fills the fields through the setters and then
 * calls validate. The ActionErrors it returns are null only when both fields are present and the
 * login succeeded. On success the login token is left in the "BPM.Portal.Token" request attribute.
 * reset clears both fields.
 */
package com.torrovo.nxj.bpm.portal.struts.form;

import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.portal.util.BPMProxyRegistry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class LoginForm extends ActionForm {

    /** Text name of the authorized user. */
    private String username = null;
    /** Password of the authorized user. */
    private String password = null;

    public LoginForm() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The value is trimmed only on read; validate and the login call use the untrimmed field.
     */
    public String getUsername() {
        return username == null ? null : username.trim();
    }

    public void setUsername(String username) {
        // Any failure, including a null argument, leaves the value as passed, so null is stored as
        // null.
        try {
        	/* Re-decode the ISO-8859-1 request bytes as UTF-8. */
        	username = new String(username.getBytes("ISO8859_1"), "UTF8");
		} catch (Exception e) {
			// keep the value as given
		}
        this.username = username;
    }

    @Override public ActionErrors validate(ActionMapping mapping,
                                           HttpServletRequest request) {
        ActionErrors errors = null;
        
        // Both field checks always run, so an empty form gets two errors. Login is tried only when
        // neither check failed.
        if (username == null || username.length() < 1) {
            ActionError actMsg =
                new ActionError("error.username.required");
            errors =
            	addError(errors, ActionErrors.GLOBAL_ERROR, actMsg);
        }
        
        if (password == null || password.length() < 1) {
            ActionError actMsg =
                new ActionError("error.password.required");
            errors =
            	addError(errors, ActionErrors.GLOBAL_ERROR, actMsg);
        }
        
        if (errors == null) {
            // Each validation creates a new proxy from the registry instead of reusing one.
            BPMProxy serverProxy = BPMProxyRegistry.getInstance().
                createProxy();
            String token = null;
            try {
                token = serverProxy.login(username, password);
                request.setAttribute("BPM.Portal.Token",
                                     token);
            } catch (BPMProxyException err) {
            	
                // Proxy response codes map to message keys. SC_LENGTH_REQUIRED and any unlisted
                // code give authenticationFailure, 430 gives invalidLicense with the exception
                // message as its parameter, and SC_BAD_GATEWAY gives serviceNotInitialized.
                if (err.getResponseCodeNbr() == HttpServletResponse.
                    SC_LENGTH_REQUIRED) {
                    errors =
                        addError(errors, ActionErrors.GLOBAL_ERROR, 
                        new ActionError("error.authenticationFailure.txt"));
                } else if (err.getResponseCodeNbr() == 430) {
                    errors =
                        addError(errors, 
                    			 ActionErrors.GLOBAL_ERROR, 
                    			 new ActionError("error.invalidLicense.fmt",
                                        err.getMessage()));
                } else if (err.getResponseCodeNbr() == HttpServletResponse.
                           SC_BAD_GATEWAY) {
                    errors =
                        addError(errors, ActionErrors.GLOBAL_ERROR, 
                            new ActionError("error.serviceNotInitialized.txt"));
                } else {
                    errors =
                        addError(errors, ActionErrors.GLOBAL_ERROR, 
                            new ActionError("error.authenticationFailure.txt"));
                }
            }
            
        }
        
        return errors;
    }

    /**
     * Utility Method to add Errors
     * @param errors Errors supplied as Param
     */
	private ActionErrors addError(ActionErrors errors,
							  String property, 
							  ActionError actMsg) {
		
		// The container is created only when the first error is added, so validate can return null
		// when nothing failed, which Struts treats as passing.
		if (errors == null ) {
		    errors = new ActionErrors();
		}
		
		errors.add(property, actMsg);
		return errors;
	}

    /**
     * Clearing both fields means values left from an earlier request never carry over into the
     * next submission.
     */
    public void reset(ActionMapping map, HttpServletRequest req) {
        username = null;
        password = null;
    }
}
