<%@ include file="header.jspf" %>
<h1>Edit policy <bean:write name="policyBean" property="label"/> of <bean:write name="processBean" property="label"/></h1>
<form method="post" action="UpdatePolicy.r5">
  <input type="hidden" name="process" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="policy" value="<bean:write name="policyBean" property="id"/>">
  <input type="hidden" name="parent" value="<bean:write name="processBean" property="parentLabel"/>">
  <table>
    <tr><td>Name</td><td><input type="text" name="label" value="<bean:write name="policyBean" property="label"/>"></td></tr>
    <tr><td>Event</td><td><input type="text" name="value" value="<bean:write name="policyBean" property="event"/>"></td></tr>
    <tr><td>Timer schedule</td><td><input type="text" name="scheduledExpression" value="<bean:write name="policyBean" property="schedule"/>"> (for a TimerExpired event, e.g. +1d, +30m)</td></tr>
  </table>
  <input type="submit" value="Save">
</form>
<%@ include file="footer.jspf" %>
