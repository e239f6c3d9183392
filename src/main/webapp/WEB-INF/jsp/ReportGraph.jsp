<%@ include file="header.jspf" %>
<bean:parameter id="dateFrom" name="dateFrom" value=""/>
<%-- The report ends before this date: by default tomorrow, to take in today's processes. --%>
<% String tomorrow = com.torrovo.nxj.bpm.reports.util.ReportDateFormatter.createSimpleDateFormat("MM/dd/yyyy",
     new com.torrovo.nxj.bpm.portal.util.PortalProperties().getTimeZone()).format(new java.util.Date(System.currentTimeMillis() + 86400000L)); %>
<bean:parameter id="dateTo" name="dateTo" value="<%= tomorrow %>"/>
<bean:parameter id="durationInterval" name="durationInterval" value="daily"/>
<bean:parameter id="refreshInterval" name="refreshInterval" value=""/>
<bean:define id="type" name="reportContextBean" property="type" type="java.lang.String"/>
<h1><bean:write name="reportContextBean" property="title"/></h1>
<form method="get" action="ReportRouter.r5">
  <input type="hidden" name="report" value="<bean:write name="type"/>">
  <input type="hidden" name="title" value="<bean:write name="reportContextBean" property="title"/>">
  From <input type="text" name="dateFrom" value="<bean:write name="dateFrom"/>">
  to <input type="text" name="dateTo" value="<bean:write name="dateTo"/>"> (MM/DD/YYYY),
  interval <select name="durationInterval">
    <option value="daily"<logic:equal name="durationInterval" value="daily"> selected</logic:equal>>daily</option>
    <option value="weekly"<logic:equal name="durationInterval" value="weekly"> selected</logic:equal>>weekly</option>
    <option value="monthly"<logic:equal name="durationInterval" value="monthly"> selected</logic:equal>>monthly</option>
  </select>
  <% if (type.equals("date") || type.equals("aging")) { %>
  refresh every <input type="text" name="refreshInterval" value="<bean:write name="refreshInterval"/>"> seconds
  <% } %>
  <input type="submit" value="Show">
</form>
<% if (type.equals("date") || type.equals("aging")) { %>
<p><img src="DisplayChart.r5?report=<bean:write name="type"/>&amp;dateFrom=<bean:write name="dateFrom"/>&amp;dateTo=<bean:write name="dateTo"/>&amp;durationInterval=<bean:write name="durationInterval"/>&amp;refreshInterval=<bean:write name="refreshInterval"/>" alt="<bean:write name="reportContextBean" property="title"/>"></p>
<p><a href="reports/HtmlServlet?report=<bean:write name="type"/>&amp;datefrom=<bean:write name="dateFrom"/>&amp;dateto=<bean:write name="dateTo"/>&amp;interval=<bean:write name="durationInterval"/>">The report as a table</a></p>
<% } else { %>
<iframe src="reports/HtmlServlet?report=<bean:write name="type"/>&amp;datefrom=<bean:write name="dateFrom"/>&amp;dateto=<bean:write name="dateTo"/>&amp;interval=<bean:write name="durationInterval"/>" width="100%" height="400"></iframe>
<% } %>
<%@ include file="footer.jspf" %>
