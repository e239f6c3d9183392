<%@ include file="header.jspf" %>
<h1>XML of <bean:write name="process" property="label"/></h1>
<p><a href="GetXML.r5?id=${process.idURLEncoded}">Raw XML</a> | <a href="InstanceDetail.r5?id=${process.idURLEncoded}">Detail</a></p>
<iframe src="GetXML.r5?id=${process.idURLEncoded}" width="100%" height="500"></iframe>
<%@ include file="footer.jspf" %>
