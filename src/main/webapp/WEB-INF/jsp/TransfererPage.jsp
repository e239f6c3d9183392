<%@ include file="header.jspf" %>
<h1>Your transfer of <bean:write name="processBean" property="label"/></h1>
<p>To <bean:write name="requestBean" property="transferee"/>: <bean:write name="requestBean" property="transferMessage"/></p>
<logic:equal name="statusContentBean" property="label" value="_Transfer Declined">
  <p>Declined: <bean:write name="requestBean" property="declineMessage"/></p>
  <form method="post" action="ApplyTransfer.r5">
    <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
    <input type="submit" name="decision" value="acknowledge">
  </form>
</logic:equal>
<logic:notEqual name="statusContentBean" property="label" value="_Transfer Declined">
  <p>Waiting for <bean:write name="requestBean" property="transferee"/> to answer.</p>
</logic:notEqual>
<%@ include file="footer.jspf" %>
