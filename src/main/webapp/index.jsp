<%-- The portal opens on the home page; the action sends a user who is not logged in to the login page. --%>
<% response.sendRedirect("HomePage.r5"); %>
