<%@ include file="header.jspf" %>
<h1>Home</h1>
<ul>
  <li><a href="ActivityList.r5">My worklist</a></li>
  <li><a href="UserCompletedActivityList.r5">My completed activities</a></li>
  <li><a href="ProcessList.r5">Process definitions</a></li>
  <li><a href="RunningProcessList.r5">Running instances</a></li>
  <li><a href="UserRunningProcessList.r5">My running instances</a></li>
  <li><a href="CompletedProcessList.r5">Completed instances</a></li>
  <li><a href="UserCompletedProcessList.r5">My completed instances</a></li>
  <li><a href="ShowPersonalGroup">My process group</a></li>
  <li><form method="get" action="CreateTaskStartForm.r5">Create a task from the definition
      <input type="text" name="id"> <input type="submit" value="Create"></form></li>
  <li><a href="Setup.r5">Setup</a></li>
  <li><a href="About.r5">About</a></li>
  <li><a href="ReportsList.r5">Reports</a></li>
</ul>
<%@ include file="footer.jspf" %>
