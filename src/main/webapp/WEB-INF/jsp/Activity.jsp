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

<%@ include file="activityForm.jspf" %>

<bean:define id="handOver" value="${processBean.allowTransfer == 'true' || processBean.allowDelegation == 'true'}"/>
<logic:equal name="handOver" value="true">
  <p><a href="TransferForm.r5?id=${processBean.idURLEncoded}">Transfer or delegate</a></p>
</logic:equal>

<h2>Context</h2>
<table>
  <logic:iterate id="c" name="contextOperands" property="operands">
  <logic:notEqual name="c" property="label" value="<%= com.torrovo.nxj.bpm.portal.PortalConstants.NOTES_OPERAND %>">
  <tr><td><bean:write name="c" property="label"/></td>
      <td><logic:equal name="c" property="runtimeDisplay" value="file_link">
            <logic:notEmpty name="c" property="value"><a href="ShowAttachment.r5?id=<bean:write name="c" property="value"/>">download</a></logic:notEmpty>
          </logic:equal>
          <logic:notEqual name="c" property="runtimeDisplay" value="file_link"><bean:write name="c" property="value"/></logic:notEqual></td></tr>
  </logic:notEqual>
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
