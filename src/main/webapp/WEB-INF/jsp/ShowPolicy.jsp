<%@ include file="header.jspf" %>
<h1>Policy <bean:write name="policyBean" property="label"/></h1>
<table>
  <tr><td>Id</td><td><bean:write name="policyBean" property="id"/></td></tr>
  <tr><td>Event</td><td><bean:write name="policyBean" property="event"/></td></tr>
  <tr><td>Type</td><td><bean:write name="policyBean" property="type"/></td></tr>
</table>
<%@ include file="footer.jspf" %>
