<%@ include file="header.jspf" %>
<h1>Hand over <bean:write name="processBean" property="label"/></h1>
<p>Process <bean:write name="processBean" property="parentLabel"/></p>
<logic:present name="invalidUserId">
  <p class="error">User <bean:write name="invalidUserId" property="value"/> does not exist
    (<bean:write name="transferTypeBean" property="value"/>). Please enter a valid user id.</p>
</logic:present>
<logic:equal name="processBean" property="allowTransfer" value="true">
<h2>Transfer for good</h2>
<form method="post" action="ApplyTransfer.r5">
  <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="id" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="decision" value="request">
  <table>
    <tr><td>To user</td><td><input type="text" name="transferee"></td></tr>
    <tr><td>Message</td><td><textarea name="message" rows="3" cols="40"></textarea></td></tr>
    <tr><td></td><td><input type="checkbox" name="notify" value="notify"> notify by mail</td></tr>
  </table>
  <input type="submit" value="Transfer">
</form>
</logic:equal>
<logic:equal name="processBean" property="allowDelegation" value="true">
<h2>Delegate for review</h2>
<form method="post" action="ApplyDelegate.r5">
  <input type="hidden" name="processId" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="id" value="<bean:write name="processBean" property="id"/>">
  <input type="hidden" name="decision" value="request">
  <table>
    <tr><td>To user</td><td><input type="text" name="delegatee"></td></tr>
    <tr><td>Message</td><td><textarea name="message" rows="3" cols="40"></textarea></td></tr>
    <tr><td></td><td><input type="checkbox" name="notify" value="notify"> notify by mail</td></tr>
  </table>
  <input type="submit" value="Delegate">
</form>
</logic:equal>
<%@ include file="footer.jspf" %>
