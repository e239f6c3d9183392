<%@ include file="header.jspf" %>
<h1>Audit trail of <bean:write name="process" property="label"/></h1>
<table border="1">
  <tr><th>Date</th><th>User</th><th>Event</th><th>Process</th><th>Status</th><th>Access</th><th>Data field</th><th>Value</th></tr>
  <logic:iterate id="r" name="AuditTrailList">
  <tr><td><bean:write name="r" property="dateStarted"/></td><td><bean:write name="r" property="userName"/></td>
      <td><bean:write name="r" property="event"/></td><td><bean:write name="r" property="processLabel"/></td>
      <td><bean:write name="r" property="statusLabel"/></td>
      <td><bean:write name="r" property="aclProfileRole"/> <bean:write name="r" property="aclProfileType"/> <bean:write name="r" property="aclProfileName"/></td>
      <td><bean:write name="r" property="operandLabel"/></td><td><bean:write name="r" property="operandValue"/></td></tr>
  </logic:iterate>
</table>
<p><a href="InstanceDetail.r5?id=${process.idURLEncoded}">Detail</a></p>
<%@ include file="footer.jspf" %>
