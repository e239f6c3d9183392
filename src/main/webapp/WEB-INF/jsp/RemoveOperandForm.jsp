<%@ include file="header.jspf" %>
<h1>Remove <bean:write name="operandBean" property="label"/> from <bean:write name="processBean" property="label"/>?</h1>
<p>Value: <bean:write name="operandBean" property="value"/></p>
<form method="post" action="RemoveOperand.r5">
  <input type="hidden" name="process" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="operand" value="<bean:write name="operandBean" property="id"/>">
  <logic:notEqual name="processBean" property="parentState" value="unstarted">
    <input type="hidden" name="view" value="instance">
  </logic:notEqual>
  <input type="submit" value="Remove">
</form>
<%@ include file="footer.jspf" %>
