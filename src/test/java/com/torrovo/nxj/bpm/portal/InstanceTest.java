/*
 * Exercises the portal's pages for running and completed process instances through Browser
 * sessions. It uses ProcessTest to start expense requests and ActivityTest to acquire approvals.
 * Small static helpers read link targets from pages, post a field map as a url-encoded form, and
 * check that "Listed" titles appear in order across pages of ten. Each test builds its own
 * instances under distinct titles and finds them again by title, through bob's worklist via rootId
 * or through lists and detail links. Forms are then posted with the hidden fields read from the
 * page, so the server gets back the ids it issued.
 */
package com.torrovo.nxj.bpm.portal;

import static com.torrovo.nxj.bpm.portal.PortalServer.enc;
import static com.torrovo.nxj.bpm.portal.PortalServer.find;
import static com.torrovo.nxj.bpm.portal.PortalServer.hiddenFields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Process instances: lists, detail pages, audit trail, stopping, and the edits of data, access lists and policies. */
public class InstanceTest
{
    /** @return the id of the root instance of the expense request titled title, found through bob's worklist */
    static String rootId(String title) throws Exception
    {
        // Relies on the root's detail page showing its id in a two-cell row labelled Id.
        return find(ProcessTest.instanceDetail(title), "<td>Id</td><td>([^<]*)</td>");
    }

    /** @return the address of the link of the page that follows the text before, with its entities resolved */
    static String link(String page, String before) throws Exception
    {
        // The lazy .*? takes the first href after the text, and &amp; is turned back into &
        // because addresses in HTML attributes are entity-escaped.
        return find(page, before + ".*?href=\"([^\"]*)\"").replace("&amp;", "&");
    }

    /** @return the address of the link with the text, with its entities resolved */
    static String href(String page, String text) throws Exception
    {
        // Matches only a link whose text directly follows the closing quote and bracket, such as
        // >Next<.
        return find(page, "href=\"([^\"]*)\">" + text + "<").replace("&amp;", "&");
    }

    /** Posts the fields as a url-encoded form; @return the page that follows */
    static String post(Browser b, String path, Map<String, String> fields) throws Exception
    {
        // Browser.post takes names and values as one alternating array, so the map is flattened
        // into it in the map's iteration order.
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> f : fields.entrySet())
        {
            pairs.add(f.getKey());
            pairs.add(f.getValue());
        }
        return b.post(path, pairs.toArray(new String[0]));
    }

    /** Asserts that the page lists "Listed <first>" to "Listed <last>" in that order, and not the one after last. */
    static void assertListed(String page, int first, int last)
    {
        // step is 1 when counting up and -1 when counting down, and at starts at -1 so the first
        // title only has to be present. For first 21 and last 12 the loop checks 21, 20, … 12, and
        // then checks that Listed 11 is absent.
        int step = first < last ? 1 : -1, at = -1;
        for (int i = first; i != last + step; i += step)
        {
            // indexOf gives -1 for a missing title, which fails the check because -1 is never
            // greater than at; the two-digit format matches titles created as Listed 01 to Listed
            // 21.
            int next = page.indexOf(String.format(">Listed %02d<", i));
            assertTrue("Listed " + i, next > at);
            at = next;
        }
        assertFalse(page.contains(String.format(">Listed %02d<", last + step)));
    }

    /** Asserts that the list shows the 21 "Listed" instances newest first, ten a page. */
    static void assertNewestFirstAndPaged(Browser b, String list) throws Exception
    {
        String page = b.get(list);
        // With 21 instances at ten a page, the first page holds 21..12, the second 11..2, and the
        // third Listed 01 alone.
        assertListed(page, 21, 12);
        page = b.get(href(page, "Next"));
        assertListed(page, 11, 2);
        assertTrue(list, b.get(href(page, "Next")).contains(">Listed 01<"));
    }

    @Test
    public void instanceListsSortedAndPaged() throws Exception
    {
        Browser admin = new Browser().login("admin", "admin");
        // Creates 21 instances titled Listed 01 to Listed 21 in order, so newest first means 21
        // down to 01.
        for (int i = 1; i <= 21; i++)
        {
            ProcessTest.startExpense(admin, String.format("Listed %02d", i), "r");
        }
        assertNewestFirstAndPaged(admin, "RunningProcessList.r5");
        assertNewestFirstAndPaged(admin, "ProcessInstances.r5?label=" + enc("demo/Expense Request"));
        String mine = admin.get("UserRunningProcessList.r5?sort=title&order=desc");
        // Sorted by title on the user's list, the first page holds Listed 01 to Listed 10 in
        // rising order. Each row shows type, owner and a start time in the form dd/dd/dddd
        // hh:mm:ss.
        assertListed(mine, 1, 10);
        assertNotNull(find(mine, ">Listed 05</a></td>\\s*<td>Expense Request</td>\\s*<td>admin</td>\\s*<td>(\\d\\d/\\d\\d/\\d{4} [\\d:]{8})</td>"));

        // The three pages are joined so the matcher yields the id of every Listed instance;
        // admin.last.body() is the second page, whose Next link leads to the third. Each instance
        // is then completed, so the same paging can be checked on the completed lists.
        Matcher ids = Pattern.compile("InstanceDetail.r5\\?id=([^\"]*)\">Listed")
            .matcher(mine + admin.get(href(mine, "Next")) + admin.get(href(admin.last.body(), "Next")));
        while (ids.find())
        {
            admin.post("CompleteProcessInstance.r5", "id", ids.group(1));
        }
        assertNewestFirstAndPaged(admin, "CompletedProcessList.r5");
        assertNewestFirstAndPaged(admin, "UserCompletedProcessList.r5");
        assertNotNull(find(admin.get("UserCompletedProcessList.r5"),
            ">Listed 15</a></td>\\s*<td>Expense Request</td>\\s*<td>admin</td>\\s*<td>[^<]+</td>\\s*<td>(\\d\\d/\\d\\d/\\d{4} [\\d:]{8})</td>"));
    }

    @Test
    public void instanceDetailOverviewMapAndXml() throws Exception
    {
        ProcessTest.startExpense(new Browser().login("alice", "alice"), "Show me around", "r");
        String root = rootId("Show me around");
        Browser admin = new Browser().login("admin", "admin");
        // The root's detail page shows the title, state, owner, data fields with their types,
        // access roles, the policy with its schedule, and the states of its sub-activities.
        String detail = admin.get("InstanceDetail.r5?id=" + root);
        for (String part : new String[] {"<h1>Instance demo/Show me around</h1>", "<td>State</td><td>started</td>",
            "<td>Owner</td><td>alice</td>", "<td>Amount</td><td>Currency</td>", "123.45", "<td>Application Role</td>",
            "Remind approver", "+1d", "(started)", "(unstarted)"})
        {
            assertTrue(part, detail.contains(part));
        }
        // The Approve sub-activity has its own detail page, listing its possible statuses, its
        // access group and a Part of link back to the root.
        String approve = find(detail, "InstanceDetail.r5\\?id=([^\"]*)\">demo/Approve<");
        String activity = admin.get("InstanceDetail.r5?id=" + approve);
        assertTrue(activity.contains("<li>Approved</li>"));
        assertTrue(activity.contains("<li>Rejected</li>"));
        assertTrue(activity.contains("<td>Group</td>\n      <td>Approvers</td>"));
        assertTrue(activity.contains("Part of</td><td><a href=\"InstanceDetail.r5?id=" + root + "\""));

        String[] tabs = {"alice", "123.45", "demo/Pay", "Clerk", "Remind approver"};
        // Tabs are numbered from 1 while tabs is indexed from 0, so tab 3 must show demo/Pay.
        for (int tab = 1; tab <= tabs.length; tab++)
        {
            String overview = admin.get("ProcessOverview.r5?id=" + approve + "&tabPos=" + tab);
            assertTrue(overview.contains("<h1>Overview of demo/Show me around</h1>"));
            assertTrue(tab + "", overview.contains(tabs[tab - 1]));
        }
        assertTrue(admin.get("ProcessOverview.r5?id=" + root).contains("demo/Approve</a></td>\n      <td>started</td>"));

        String map = admin.get("ViewMap.r5?id=" + root);
        assertTrue(map.contains("demo/Approve</a></td>\n      <td>started</td>"));
        assertTrue(map.contains("demo/Pay</a></td>\n      <td>unstarted</td>"));
        assertTrue(admin.get("ViewXML.r5?id=" + root).contains("<iframe src=\"GetXML.r5?id=" + root + "\""));
        String xml = admin.get("GetXML.r5?id=" + root);
        // GetXML serves the instance as XML, so its Content-Type is checked as well as the iframe
        // in ViewXML that loads it.
        assertTrue(admin.last.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        assertTrue(xml.contains("<process id=\"" + root + "\" label=\"Show me around\" state=\"2\""));
    }

    @Test
    public void auditTrailOfInstance() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String activity = ActivityTest.approvalAcquiredByBob(bob, "Audit me");
        String root = rootId("Audit me");
        // Bob rejects and changes Amount to 99.00 in one completion, which the trail records as
        // separate ACL, operand, status and stop events.
        String form = ActivityTest.press(bob, activity, "Rejected");
        Map<String, String> fields = hiddenFields(form);
        fields.put(ProcessTest.field(form, "Amount"), "99.00");
        bob.postMultipart("ApplyCompletionForm.r5", fields);

        String trail = new Browser().login("admin", "admin").get("ViewAuditTrail.r5?id=" + root);
        // Each row starts with an ISO-style timestamp cell followed by the user; \s* allows for
        // whitespace between cells.
        String when = "<tr><td>\\d{4}-\\d\\d-\\d\\dT[^<]*</td><td>";
        for (String row : new String[] {"alice</td>\\s*<td>ProcessStarted</td><td>Audit me</td>",
            "bob</td>\\s*<td>AclUpdated</td><td></td>\\s*<td></td>\\s*<td>Initiative Participant User bob</td>",
            "bob</td>\\s*<td>OperandUpdated</td><td></td>\\s*<td></td>\\s*<td>\\s*</td>\\s*<td>Amount</td><td>99.00</td>",
            "bob</td>\\s*<td>StatusAdded</td><td>Approve</td>\\s*<td>Rejected</td>",
            "bob</td>\\s*<td>ProcessStopped</td><td>Audit me</td>"})
        {
            assertTrue(row, Pattern.compile(when + row).matcher(trail).find());
        }
        // the trail keeps the time of day at which the process started
        Instant started = Instant.parse(find(trail, "<tr><td>([^<]*)</td><td>alice</td>\\s*<td>ProcessStarted</td><td>Audit me</td>"));
        // Taking the absolute difference allows either clock order, and 300 seconds leaves room
        // for a slow run.
        assertTrue(started.toString(), Math.abs(Duration.between(started, Instant.now()).getSeconds()) < 300);
    }

    @Test
    public void stopInstanceFromStopForm() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        ProcessTest.startExpense(alice, "Stop me", "r");
        ProcessTest.startExpense(alice, "Stop me with a status", "r");
        String plain = rootId("Stop me");
        String withStatus = rootId("Stop me with a status");
        Browser admin = new Browser().login("admin", "admin");

        String form = admin.get("StopForm.r5?id=" + plain);
        Map<String, String> fields = hiddenFields(form);
        // The Details input on the stop form is named operandValue followed by digits, so its name
        // is read from the page.
        fields.put(find(form, "<td>Details</td><td>.*?name=\"(operandValue\\d+)\""), "stopped early");
        post(admin, "CompleteProcessInstance.r5", fields);
        // Stopping the root lands on the running list, where it no longer appears, while its
        // detail page shows it finished with the entered value.
        assertEquals("RunningProcessList.r5", admin.page());
        assertFalse(admin.last.body().contains(">Stop me<"));
        String detail = admin.get("InstanceDetail.r5?id=" + plain);
        assertTrue(detail.contains("<td>State</td><td>finished</td>"));
        assertTrue(detail.contains("stopped early"));

        // Stopping only the Approve activity of the second instance offers a status field preset
        // to Approved, which is replaced with Rejected. Both titles are then expected on the
        // completed list.
        String approve = find(admin.get("InstanceDetail.r5?id=" + withStatus), "InstanceDetail.r5\\?id=([^\"]*)\">demo/Approve<");
        form = admin.get("StopForm.r5?id=" + approve);
        assertTrue(form.contains("name=\"statusLabel\" value=\"Approved\""));
        fields = hiddenFields(form);
        fields.put(find(form, "<td>Comment</td><td>.*?name=\"(operandValue\\d+)\""), "not this time");
        fields.put("statusLabel", "Rejected");
        post(admin, "CompleteProcessInstance.r5", fields);
        assertTrue(admin.get("InstanceDetail.r5?id=" + approve).contains("not this time"));
        String completed = admin.get("CompletedProcessList.r5");
        assertTrue(completed.contains(">Stop me<"));
        assertTrue(completed.contains(">Stop me with a status<"));
    }

    @Test
    public void addEditAndRemoveDataFields() throws Exception
    {
        Browser admin = new Browser().login("admin", "admin");
        ProcessTest.startExpense(new Browser().login("alice", "alice"), "Data me", "r");
        // The same add, edit and remove steps run on a definition's detail page and on an
        // instance's detail page; each case pairs the page name with the id.
        String[][] cases = {{"ProcessDetail.r5", ProcessTest.definitionId(admin, "Field Visit")}, {"InstanceDetail.r5", rootId("Data me")}};
        for (String[] c : cases)
        {
            String detail = admin.get(c[0] + "?id=" + c[1]);
            Map<String, String> fields = hiddenFields(admin.get(href(detail, "Add a data field")));
            fields.put("label", "Checked by");
            fields.put("value", "admin");
            fields.put("type", "User");
            detail = post(admin, "AddOperand.r5", fields);
            // The query string is stripped, so the check is only that the post led back to the
            // same kind of detail page.
            assertEquals(c[0], admin.page().replaceFirst("\\?.*", ""));
            assertTrue(detail.contains("<td>Checked by</td><td>User</td>\n      <td>admin</td>"));

            String form = admin.get(link(detail, "<td>Checked by</td>"));
            fields = hiddenFields(form);
            fields.put("label", "Checked by");
            // The edit form names the value input after the operand, so the name is read with
            // ProcessTest.field, while label is set to keep the field's name.
            fields.put(ProcessTest.field(form, "Checked by"), "carol");
            detail = admin.postMultipart("UpdateOperand.r5", fields);
            assertEquals(c[0], admin.page().replaceFirst("\\?.*", ""));
            assertTrue(detail.contains("<td>Checked by</td><td>User</td>\n      <td>carol</td>"));

            // The removal page is the link that follows the row's Edit link; its hidden fields
            // identify the field to remove.
            detail = post(admin, "RemoveOperand.r5", hiddenFields(admin.get(link(detail, "<td>Checked by</td>.*?Edit</a>"))));
            assertEquals(c[0], admin.page().replaceFirst("\\?.*", ""));
            assertFalse(detail.contains("Checked by"));
        }
    }

    @Test
    public void editAccessListOfActivity() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        String start = alice.get("StartForm.r5?id=" + ProcessTest.definitionId(alice, "Quick Task"));
        Map<String, String> fields = hiddenFields(start);
        fields.put("instanceTitle", "Whose task");
        alice.postMultipart("ApplyStartForm.r5", fields);
        Browser bob = new Browser().login("bob", "bob");
        Browser carol = new Browser().login("carol", "carol");
        Browser admin = new Browser().login("admin", "admin");
        // The Quick Task started by alice is on bob's worklist, which gives the activity id.
        String task = ActivityTest.activityId(bob, "Whose task");
        String detail = admin.get("InstanceDetail.r5?id=" + task);

        fields = hiddenFields(admin.get(href(detail, "Add an access entry")));
        fields.put("role", "Eligible Participant");
        fields.put("type", "User");
        fields.put("name", "admin");
        // An extra eligible-user entry for admin puts the task on admin's worklist without taking
        // it off bob's.
        detail = post(admin, "AddACE.r5", fields);
        assertTrue(detail.contains("<td>User</td>\n      <td>admin</td>"));
        assertNotNull(ActivityTest.activityId(admin, "Whose task"));

        // Replacing the Approvers group entry with the title Manager takes the task from bob and
        // gives it to carol. Replacing admin's entry with the Clerk role then moves admin's access
        // to alice.
        detail = update(admin, detail, "Group</td>\\s*<td>Approvers", "Title", "Manager");
        assertNull(ActivityTest.activityId(bob, "Whose task"));
        assertNotNull(ActivityTest.activityId(carol, "Whose task"));
        detail = update(admin, detail, "User</td>\\s*<td>admin", "Application Role", "Clerk");
        assertNull(ActivityTest.activityId(admin, "Whose task"));
        assertNotNull(ActivityTest.activityId(alice, "Whose task"));

        // Removing the Manager entry, through the page after its Edit link, takes the task off
        // carol's worklist.
        detail = post(admin, "RemoveACE.r5", hiddenFields(admin.get(link(detail, "Title</td>\\s*<td>Manager</td>.*?Edit</a>"))));
        assertFalse(detail.contains("Manager"));
        assertNull(ActivityTest.activityId(carol, "Whose task"));
    }

    /** Changes the access entry after the text before to an eligible type and name; @return the page that follows */
    static String update(Browser admin, String detail, String before, String type, String name) throws Exception
    {
        // Posts the edit form's hidden fields with role fixed to Eligible Participant, so only the
        // type and name change.
        Map<String, String> fields = hiddenFields(admin.get(link(detail, before)));
        fields.put("role", "Eligible Participant");
        fields.put("type", type);
        fields.put("name", name);
        return post(admin, "UpdateACE.r5", fields);
    }

    @Test
    public void viewEditAndRemovePolicy() throws Exception
    {
        ProcessTest.startExpense(new Browser().login("alice", "alice"), "Policy me", "r");
        String root = rootId("Policy me");
        Browser admin = new Browser().login("admin", "admin");
        String detail = admin.get("InstanceDetail.r5?id=" + root);
        // The first link after the Policies heading opens the policy page, which shows the
        // policy's event and type.
        String policy = admin.get(link(detail, "<h2>Policies</h2>"));
        assertTrue(policy.contains("<h1>Policy Remind approver</h1>"));
        assertTrue(policy.contains("<td>Event</td><td>Approve.TimerExpired</td>"));
        assertTrue(policy.contains("<td>Type</td><td>Email</td>"));

        String[][] edits = {{"Remind approver", "Approve.TimerExpired", "+3d"}, {"Remind payer", "Pay.TimerExpired", "+2h"}};
        for (String[] edit : edits)
        {
            // Each pass edits whichever policy link matches first on the current detail page,
            // setting its label, event and schedule, for example +3d and then +2h.
            Map<String, String> fields = hiddenFields(admin.get(link(detail, "Remind \\w+</a>")));
            fields.put("label", edit[0]);
            fields.put("value", edit[1]);
            fields.put("scheduledExpression", edit[2]);
            detail = post(admin, "UpdatePolicy.r5", fields);
            assertEquals("InstanceDetail.r5", admin.page().replaceFirst("\\?.*", ""));
            assertTrue(detail.contains(edit[0] + "</a></td><td>" + edit[1] + "</td>\n      <td>" + edit[2] + "</td>"));
        }
        // Following the link after the Remind payer row's Edit link removes that policy and
        // returns to the instance detail page.
        detail = admin.get(link(detail, "Remind payer</a></td>.*?Edit</a>"));
        assertEquals("InstanceDetail.r5", admin.page().replaceFirst("\\?.*", ""));
        assertFalse(detail.contains("Remind payer"));
    }

    @Test
    public void pageWithoutOrWithUnknownIdShowsError() throws Exception
    {
        Browser admin = new Browser().login("admin", "admin");
        // Every listed page reports a missing id and an unknown id in the same way; ShowPolicy
        // uses a policy parameter and has its own messages.
        for (String page : new String[] {"InstanceDetail", "ProcessOverview", "ViewMap", "ViewXML", "GetXML", "StopForm", "ViewAuditTrail"})
        {
            assertTrue(page, admin.get(page + ".r5").contains(" process ID was given.</p>"));
            assertTrue(page, admin.get(page + ".r5?id=nothing").contains("<p class=\"error\">Could not get the process with ID nothing.</p>"));
        }
        assertTrue(admin.get("ShowPolicy.r5").contains("<p class=\"error\">No valid policy ID was given.</p>"));
        assertTrue(admin.get("ShowPolicy.r5?policy=nothing").contains("<p class=\"error\">Could not get the policy with ID nothing.</p>"));
    }
}
