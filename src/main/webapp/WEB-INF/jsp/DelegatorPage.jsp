<%@ include file="header.jspf" %>
<h1>Your delegation of <bean:write name="processBean" property="label"/></h1>
<p>To <bean:write name="delegatee"/>: <bean:write name="delegateMessage"/></p>
<logic:equal name="statusContentBean" property="label" value="_Delegate Declined">
  <p>Declined: <bean:write name="declineMessage"/></p>
  <form method="post" action="ApplyDelegate.r5">
    <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
    <input type="submit" name="decision" value="acknowledge">
  </form>
</logic:equal>
<logic:equal name="statusContentBean" property="label" value="_Delegate Review">
  <p><bean:write name="delegatee"/> completed it with <b><bean:write name="completionLabel"/></b>.
     <logic:present name="acceptMessage"><bean:write name="acceptMessage"/></logic:present></p>
  <form method="post" action="ApplyDelegate.r5">
    <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
    <input type="hidden" name="delegatee" value="<bean:write name="delegatee"/>">
    <button type="submit" name="decision" value="review_accept">Accept the review</button>
    <button type="submit" name="decision" value="review_reject">Send it back</button>
  </form>
</logic:equal>
<logic:notEqual name="statusContentBean" property="label" value="_Delegate Declined">
<logic:notEqual name="statusContentBean" property="label" value="_Delegate Review">
  <p>Waiting for <bean:write name="delegatee"/>.</p>
</logic:notEqual>
</logic:notEqual>
<%@ include file="footer.jspf" %>
