<%@ include file="header.jspf" %>
<h1>Map of <bean:write name="process" property="label"/></h1>
<logic:present name="parent">
<p>Part of <a href="ViewMap.r5?id=${parent.idURLEncoded}"><bean:write name="parent" property="label"/></a></p>
</logic:present>
<%@ include file="activityTable.jspf" %>
<p><a href="InstanceDetail.r5?id=${process.idURLEncoded}">Detail</a></p>
<%@ include file="footer.jspf" %>
