<%@ include file="header.jspf" %>
<%@ page import="java.net.URLEncoder" %>
<h1>Instances of <bean:write name="processLabel" property="value"/></h1>
<bean:define id="list" value="ProcessInstances.r5?label=${URLEncoder.encode(processLabel.value, 'UTF-8')}&amp;"/>
<%@ include file="instanceList.jspf" %>
<%@ include file="footer.jspf" %>
