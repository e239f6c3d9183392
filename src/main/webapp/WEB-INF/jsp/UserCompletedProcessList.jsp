<%@ include file="header.jspf" %>
<h1>My completed instances</h1>
<bean:define id="list" value="UserCompletedProcessList.r5?"/>
<%@ include file="instanceList.jspf" %>
<%@ include file="footer.jspf" %>
