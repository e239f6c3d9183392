<%@ include file="header.jspf" %>
<h1>My completed activities</h1>
<table border="1">
  <tr>
    <th><a href="UserCompletedActivityList.r5?sort=title&amp;order=${order}">Title</a></th>
    <th><a href="UserCompletedActivityList.r5?sort=label&amp;order=${order}">Activity</a></th>
    <th><a href="UserCompletedActivityList.r5?sort=parentLabel&amp;order=${order}">Process</a></th>
    <th><a href="UserCompletedActivityList.r5?sort=endDate&amp;order=${order}">Completed</a></th>
    <th></th>
  </tr>
  <logic:iterate id="p" name="processListBean" property="processList" length="${actPerPage.value}">
  <tr>
    <td><bean:write name="p" property="title"/></td>
    <td><bean:write name="p" property="label"/></td>
    <td><bean:write name="p" property="parentLabel"/></td>
    <td><bean:write name="p" property="endDate"/></td>
    <td><a href="UserCompletedActivityList.r5?idDelete=${p.idURLEncoded}">Hide</a></td>
  </tr>
  </logic:iterate>
</table>
<bean:define id="list" value="UserCompletedActivityList.r5"/>
<%@ include file="activityPages.jspf" %>
<%@ include file="footer.jspf" %>
