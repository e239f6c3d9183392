<%@ include file="header.jspf" %>
<h1>Add a data field to <bean:write name="processBean" property="label"/></h1>
<form method="post" action="AddOperand.r5">
  <input type="hidden" name="process" value="<bean:write name="processBean" property="id"/>">
  <table>
    <tr><td>Name</td><td><input type="text" name="label"></td></tr>
    <tr><td>Value</td><td><input type="text" name="value"></td></tr>
    <tr><td>Type</td><td><select name="type">
      <option>Short Text</option><option>Long Text</option><option>Number</option><option>Currency</option>
      <option>Date</option><option>Checkbox</option><option>Picklist</option><option>File</option><option>Url</option>
      <option>Email</option><option>User</option><option>Organizational Role</option><option>Database Object</option>
    </select></td></tr>
    <tr><td>Process variable</td><td><input type="checkbox" name="scope" value="true"></td></tr>
    <tr><td>On the start form</td><td><input type="checkbox" name="startForm" value="true"></td></tr>
    <tr><td>On the completion form</td><td><input type="checkbox" name="completionForm" value="true"></td></tr>
    <tr><td>On the activity page</td><td><input type="checkbox" name="activityTemplate" value="true"></td></tr>
  </table>
  <input type="submit" value="Add">
</form>
<%@ include file="footer.jspf" %>
