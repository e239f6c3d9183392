<%@ include file="header.jspf" %>
<h1>Process definitions</h1>
<%-- a sort link passes the current order, which the action turns round; a page link passes the other one --%>
<bean:define id="keep" value="${order == 'asc' ? 'desc' : 'asc'}"/>
<bean:define id="start" name="startindex" property="value" type="java.lang.String"/>
<bean:define id="end" name="endindex" property="value" type="java.lang.String"/>
<table border="1">
  <tr>
    <th><a href="ProcessList.r5?sort=label&amp;order=${order}">Name</a></th>
    <th>Description</th>
    <th><a href="ProcessList.r5?sort=owner&amp;order=${order}">Owner</a></th>
    <th><a href="ProcessList.r5?sort=dateModified&amp;order=${order}">Modified</a></th>
    <th></th>
  </tr>
  <logic:iterate id="p" name="processListBean" property="processList">
  <tr>
    <td><a href="ProcessDetail.r5?id=${p.idURLEncoded}"><bean:write name="p" property="label"/></a></td>
    <td><bean:write name="p" property="description"/></td>
    <td><bean:write name="p" property="owner"/></td>
    <td><bean:write name="p" property="dateModified"/></td>
    <td><a href="StartForm.r5?id=${p.idURLEncoded}" target="_blank">Start</a>
        <a href="ProcessRemove.r5?id=${p.idURLEncoded}">Remove</a></td>
  </tr>
  </logic:iterate>
</table>
<p>
  <logic:greaterThan name="startindex" property="value" value="1">
    <a href="ProcessList.r5?sort=${column}&amp;order=${keep}&amp;startindex=${start - 10}&amp;endindex=${start - 1}">Previous</a>
  </logic:greaterThan>
  <logic:greaterThan name="listBeanSize" property="value" value="<%= end %>">
    <a href="ProcessList.r5?sort=${column}&amp;order=${keep}&amp;startindex=${end + 1}&amp;endindex=${end + 10}">Next</a>
  </logic:greaterThan>
</p>
<%@ include file="footer.jspf" %>
