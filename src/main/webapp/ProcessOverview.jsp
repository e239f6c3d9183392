<%@ include file="WEB-INF/jsp/header.jspf" %>
<h1>Overview of <bean:write name="process" property="label"/></h1>
<logic:notPresent name="BasicView">
<p><a href="ProcessOverview.r5?id=${process.idURLEncoded}&amp;tabPos=1">General</a> |
  <a href="ProcessOverview.r5?id=${process.idURLEncoded}&amp;tabPos=2">Data</a> |
  <a href="ProcessOverview.r5?id=${process.idURLEncoded}&amp;tabPos=3">Activities</a> |
  <a href="ProcessOverview.r5?id=${process.idURLEncoded}&amp;tabPos=4">Access</a> |
  <a href="ProcessOverview.r5?id=${process.idURLEncoded}&amp;tabPos=5">Policies</a></p>
</logic:notPresent>
<logic:equal name="tabPos" value="1">
<table>
  <tr><td>Id</td><td><bean:write name="process" property="id"/></td></tr>
  <tr><td>Description</td><td><bean:write name="process" property="description"/></td></tr>
  <tr><td>State</td><td><bean:write name="process" property="state"/></td></tr>
  <tr><td>Owner</td><td><bean:write name="process" property="owner"/></td></tr>
  <tr><td>Started</td><td><bean:write name="process" property="startDate"/></td></tr>
  <tr><td>Ended</td><td><bean:write name="process" property="endDate"/></td></tr>
  <tr><td>Statuses</td><td><logic:iterate id="s" name="process" property="statusList"><bean:write name="s" property="label"/> </logic:iterate></td></tr>
</table>
</logic:equal>
<logic:equal name="tabPos" value="2">
<table border="1">
  <tr><th>Name</th><th>Type</th><th>Value</th></tr>
  <logic:iterate id="o" name="process" property="operandList">
  <tr><td><bean:write name="o" property="label"/></td><td><bean:write name="o" property="dataType"/></td><td><bean:write name="o" property="value"/></td></tr>
  </logic:iterate>
</table>
</logic:equal>
<logic:equal name="tabPos" value="3">
<%@ include file="WEB-INF/jsp/activityTable.jspf" %>
</logic:equal>
<logic:equal name="tabPos" value="4">
<table border="1">
  <tr><th>Role</th><th>Type</th><th>Name</th></tr>
  <logic:iterate id="a" name="process" property="acl">
  <tr><td><bean:write name="a" property="role"/></td><td><bean:write name="a" property="type"/></td><td><bean:write name="a" property="name"/></td></tr>
  </logic:iterate>
</table>
</logic:equal>
<logic:equal name="tabPos" value="5">
<table border="1">
  <tr><th>Name</th><th>Event</th><th>Schedule</th></tr>
  <logic:iterate id="pol" name="process" property="policyList">
  <tr><td><bean:write name="pol" property="label"/></td><td><bean:write name="pol" property="event"/></td><td><bean:write name="pol" property="schedule"/></td></tr>
  </logic:iterate>
</table>
</logic:equal>
<%@ include file="WEB-INF/jsp/footer.jspf" %>
