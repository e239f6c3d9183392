<%@ include file="header.jspf" %>
<%@ page import="java.net.URLEncoder" %>
<h1>Instance <bean:write name="process" property="label"/></h1>
<p><bean:write name="process" property="description"/></p>
<table>
  <tr><td>Id</td><td><bean:write name="process" property="id"/></td></tr>
  <tr><td>State</td><td><bean:write name="process" property="state"/></td></tr>
  <tr><td>Owner</td><td><bean:write name="process" property="owner"/></td></tr>
  <tr><td>Started</td><td><bean:write name="process" property="startDate"/></td></tr>
  <tr><td>Ended</td><td><bean:write name="process" property="endDate"/></td></tr>
  <logic:present name="parent">
  <tr><td>Part of</td><td><a href="InstanceDetail.r5?id=${parent.idURLEncoded}"><bean:write name="parent" property="label"/></a></td></tr>
  </logic:present>
</table>
<p><a href="ViewAuditTrail.r5?id=${process.idURLEncoded}">Audit trail</a> |
  <a href="ProcessOverview.r5?id=${process.idURLEncoded}">Overview</a> |
  <a href="ViewMap.r5?id=${process.idURLEncoded}">Map</a> |
  <a href="ViewXML.r5?id=${process.idURLEncoded}">XML</a>
  <logic:equal name="process" property="state" value="started">| <a href="StopForm.r5?id=${process.idURLEncoded}">Stop</a></logic:equal></p>

<h2>Data fields</h2>
<table border="1">
  <tr><th>Name</th><th>Type</th><th>Value</th></tr>
  <logic:iterate id="o" name="process" property="operandList">
  <tr><td><bean:write name="o" property="label"/></td><td><bean:write name="o" property="dataType"/></td>
      <td><bean:write name="o" property="value"/></td>
      <td><a href="EditOperandForm.r5?operand=${o.idURLEncoded}&amp;process=${process.idURLEncoded}">Edit</a>
          <a href="RemoveOperandForm.r5?operand=${o.idURLEncoded}&amp;process=${process.idURLEncoded}">Remove</a></td></tr>
  </logic:iterate>
</table>
<p><a href="AddOperandForm.r5?process=${process.idURLEncoded}">Add a data field</a></p>

<h2>Statuses</h2>
<ul>
  <logic:iterate id="s" name="process" property="statusList">
  <li><bean:write name="s" property="label"/></li>
  </logic:iterate>
</ul>
<p>Current:
  <logic:iterate id="s" name="process" property="currentStatusList"><bean:write name="s" property="label"/> </logic:iterate></p>

<h2>Access list</h2>
<table border="1">
  <tr><th>Role</th><th>Type</th><th>Name</th></tr>
  <logic:iterate id="a" name="process" property="acl">
  <tr><td><bean:write name="a" property="role"/></td><td><bean:write name="a" property="type"/></td>
      <td><bean:write name="a" property="name"/></td>
      <td><bean:define id="ace" value="process=${process.idURLEncoded}&amp;role=${URLEncoder.encode(a.role, 'UTF-8')}&amp;type=${URLEncoder.encode(a.type, 'UTF-8')}&amp;name=${URLEncoder.encode(a.name, 'UTF-8')}"/>
          <a href="EditACEForm.r5?${ace}">Edit</a> <a href="RemoveACEForm.r5?${ace}">Remove</a></td></tr>
  </logic:iterate>
</table>
<p><a href="AddACEForm.r5?process=${process.idURLEncoded}">Add an access entry</a></p>

<h2>Policies</h2>
<table border="1">
  <tr><th>Name</th><th>Event</th><th>Schedule</th></tr>
  <logic:iterate id="pol" name="process" property="policyList">
  <tr><td><a href="ShowPolicy.r5?policy=${pol.idURLEncoded}"><bean:write name="pol" property="label"/></a></td><td><bean:write name="pol" property="event"/></td>
      <td><bean:write name="pol" property="schedule"/></td>
      <td><a href="EditPolicyForm.r5?policy=${pol.idURLEncoded}&amp;process=${process.idURLEncoded}">Edit</a>
          <a href="RemovePolicy.r5?policy=${pol.idURLEncoded}&amp;process=${process.idURLEncoded}&amp;view=instance" onclick="return confirm('Remove the policy?')">Remove</a></td></tr>
  </logic:iterate>
</table>

<h2>Activities</h2>
<ul>
  <logic:iterate id="sub" name="subprocesses" property="processList">
  <li><a href="InstanceDetail.r5?id=${sub.idURLEncoded}"><bean:write name="sub" property="label"/></a>
      (<bean:write name="sub" property="state"/>) <bean:write name="sub" property="startDate"/> <bean:write name="sub" property="endDate"/></li>
  </logic:iterate>
</ul>
<%@ include file="footer.jspf" %>
