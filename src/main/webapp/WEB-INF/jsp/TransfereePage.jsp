<%@ include file="header.jspf" %>
<h1><bean:write name="processBean" property="label"/> is transferred to you</h1>
<p>From <bean:write name="requestBean" property="transferor"/>: <bean:write name="requestBean" property="transferMessage"/></p>
<form method="post" action="ApplyTransfer.r5">
  <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="transferrer" value="<bean:write name="requestBean" property="transferor"/>">
  <p>Message <textarea name="action_message" rows="3" cols="40"></textarea></p>
  <p><input type="checkbox" name="notify" value="notify"> notify by mail</p>
  <input type="submit" name="decision" value="<bean:message bundle="BPMPortalResources" key="label.accept.txt"/>">
  <input type="submit" name="decision" value="<bean:message bundle="BPMPortalResources" key="label.decline.txt"/>">
</form>
<%@ include file="footer.jspf" %>
