<%@ include file="header.jspf" %>
<h1>Add an access entry to <bean:write name="processBean" property="label"/></h1>
<form method="post" action="AddACE.r5">
  <input type="hidden" name="process" value="<bean:write name="processBean" property="id"/>">
  <table>
    <tr><td>Role</td><td><input type="text" name="role" value="Eligible Participant"></td></tr>
    <tr><td>Type</td><td><select name="type">
      <option>User</option><option>Title</option><option>Group</option><option>Application Role</option>
    </select></td></tr>
    <tr><td>Name</td><td><input type="text" name="name"></td></tr>
  </table>
  <input type="submit" value="Add">
</form>
<%@ include file="footer.jspf" %>
