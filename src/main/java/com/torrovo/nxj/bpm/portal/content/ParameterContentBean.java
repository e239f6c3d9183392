package com.torrovo.nxj.bpm.portal.content;

import java.util.Hashtable;

/**
 * Holds one parameter's name, label, value, display type and editor type. Every getter turns null
 * into "".
 */
public class ParameterContentBean {

	protected Hashtable paramHT;
	protected String paramName = null;
	protected String paramLabel = null;
	protected String paramValue = null;
	protected String paramDisplayType = null;
	protected String paramEditorType = null;
	
	/**
	 * no argument constructor
	 */
	public ParameterContentBean() {
		super();
	}
	
	/**
	 * Constructor for setting the bean attributes.
	 * 
	 * @param ht a Hashtable holding the parameter's name, label, value,
	 *           display_type and editor_type entries.
	 */
	public ParameterContentBean(Hashtable ht) {
		super();
		
		 // Keys must match exactly, including case, and a missing key leaves the field null. ht
		 // must not be null, and each of these values must be a String, or the cast throws
		 // ClassCastException.
		 setParamName((String)ht.get("name"));
		 setParamLabel((String)ht.get("label"));
		 setParamValue((String)ht.get("value"));
		 setParamDisplayType((String)ht.get("display_type"));
		 setParamEditorType((String)ht.get("editor_type"));
		
		
	}
	
	/**
	 * Sets the parameter name
	 */
	public void setParamName(String name) {
		paramName = name;
	}

	/**
	 * Gets the parameter name
	 */
	public String getParamName() {
		return (paramName == null) ? "" : paramName;
	}
	
	/**
	 * Sets the parameter label
	 */
	public void setParamLabel(String label) {
		paramLabel = label;
	}

	/**
	 * Gets the parameter label
	 */
	public String getParamLabel() {
		return (paramLabel == null) ? "" : paramLabel;
	}
	/**
	 * Sets the parameter value
	 */
	public void setParamValue(String value) {
		paramValue = value;
	}

	/**
	 * Gets the parameter value
	 */
	public String getParamValue() {
		return (paramValue == null) ? "" : paramValue;
	}
	
	/**
	 * Sets the parameter display type, i.e. 'write'
	 */
	public void setParamDisplayType(String display) {
		paramDisplayType = display;
	}
	
	/**
	 * Gets the parameter display type
	 */
	public String getParamDisplayType() {
		return (paramDisplayType == null) ? "" : paramDisplayType;
	}
	
	/**
	 *	Sets the parameter editor type
	 */
	public void setParamEditorType(String editor) {
		paramEditorType = editor;
	}
	
	/**
	 * 	Gets the parameter editor type
	 */
	public String getParamEditorType() {
		return (paramEditorType == null) ? "" : paramEditorType;
	}

	/**
	 * Replace the following characters in a String object with its
	 * corresponding entities: '<', '>', '"', '&'
	 *  
	 * 
	 *  @param orig - String object to be converted
	 *  @return      returns the String object with its candidate characters
	 *               replaced with their respective entities
	 */
	protected String encodeForHTML(String orig) {
		if(orig==null) 
			return("");
		StringBuffer buf = new StringBuffer();

		final int origLength = orig.length();
		for(int i=0; i < origLength; ++i) {
			final char c = orig.charAt(i);
			if(c=='&')
				buf.append("&amp;");
			else if(c=='<')
				buf.append("&lt;");
			else if(c=='>')
				buf.append("&gt;");
			else if(c=='"')
				buf.append("&quot;");
			else
				buf.append(c);
		}
		return buf.toString();
	}
	
	public String toString() {
		return
		"[PolicyContentBean:"
		+" name='"
		+ getParamName()
		+ "'"
		+ " label='" 
		+ getParamLabel()
		+ "'"
		+" value='"
		+getParamValue()
		+"'"
		+" displayType ='"
		+getParamDisplayType()
		+"'"
		+" editorType ='"
		+getParamEditorType()
		+"'"
		+"]";
	}
}
