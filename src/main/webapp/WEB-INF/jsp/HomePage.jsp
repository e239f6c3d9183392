<%@ include file="header.jspf" %>
<h1>Home</h1>
<ul>
  <li><a href="Setup.r5">Setup</a></li>
  <li><a href="About.r5">About</a></li>
</ul>
<%@ include file="footer.jspf" %>
