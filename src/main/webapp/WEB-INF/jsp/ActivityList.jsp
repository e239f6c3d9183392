<%@ include file="header.jspf" %>
<h1>My worklist</h1>
<logic:notPresent name="processListBean">
  <p>There are no activities for you.</p>
</logic:notPresent>
<logic:present name="processListBean">
<table border="1">
  <tr>
    <th><a href="ActivityList.r5?sort=title&amp;order=${order}">Title</a></th>
    <th><a href="ActivityList.r5?sort=label&amp;order=${order}">Activity</a></th>
    <th><a href="ActivityList.r5?sort=parentLabel&amp;order=${order}">Process</a></th>
    <th><a href="ActivityList.r5?sort=startDate&amp;order=${order}">Started</a></th>
  </tr>
  <logic:iterate id="p" name="processListBean" property="processList">
  <tr>
    <td><bean:write name="p" property="title"/></td>
    <td><a href="Activity.r5?id=${p.idURLEncoded}" target="_blank"><bean:write name="p" property="label"/></a></td>
    <td><bean:write name="p" property="parentLabel"/></td>
    <td><bean:write name="p" property="startDate"/></td>
  </tr>
  </logic:iterate>
</table>
</logic:present>
<bean:define id="list" value="ActivityList.r5"/>
<%@ include file="activityPages.jspf" %>
<%@ include file="footer.jspf" %>
