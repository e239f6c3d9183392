<%@ include file="header.jspf" %>
<h1>Complete <bean:write name="processBean" property="label"/>: <bean:write name="statusLabel" property="value"/></h1>
<p><bean:write name="processBean" property="completionInstructions"/></p>
<form method="post" action="ApplyCompletionForm.r5" enctype="multipart/form-data">
  <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="statusAction" value="<bean:write name="statusAction" property="value"/>">
  <input type="hidden" name="statusLabel" value="<bean:write name="statusLabel" property="value"/>">
  <input type="hidden" name="statusIdFor" value="<bean:write name="statusId" property="value"/>">
  <input type="hidden" name="doOperand" value="true">
  <table>
    <logic:iterate id="fs" name="fieldSetListBean" property="fieldSetItems">
      <logic:iterate id="o" name="fs" property="operandListBean.operands">
        <%@ include file="operandField.jspf" %>
      </logic:iterate>
    </logic:iterate>
  </table>
  <input type="submit" value="Complete">
</form>
<%@ include file="footer.jspf" %>
