package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.net.URLEncoder;

import org.jdom.Element;

/**
 * Display wrapper around one Policy. getId, getType and getSchedule return "" when unset. getLabel
 * and getEvent refresh their fields from the policy on every call.
 */
public class PolicyContentBean {

	protected Policy policy;
	protected String label = null;
	protected String event = null;
	protected String type = null;
	protected String schedule = null;

	
	public PolicyContentBean() {
		super();
	}

	/**
	 * Constructor for setting the bean attributes.
	 * 
	 * @param policy the Policy whose information this bean exposes.
	 */
	public PolicyContentBean(Policy policy) {
		super();
		this.policy = policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	
	
	public String getId() {
		if ((policy != null) && (policy.getId() != null)) {
			return policy.getId();
		} else {
			return "";
		}
	}

	/**
	 * URLEncoder.encode(String) uses the platform default charset. For example, "a b/c" becomes
	 * "a+b%2Fc".
	 */
	public String getIdURLEncoded() {
		if ((policy != null) && (policy.getId() != null)) {
			return URLEncoder.encode(policy.getId());
		} else {
			return "";
		}
	}
	
	
	public String getLabel() {
		if (policy == null)
			return "";
		label = policy.getLabel();
		return label;
	}

	public String getEvent() {
		if (policy == null)
			return "";
		event = policy.getEventName();
		return event;
	}
	
	/**
	 * The schedule is set by the caller and is not read from the policy.
	 */
	public void setSchedule(String sched) {
		schedule = sched;
	}
	
	public String getSchedule() {
		return (schedule == null) ? "" : schedule;
	}

	/**
	 * Parses policyMetaData on every call. The root must have a policy_type child: JDOM's getChild
	 * returns null when it is absent, and getText then throws.
	 */
	public String getType() {
		if (policy == null)
			return "";
		// the policy type is read from the policy_type element of the policy meta data XML
		String xmlPolicyType = policy.getAttribute("policyMetaData");
		XMLObject contents = new XMLObject(xmlPolicyType);
		Element root = contents.toElement();
		Element policyType = root.getChild("policy_type");
		type = policyType.getText();
		
		if (type == null)
			type = "";
		return type;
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
	
	/**
	 * Calls getType, so the metadata XML is parsed here and the policy_type child must exist.
	 */
	public String toString() {
		return
		"[PolicyContentBean:"
				+" label='" 
				+ getLabel()
				+ "'"
				+" event='"
				+getEvent()
				+"'"
				+" policy_type='"
				+getType()
				+"'"
				+" schedule='"
				+getSchedule()
				+"'"
				+"]";
	}
}
