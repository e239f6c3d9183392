<%@ include file="header.jspf" %>
<h1><bean:write name="processBean" property="label"/></h1>
<table>
  <tr><td>Title</td><td><bean:write name="processBean" property="title"/></td></tr>
  <tr><td>Process</td><td><bean:write name="processBean" property="parentLabel"/></td></tr>
  <tr><td>Owner</td><td><bean:write name="processBean" property="owner"/></td></tr>
  <tr><td>Started</td><td><bean:write name="processBean" property="startDate"/></td></tr>
  <tr><td>Lock</td><td><bean:write name="processBean" property="lockState"/></td></tr>
</table>
<p><bean:write name="processBean" property="instructions"/></p>

<form method="post" action="UpdateActivity.r5" enctype="multipart/form-data">
  <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="nameForAcquire" value="Acquire">
  <input type="hidden" name="nameForRelease" value="Release">
  <h2>Data</h2>
  <table>
    <logic:iterate id="fs" name="fieldSetListBean" property="fieldSetItems">
      <logic:equal name="fs" property="isTempContainer" value="false">
        <tr><th colspan="2"><bean:write name="fs" property="fieldSetLabel"/></th></tr>
      </logic:equal>
      <logic:iterate id="o" name="fs" property="operandListBean.operands">
        <%@ include file="operandField.jspf" %>
        <logic:notEqual name="o" property="displayType" value="Read-only">
        <tr><td></td><td><a href="PopupEditOperandForm.r5?operand=${o.idURLEncoded}&amp;process=${processBean.idURLEncoded}" target="_blank">Edit <bean:write name="o" property="label"/></a></td></tr>
        </logic:notEqual>
      </logic:iterate>
    </logic:iterate>
  </table>
  <p>
  <logic:equal name="processBean" property="lockState" value="eligible">
    <input type="submit" name="statusLabel" value="Acquire">
  </logic:equal>
  <logic:equal name="processBean" property="lockState" value="acquired">
    <input type="submit" name="statusLabel" value="Release">
  </logic:equal>
  <logic:notEqual name="processBean" property="lockState" value="eligible">
  <logic:notEqual name="processBean" property="lockState" value="standby">
    <logic:iterate id="s" name="statusListBean" property="statusList">
      <input type="hidden" name="statusIdFor${s.labelURLEncoded}" value="${s.id}">
      <input type="submit" name="statusLabel" value="<bean:write name="s" property="label"/>">
    </logic:iterate>
  </logic:notEqual>
  </logic:notEqual>
  </p>
</form>

<h2>Context</h2>
<table>
  <logic:iterate id="c" name="contextOperands" property="operands">
  <tr><td><bean:write name="c" property="label"/></td>
      <td><logic:equal name="c" property="runtimeDisplay" value="file_link">
            <logic:notEmpty name="c" property="value"><a href="ShowAttachment.r5?id=<bean:write name="c" property="value"/>">download</a></logic:notEmpty>
          </logic:equal>
          <logic:notEqual name="c" property="runtimeDisplay" value="file_link"><bean:write name="c" property="value"/></logic:notEqual></td></tr>
  </logic:iterate>
</table>

<h2>Notes</h2>
<logic:equal name="processBean" property="allowAddNotes" value="true">
  <p><a href="AddNotes.r5?id=${processBean.idURLEncoded}&amp;action=new">Add a note</a></p>
</logic:equal>
<logic:iterate id="n" name="noteListBean" property="notes">
  <div class="note">
    <b><bean:write name="n" property="title"/></b> (<bean:write name="n" property="scope"/>)
    by <bean:write name="n" property="author"/> on <bean:write name="n" property="date"/>
    <a href="AddNotes.r5?id=${processBean.idURLEncoded}&amp;action=edit&amp;noteId=${n.id}&amp;messageScope=${n.scope}">Edit</a>
    <a href="ActivityNote.r5?id=${processBean.idURLEncoded}&amp;action=delete&amp;noteId=${n.id}&amp;messageScope=${n.scope}">Delete</a>
    <p><bean:write name="n" property="message"/></p>
  </div>
</logic:iterate>
<%@ include file="footer.jspf" %>
