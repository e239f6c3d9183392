<%@ include file="header.jspf" %>
<jsp:useBean id="portalVersion" class="com.torrovo.nxj.bpm.portal.PortalVersion"/>
<h1>About</h1>
<p><bean:write name="nxjCopyrightBean" property="value" filter="false"/></p>
<p>Engine: <bean:write name="nxjVersionBean" property="value"/></p>
<p>Portal version <bean:write name="portalVersion" property="version"/>,
   build <bean:write name="portalVersion" property="build"/></p>
<%@ include file="footer.jspf" %>
