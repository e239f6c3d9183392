<%@ include file="header.jspf" %>
<h1>Error</h1>
<html:errors/>
<logic:present name="engine.error" scope="request">
  <p class="error"><bean:write name="engine.error" property="message" scope="request"/></p>
</logic:present>
<logic:notPresent name="engine.error" scope="request">
  <logic:present name="org.apache.struts.action.EXCEPTION" scope="request">
    <p class="error"><bean:write name="org.apache.struts.action.EXCEPTION" property="message" scope="request"/></p>
  </logic:present>
</logic:notPresent>
<%@ include file="footer.jspf" %>
