/*
 * Exposes a workflow Operand to portal pages as bean properties, and most getters return an empty
 * string when no operand is set. The list and parameter getters both parse the operand's
 * "operandParameters" XML through xmlParameterParser. That parse also records the Picklist value
 * element as a side effect, so getListValues depends on it running first. getValue trims the
 * operand text and passes it through parseOperandValue, which reads the runtime editor and the
 * display type set on this bean.
 */
package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.xml.XMLObject;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class OperandContentBean  {

	/**
	 * Only consulted by isScope when no operand is set; otherwise the operand's own scope wins.
	 */
	protected boolean scope = false;

	protected int order = 0;
	/**
	 * Filled only as a side effect of xmlParameterParser, for Picklist operands. It holds the last
	 * "value" child seen, and it stays from an earlier parse if a later parse finds none.
	 */
	protected Element listValueElement;
	protected Operand operand;
	protected ParameterListBean parameterList = null;

	protected String attachmentFilename = null;
	protected String displayType = null;
	protected String isInstanceTitle = null;
	protected String listValue = null;
	protected String message = null;
	protected String operandLabelPath = null;

	public OperandContentBean() {
		super();
	}

	public OperandContentBean(Operand operand) {
		super();
		this.operand = operand;
	}


	public boolean isMonitored() {
		if (operand == null)
			return false;

		String mon = operand.getAttribute("monitor");
		// Only "true", in any letter case, counts as monitored; a missing attribute gives false.
		return "true".equalsIgnoreCase(mon);
	}

	public String getDescription() {
		if (operand == null)
			return "";
		String description = operand.getDescription();
		return (description == null) ? "" : description;
	}
	
	public String getAttachmentFilename() {
		// A filename set on the bean is hidden, and "" returned, while no operand is attached.
		if ((operand != null) && (attachmentFilename != null))
			return attachmentFilename;
		else
			return "";
	}

	public String getDataType() {
		if (operand == null)
			return "";
		String type = operand.getAttribute("dataType");
		return (type == null) ? "" : type;
	}
	
	public String getDisplayType() {
		return (displayType == null) ? "" : displayType;
	}
	
	public String getId() {
		if ((operand != null) && (operand.getId() != null)) {
			return operand.getId();
		} else {
			return "";
		}
	}

	public String getIdURLEncoded() {
		if ((operand != null) && (operand.getId() != null)) {
			// The one-argument URLEncoder.encode uses the platform default charset.
			return URLEncoder.encode(operand.getId());
		} else {
			return "";
		}
	}
	
	public String getIsInstanceTitle() {
		if ((operand != null) && (isInstanceTitle != null))
			return isInstanceTitle;
		else
			return "false";
	}
	
	public String getLabel() {
		if (operand == null)
			return "";
		// Unlike the other getters, the operand's label is passed through without a null default.
		return operand.getLabel();
	}

	public String[] getListValues() {
		if (operand == null)
			return null;
		else {
			// The parse runs for its side effect on listValueElement, and its returned list is
			// discarded. If the attribute is absent, the element from an earlier call is reused.
			String parameterXML = operand.getAttribute("operandParameters");
			if (parameterXML != null)
				this.xmlParameterParser(parameterXML);
				
			
			// Returns null, not an empty array, when there is no Picklist value element or it has
			// no children.
			if ((listValueElement == null)
				|| (listValueElement.getChildren().size() <= 0))
				return null;
			String tempValue;
			String[] listValues;
			List paramList = listValueElement.getChildren();
			listValues = new String[paramList.size()];
			// Each child's text is trimmed, in order. For example, a value element with children "
			// red " and an empty element gives ["red", ""].
			for (int j = 0; j < paramList.size(); j++) {
				Element paramChild = (Element) paramList.get(j);
				tempValue = paramChild.getText();
				listValues[j]= trimNotNull(tempValue);
			}
			return listValues;
		}
	}
	
	public String getMessage() {
		return (message == null) ? "" : message;
	}

	public String getOperandLabelPath() {
		return operandLabelPath;
	}

	public int getOrder() {
		return (order == 0) ? 0 : order;
	}

	
	public String getRuntimeDisplay() {
		if (operand == null)
			return "";
		String runtimeDisplay = operand.getAttribute("runtime_display");
		return (runtimeDisplay == null) ? "" : runtimeDisplay;
	}

	public String getRuntimeEditor() {
		if (operand == null)
			return "";
		String runtimeEditor = operand.getAttribute("runtime_editor");
		return (runtimeEditor == null) ? "" : runtimeEditor;
	}
	
	public ParameterListBean getParameterList() {
		if (operand == null)
			return parameterList;

		String parameterXML = operand.getAttribute("operandParameters");
		// A new ParameterListBean is built on every call. When the attribute is absent, the
		// previously cached list (possibly null) is returned.
		if (parameterXML != null)
			parameterList = xmlParameterParser(parameterXML);
		return parameterList;
	}
	
	public String getTextTrue() {
		if (operand == null)
			return "";
		String textTrue = operand.getAttribute("text_true");
		return (textTrue == null) ? "" : textTrue;
	}

	public String getTextCheckbox() {
		if (operand == null)
			return "";
		String textCheckbox = operand.getAttribute("text_checkbox");
		return (textCheckbox == null) ? "" : textCheckbox;
	}
	
	public String getTextFalse() {
		if (operand == null)
			return "";
		String textFalse = operand.getAttribute("text_false");
		return (textFalse== null) ? "" : textFalse;
	}
	
	public String getValue() {
		if (operand == null)
			return "";
		return parseOperandValue(trimNotNull(operand.getText()));
	}

	public void setAttachmentFilename(String filename) {
		attachmentFilename = filename;
	}
	
	public void setDisplayType(String value) {
		displayType = value;
	}
	
	public void setIsInstanceTitle(String value) {
		isInstanceTitle = value;
	}
	
	public void setMessage(String value) {
		message = value;
	}

	public void setOperand(Operand operand) {
		this.operand = operand;
	}

	public void setOperandLabelPath(String operandLabelPath) {
		this.operandLabelPath = operandLabelPath;
	}

	public void setOrder(int value) {
		order = value;
	}

	public void setScope(boolean scope) {
		this.scope = scope;
	}


	
	/**
	 * Escapes & < > and double quotes, but leaves apostrophes. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	protected String encodeForHTML(String orig) {
		if (orig == null)
			return "";
		StringBuffer buf = new StringBuffer();
		final int origLength = orig.length();
		for (int i = 0; i < origLength; ++i) {
			final char c = orig.charAt(i);
			if (c == '&')
				buf.append("&amp;");
			else if (c == '<')
				buf.append("&lt;");
			else if (c == '>')
				buf.append("&gt;");
			else if (c == '"')
				buf.append("&quot;");
			else
				buf.append(c);
		}
		return buf.toString();
	}
	
	public boolean isScope() {
		return (operand == null) ? scope : operand.getScope();
	}


	/**
	 * based on desired display type (i.e Write, Read-only) formats operand
	 * value for display
	 * 
	 * @param value -
	 *            initial operand value
	 * @return return String that is formated for appropriate display in
	 *         workflow account
	 */
	public String parseOperandValue(String value) {
		// Null and empty input both yield "".
		if ((value == null) || (value.equals("")))
			return ("");
		String runtimeEditor = getRuntimeEditor();
		String displayType = getDisplayType();
		// escape the text and change new lines to <br> for Read-only text areas
		if ((runtimeEditor.equalsIgnoreCase("textarea")) && (displayType.equals("Read-only"))) {
			value = encodeForHTML(value);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < value.length(); i++) {
				if (value.charAt(i) == '\n') {
					sb.append("<br>");
				} else {
					sb.append(value.charAt(i));
				}
			}
			return sb.toString();
		} else
			return value;
	}


	public String toString() {

		// getListValues reparses the XML, so calling toString can refresh listValueElement.
		String strODS =  " displayType='"
		+ getDisplayType()
		+"' order="
		+getOrder()
		+"' message="
		+getMessage()
		+"' listValues ="
		+ java.util.Arrays.toString(getListValues())
		+ "' runtimeEditor="
		+ getRuntimeEditor()
		+ "' runtimeDisplay="
		+ getRuntimeDisplay()
		+ "'";
		String strOB =  " label='" 
		+ getLabel()
		+ "'"
		+" value='"
		+getValue()
		+"'"		
		+" dataType='"
		+getDataType()
		+"'"
		+strODS;
		return "[OperandContentBean:"+strOB+"]";
	}
	/**
	 * 	 
	 * @param value a String value
	 * @return the value without any leading spaces, without any trailing spaces,
	 *         or an empty String if the value is null.
	 */
	public String trimNotNull(String value) {
		if (value == null) {
			value = "";
		} else
			value = value.trim();
		return value;
	}
	
	/**
	 * Each child of the root is one parameter and must carry a name attribute; otherwise attr is
	 * null and the next line throws. The text of each grandchild is stored under that grandchild's
	 * element name, and a repeated name keeps the later text. For example, a child named "size"
	 * holding label "Size" and value "M" maps to {name=size, label=Size, value=M}.
	 */
	private ParameterListBean xmlParameterParser(String xml) {
		XMLObject xmlObj = new XMLObject(xml);
	    Element root = xmlObj.toElement();
		List list = root.getChildren();
		Element param;
		Hashtable ht; 
		Attribute attr;	
		String paramName;
		String tempValue;
		String tempLabel;
	    ParameterListBean prlb = new ParameterListBean();
		for (int i = 0; i < list.size(); i++) {
			ht = new Hashtable();
		    param = (Element) list.get(i);
		    attr = param.getAttribute("name");
			paramName = attr.getValue();
			ht.put("name",paramName);
			List paramList = param.getChildren();
			for (int j = 0; j < paramList.size(); j++) {
				Element paramChild = (Element) paramList.get(j);
				tempValue = paramChild.getText();
				tempLabel = paramChild.getName();
				ht.put(tempLabel, tempValue);
				
				// getDataType is re-read for every child. For a Picklist, each "value" child
				// overwrites listValue and listValueElement, so the last parameter's value wins.
				if ((this.getDataType().equalsIgnoreCase("Picklist")) && (tempLabel.equalsIgnoreCase("value"))) {
					listValue = tempValue;
					listValueElement = paramChild;
				}

			}
			// The constructor picks out only the name, label, value, display_type and editor_type
			// keys; any other keys stored here are dropped.
			ParameterContentBean prcb = new ParameterContentBean(ht);
			prlb.addParameterBean(prcb);
		}
		return prlb;
	}

}
