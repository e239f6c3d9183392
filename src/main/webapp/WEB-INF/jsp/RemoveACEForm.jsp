<%@ include file="header.jspf" %>
<h1>Remove an access entry from <bean:write name="processBean" property="label"/>?</h1>
<p><bean:write name="roleBean" property="value"/>: <bean:write name="typeBean" property="value"/> <bean:write name="nameBean" property="value"/></p>
<form method="post" action="RemoveACE.r5">
  <input type="hidden" name="process" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="role" value="<bean:write name="roleBean" property="value"/>">
  <input type="hidden" name="type" value="<bean:write name="typeBean" property="value"/>">
  <input type="hidden" name="name" value="<bean:write name="nameBean" property="value"/>">
  <input type="submit" value="Remove">
</form>
<%@ include file="footer.jspf" %>
