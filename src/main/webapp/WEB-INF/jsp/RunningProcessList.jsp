<%@ include file="header.jspf" %>
<h1>Running instances</h1>
<bean:define id="list" value="RunningProcessList.r5?"/>
<%@ include file="instanceList.jspf" %>
<%@ include file="footer.jspf" %>
