<%@ include file="header.jspf" %>
<h1>Reports</h1>
<ul>
  <li><a href="ReportRouter.r5?report=summary&amp;title=System+Activity+Summary">System Activity Summary</a></li>
  <li><a href="ReportRouter.r5?report=process&amp;title=System+Activity+By+Process">System Activity By Process</a></li>
  <li><a href="ReportRouter.r5?report=user&amp;title=System+Activity+By+User">System Activity By User</a></li>
  <li><a href="ReportRouter.r5?report=date&amp;title=System+Activity+By+Date">System Activity By Date</a></li>
  <li><a href="ReportRouter.r5?report=aging&amp;title=Process+Aging">Process Aging</a></li>
</ul>
<%@ include file="footer.jspf" %>
