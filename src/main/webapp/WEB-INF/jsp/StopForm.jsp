<%@ include file="header.jspf" %>
<h1>Stop <bean:write name="processBean" property="label"/></h1>
<p>Lock: <bean:write name="processBean" property="lockState"/></p>
<%-- data fields are posted as operandId<n> and operandValue<n>, n from 1; a check box also posts checkbox<n>, so that unchecked means false --%>
<form method="post" action="CompleteProcessInstance.r5">
  <input type="hidden" name="id" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="doOperand" value="1">
  <input type="hidden" name="index" value="${operandListBean.size + 1}">
  <table>
    <logic:iterate id="o" name="operandListBean" property="operands" indexId="i">
    <tr><td><bean:write name="o" property="label"/></td><td>
      <input type="hidden" name="operandId${i + 1}" value="<bean:write name="o" property="id"/>">
      <logic:equal name="o" property="runtimeEditor" value="checkbox">
        <input type="hidden" name="checkbox${i + 1}" value="false">
        <input type="checkbox" name="operandValue${i + 1}" value="true" ${o.value == 'true' ? 'checked' : ''}>
      </logic:equal>
      <logic:equal name="o" property="runtimeEditor" value="textarea">
        <textarea name="operandValue${i + 1}" rows="4" cols="40"><bean:write name="o" property="value"/></textarea>
      </logic:equal>
      <logic:equal name="o" property="runtimeEditor" value="file_browser"><bean:write name="o" property="value"/></logic:equal>
      <bean:define id="plain" value="${o.runtimeEditor != 'checkbox' && o.runtimeEditor != 'textarea' && o.runtimeEditor != 'file_browser'}"/>
      <logic:equal name="plain" value="true">
        <input type="text" name="operandValue${i + 1}" value="<bean:write name="o" property="value"/>">
      </logic:equal>
    </td></tr>
    </logic:iterate>
  </table>
  <logic:iterate id="s" name="statusListBean" property="statusList">
    <input type="hidden" name="statusIdFor${s.labelURLEncoded}" value="<bean:write name="s" property="id"/>">
    <input type="submit" name="statusLabel" value="<bean:write name="s" property="label"/>">
  </logic:iterate>
  <input type="submit" value="Stop">
</form>
<%@ include file="footer.jspf" %>
