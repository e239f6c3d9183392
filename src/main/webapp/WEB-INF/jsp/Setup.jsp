<%@ include file="header.jspf" %>
<h1>Setup</h1>
<p>Settings of <bean:write name="engine.authentication" property="userName" scope="session"/>.</p>
<p><a href="EditPersonalGroup">Edit my process group</a></p>
<%@ include file="footer.jspf" %>
