<%@ include file="header.jspf" %>
<h1>Log in</h1>
<html:errors/>
<html:form action="/ApplyLogin" focus="username">
  <table>
    <tr><td>User name</td><td><html:text property="username"/></td></tr>
    <tr><td>Password</td><td><html:password property="password" redisplay="false"/></td></tr>
  </table>
  <html:submit value="Log in"/>
</html:form>
<%@ include file="footer.jspf" %>
