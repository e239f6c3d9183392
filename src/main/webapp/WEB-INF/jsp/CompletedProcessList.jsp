<%@ include file="header.jspf" %>
<h1>Completed instances</h1>
<bean:define id="list" value="CompletedProcessList.r5?"/>
<%@ include file="instanceList.jspf" %>
<%@ include file="footer.jspf" %>
