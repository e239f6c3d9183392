<%@ include file="header.jspf" %>
<h1>My running instances</h1>
<bean:define id="list" value="UserRunningProcessList.r5?"/>
<%@ include file="instanceList.jspf" %>
<%@ include file="footer.jspf" %>
