<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Edit my process group</h1>
<form method="post" action="${formAction}">
  <p>Show <input type="text" name="count" value="${displayCount}" size="3"> definitions.</p>
  <logic:iterate id="p" name="processListBean" property="processList">
    <input type="checkbox" name="groupItem" value="<bean:write name="p" property="label"/>"<logic:iterate id="g" name="groupListBean"><logic:equal name="g" value="${p.label}"> checked</logic:equal></logic:iterate>>
    <bean:write name="p" property="label"/><br>
  </logic:iterate>
  <input type="submit" value="Save">
</form>
<p><a href="ShowPersonalGroup">My process group</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
