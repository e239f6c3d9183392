<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>My process group</h1>
<%-- the first displayCount definitions of the group, in the user's order --%>
<table border="1">
  <tr><th>Name</th><th>Description</th><th>Owner</th><th>Modified</th><th></th></tr>
  <logic:iterate id="p" name="processListBean" property="processList" length="${displayCount}">
  <tr>
    <td><a href="ProcessDetail.r5?id=${p.idURLEncoded}"><bean:write name="p" property="label"/></a></td>
    <td><bean:write name="p" property="description"/></td>
    <td><bean:write name="p" property="owner"/></td>
    <td><bean:write name="p" property="dateModified"/></td>
    <td><a href="StartForm.r5?id=${p.idURLEncoded}" target="_blank">Start</a></td>
  </tr>
  </logic:iterate>
</table>
<p><a href="EditPersonalGroup">Edit my group</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
