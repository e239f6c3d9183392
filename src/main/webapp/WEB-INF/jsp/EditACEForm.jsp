<%@ include file="header.jspf" %>
<h1>Edit an access entry of <bean:write name="processBean" property="label"/></h1>
<form method="post" action="UpdateACE.r5">
  <input type="hidden" name="process" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="originalRole" value="<bean:write name="roleBean" property="value"/>">
  <input type="hidden" name="originalType" value="<bean:write name="typeBean" property="value"/>">
  <input type="hidden" name="originalName" value="<bean:write name="nameBean" property="value"/>">
  <table>
    <tr><td>Role</td><td><input type="text" name="role" value="<bean:write name="roleBean" property="value"/>"></td></tr>
    <tr><td>Type</td><td><select name="type">
      <option ${typeBean.value == 'User' ? 'selected' : ''}>User</option>
      <option ${typeBean.value == 'Title' ? 'selected' : ''}>Title</option>
      <option ${typeBean.value == 'Group' ? 'selected' : ''}>Group</option>
      <option ${typeBean.value == 'Application Role' ? 'selected' : ''}>Application Role</option>
    </select></td></tr>
    <tr><td>Name</td><td><input type="text" name="name" value="<bean:write name="nameBean" property="value"/>"></td></tr>
  </table>
  <input type="submit" value="Save">
</form>
<%@ include file="footer.jspf" %>
