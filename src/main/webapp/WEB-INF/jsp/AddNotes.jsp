<%@ include file="header.jspf" %>
<h1>Note on <bean:write name="processBean" property="label"/></h1>
<form method="post" action="ActivityNote.r5">
  <input type="hidden" name="id" value="<bean:write name="processBean" property="id"/>">
  <logic:present name="noteContentBean">
    <input type="hidden" name="action" value="edit">
    <input type="hidden" name="noteId" value="<bean:write name="noteContentBean" property="id"/>">
    <input type="hidden" name="messageScope" value="<bean:write name="noteContentBean" property="scope"/>">
    <table>
      <tr><td>Title</td><td><input type="text" name="noteTitle" value="<bean:write name="noteContentBean" property="title"/>"></td></tr>
      <tr><td>Message</td><td><textarea name="noteMessage" rows="5" cols="50"><bean:write name="noteContentBean" property="message"/></textarea></td></tr>
    </table>
  </logic:present>
  <logic:notPresent name="noteContentBean">
    <input type="hidden" name="action" value="new">
    <table>
      <tr><td>Title</td><td><input type="text" name="noteTitle"></td></tr>
      <tr><td>Visible to</td><td><select name="messageScope">
        <option value="_PublicNotes">everybody in the process</option>
        <option value="_PrivateNotes">this activity only</option></select></td></tr>
      <tr><td>Message</td><td><textarea name="noteMessage" rows="5" cols="50"></textarea></td></tr>
    </table>
  </logic:notPresent>
  <input type="submit" value="Save">
</form>
<%@ include file="footer.jspf" %>
