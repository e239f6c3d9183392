<%@ include file="header.jspf" %>
<logic:present name="definitionNotFoundBean">
  <h1>Start a process</h1>
  <p class="error">There is no process definition <bean:write name="definitionNotFoundBean" property="value"/>.</p>
</logic:present>
<logic:present name="not.authorized.flag">
  <h1>Start a process</h1>
  <p class="error"><bean:write name="not.authorized.msg"/></p>
</logic:present>
<logic:present name="processBean">
<h1>Start <bean:write name="processBean" property="label"/></h1>
<p><bean:write name="processBean" property="instructions"/></p>
<form method="post" action="ApplyStartForm.r5" enctype="multipart/form-data">
  <input type="hidden" name="id" value="<bean:write name="processBean" property="id"/>">
  <table>
    <logic:present name="instanceTitle">
      <input type="hidden" name="operandInstanceTitle" value="<bean:write name="instanceTitle" property="value"/>">
    </logic:present>
    <logic:notPresent name="instanceTitle">
      <tr><td>Title</td><td><input type="text" name="instanceTitle"></td></tr>
    </logic:notPresent>
    <logic:iterate id="fs" name="fieldSetListBean" property="fieldSetItems">
      <logic:equal name="fs" property="isTempContainer" value="false">
        <tr><th colspan="2"><bean:write name="fs" property="fieldSetLabel"/></th></tr>
      </logic:equal>
      <logic:iterate id="o" name="fs" property="operandListBean.operands">
        <%@ include file="operandField.jspf" %>
      </logic:iterate>
    </logic:iterate>
  </table>
  <input type="submit" value="Start">
</form>
</logic:present>
<%@ include file="footer.jspf" %>
