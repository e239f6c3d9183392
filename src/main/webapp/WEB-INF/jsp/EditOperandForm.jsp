<%@ include file="header.jspf" %>
<h1>Edit <bean:write name="operandBean" property="label"/> of <bean:write name="processBean" property="label"/></h1>
<form method="post" action="UpdateOperand.r5" enctype="multipart/form-data">
  <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
  <logic:notEqual name="processBean" property="parentState" value="unstarted">
    <input type="hidden" name="view" value="instance">
  </logic:notEqual>
  <table>
    <tr><td>Name</td><td><input type="text" name="label" value="<bean:write name="operandBean" property="label"/>"></td></tr>
    <bean:define id="o" name="operandBean"/>
    <%@ include file="operandField.jspf" %>
    <tr><td>Process variable</td><td><input type="checkbox" name="scope" value="true" ${operandBean.scope ? 'checked' : ''}></td></tr>
  </table>
  <input type="submit" value="Save">
</form>
<%@ include file="footer.jspf" %>
