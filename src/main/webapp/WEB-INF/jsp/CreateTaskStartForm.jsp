<%@ include file="header.jspf" %>
<h1>Create a task</h1>
<logic:present name="definitionNotFoundBean">
  <p class="error">There is no single process definition <bean:write name="definitionNotFoundBean" property="value"/>.</p>
</logic:present>
<logic:present name="processBean">
<form method="post" action="ApplyCreateTaskStartForm.r5">
  <input type="hidden" name="id" value="<bean:write name="processBean" property="id"/>">
  <table>
    <tr><td>Subject</td><td><input type="text" name="operandSubject"></td></tr>
    <logic:iterate id="fs" name="fieldSetListBean" property="fieldSetItems">
      <logic:iterate id="o" name="fs" property="operandListBean.operands">
      <tr><td><bean:write name="o" property="label"/></td>
          <td><textarea name="operand<bean:write name="o" property="label"/>" rows="3" cols="40"><bean:write name="o" property="value"/></textarea>
              <bean:write name="o" property="message"/></td></tr>
      </logic:iterate>
    </logic:iterate>
  </table>
  <input type="submit" value="Send">
</form>
</logic:present>
<%@ include file="footer.jspf" %>
