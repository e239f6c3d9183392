<%@ include file="header.jspf" %>
<h1>Edit <bean:write name="operandBean" property="label"/> of <bean:write name="processBean" property="label"/></h1>
<form method="post" action="ApplyEditActivityOperand.r5" enctype="multipart/form-data">
  <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
  <table>
    <bean:define id="o" name="operandBean"/>
    <%@ include file="operandField.jspf" %>
  </table>
  <input type="submit" value="Save">
</form>
<%@ include file="footer.jspf" %>
