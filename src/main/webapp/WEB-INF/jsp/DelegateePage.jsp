<%@ include file="header.jspf" %>
<h1><bean:write name="processBean" property="label"/> is delegated to you</h1>
<p>From <bean:write name="delegator"/>: <bean:write name="delegateMessage"/></p>
<logic:equal name="statusContentBean" property="label" value="_Delegate Requested">
  <form method="post" action="ApplyDelegate.r5">
    <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
    <p>Message <textarea name="action_message" rows="3" cols="40"></textarea></p>
    <input type="submit" name="decision" value="<bean:message bundle="BPMPortalResources" key="label.accept.txt"/>">
    <input type="submit" name="decision" value="<bean:message bundle="BPMPortalResources" key="label.decline.txt"/>">
  </form>
</logic:equal>
<logic:notEqual name="statusContentBean" property="label" value="_Delegate Requested">
  <logic:equal name="statusContentBean" property="label" value="_Review Rejected">
    <p>Your work was sent back for another look.</p>
  </logic:equal>
  <p><bean:write name="processBean" property="instructions"/></p>
  <%-- completing here hands the activity back to the delegator for review --%>
  <bean:define id="statusAction" value="review"/>
  <%@ include file="activityForm.jspf" %>
</logic:notEqual>
<%@ include file="footer.jspf" %>
