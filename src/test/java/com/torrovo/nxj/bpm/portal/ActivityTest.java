/*
 * End-to-end tests of the worklist and of work on activities, run over HTTP through Browser
 * sessions logged in as alice, bob, carol or admin. Alice starts expense requests, and bob finds
 * the approval on his worklist and acquires it. Each test gives its instance its own title, so
 * rows and links can be picked out of a page by regular expressions. The helpers find an activity
 * by title, read the Process column and press a button by posting the page's hidden fields to
 * UpdateActivity.r5.
 */
package com.torrovo.nxj.bpm.portal;

import static com.torrovo.nxj.bpm.portal.PortalServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The worklist and the work on activities. */
public class ActivityTest
{
    /** @return the id of the activity of the instance titled title on the user's worklist, or null */
    static String activityId(Browser user, String title) throws Exception
    {
        // The capture group takes the id from the Activity.r5 link in the cell right after the
        // title cell; when no row has that title, the result is null, which later tests assert
        // after a release or a completion.
        return find(user.get("ActivityList.r5"), "<td>" + title + "</td>\\s*<td><a href=\"Activity.r5\\?id=([^\"]*)\"");
    }

    /** @return the Process column of a worklist page */
    static List<String> processColumn(String page)
    {
        List<String> labels = new ArrayList<>();
        // The Process column is the cell right after the cell that closes with a link, so each
        // match yields one row's process label in page order.
        Matcher m = Pattern.compile("</a></td>\\s*<td>([^<]*)</td>").matcher(page);
        while (m.find())
        {
            labels.add(m.group(1));
        }
        return labels;
    }

    /** Presses a button of the activity page; @return the page that follows */
    static String press(Browser user, String activity, String button, String... values) throws Exception
    {
        String page = user.get("Activity.r5?id=" + activity);
        Map<String, String> fields = PortalServer.hiddenFields(page);
        // The values come in label and value pairs, and ProcessTest.field turns each label into
        // the field name used on the page; an odd count runs past the end of the array.
        for (int i = 0; i < values.length; i += 2)
        {
            fields.put(ProcessTest.field(page, values[i]), values[i + 1]);
        }
        // The button's label goes in statusLabel, and that label picks what happens: Acquire,
        // Release or a completion status such as Approved.
        fields.put("statusLabel", button);
        return user.postMultipart("UpdateActivity.r5", fields);
    }

    /** Alice starts an expense request and bob acquires its approval; @return the approval's id */
    static String approvalAcquiredByBob(Browser bob, String title) throws Exception
    {
        // Alice's session is thrown away after the start, so the activity has to be found through
        // bob's own worklist.
        ProcessTest.startExpense(new Browser().login("alice", "alice"), title, "receipt");
        String activity = activityId(bob, title);
        press(bob, activity, "Acquire");
        return activity;
    }

    @Test
    public void worklistShowsMyActivities() throws Exception
    {
        // Two expense requests and one Quick Task give carol's worklist rows of two different
        // process labels to sort and page.
        ProcessTest.startExpense(new Browser().login("alice", "alice"), "Worklist A", "r");
        ProcessTest.startExpense(new Browser().login("alice", "alice"), "Worklist B", "r");
        Browser alice = new Browser().login("alice", "alice");
        Map<String, String> task = PortalServer.hiddenFields(alice.get("StartForm.r5?id=" + ProcessTest.definitionId(alice, "Quick Task")));
        task.put("instanceTitle", "A quick task");
        alice.postMultipart("ApplyStartForm.r5", task);
        Browser carol = new Browser().login("carol", "carol");
        String byTitle = carol.get("ActivityList.r5?sort=title&order=desc");
        // The test expects order=desc to list Worklist A above Worklist B, and order=asc to
        // reverse them.
        assertTrue(byTitle.indexOf("<td>Worklist A</td>") < byTitle.indexOf("<td>Worklist B</td>"));
        // The row holds the title, the activity link, the Process column with Expense Request and
        // one more non-empty cell, and then the row ends.
        assertNotNull(find(byTitle, "<td>Worklist A</td>\\s*<td><a [^>]*>[^<]*</a></td>\\s*<td>(Expense Request)</td>\\s*<td>[^<]+</td>\\s*</tr>"));
        String reversed = carol.get("ActivityList.r5?sort=title&order=asc");
        assertTrue(reversed.indexOf("<td>Worklist B</td>") < reversed.indexOf("<td>Worklist A</td>"));
        String firstPage = carol.get("ActivityList.r5?sort=title&order=desc&startindex=1&endindex=1&actPerPage=1&startFrom=1");
        // Splitting on the link gives one piece more than it has matches, so a count of 1 means
        // the page holds exactly one activity.
        assertEquals(1, firstPage.split("href=\"Activity.r5").length - 1);

        String paging = "ActivityList.r5?sort=parentLabel&order=desc&startindex=1&startFrom=1";
        List<String> all = processColumn(carol.get(paging + "&endindex=100&actPerPage=100")), paged = new ArrayList<>();
        String page = carol.get(paging + "&endindex=2&actPerPage=2");
        // Follow Next in pages of two until a page has no Next link; the concatenated rows must
        // equal the single page of up to 100.
        for (;; page = carol.get(InstanceTest.href(page, "Next")))
        {
            List<String> rows = processColumn(page);
            assertTrue(rows.size() <= 2);
            paged.addAll(rows);
            if (!page.contains(">Next<"))
            {
                break;
            }
        }
        assertEquals(all, paged);
        List<String> sorted = new ArrayList<>(all);
        // Sorting by parentLabel is expected to give case-insensitive ascending order, even though
        // the request asks for desc.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, all);
        assertTrue(all.contains("Quick Task"));
        // The loop ends on the last page, so Previous from there must lead to a page that has Next
        // again.
        assertTrue(carol.get(InstanceTest.href(page, "Previous")).contains(">Next<"));

        assertTrue(new Browser().login("admin", "admin").get("ActivityList.r5").contains("There are no activities for you."));
    }

    @Test
    public void openActivity() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String activity = approvalAcquiredByBob(bob, "Open me");
        String page = bob.get("Activity.r5?id=" + activity);
        assertTrue(page.contains("Check the amount and the receipt."));
        assertTrue(page.contains("name=\"statusLabel\" value=\"Approved\""));
        assertTrue(page.contains("name=\"statusLabel\" value=\"Rejected\""));
        assertTrue(page.contains("<td>Purpose</td>"));
        // The Purpose value comes back HTML-escaped, with its line break shown as br.
        assertTrue(page.contains("Hotel &amp; taxi, &lt;50 km<br>and a dinner"));
        assertTrue(page.contains("href=\"ShowAttachment.r5?id="));
        // An empty id yields the portal's error page and not an exception in the test.
        assertTrue(bob.get("Activity.r5?id=").contains("<h1>Error</h1>"));
    }

    @Test
    public void acquireAndRelease() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        Browser carol = new Browser().login("carol", "carol");
        String activity = approvalAcquiredByBob(bob, "Lock me");
        // After Acquire, bob stays on the activity page; the query string is stripped before the
        // page is compared.
        assertEquals("Activity.r5", bob.page().replaceFirst("\\?.*", ""));
        assertTrue(bob.last.body().contains("<td>Lock</td><td>acquired</td>"));
        // While bob holds the lock, the activity leaves carol's worklist.
        assertNull(activityId(carol, "Lock me"));

        press(bob, activity, "Release");
        // Release answers with a page that closes its window, not with the activity page.
        assertTrue(bob.last.body().contains("window.close()"));
        assertTrue(bob.get("Activity.r5?id=" + activity).contains("<td>Lock</td><td>eligible</td>"));
        assertNotNull(activityId(carol, "Lock me"));
    }

    @Test
    public void completeWithStatusAndCompletionForm() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String activity = approvalAcquiredByBob(bob, "Complete me");
        // Approved, with a Comment filled in, leads to a completion form that asks for the amount.
        String form = press(bob, activity, "Approved", "Comment", "fine");
        assertTrue(form.contains("Confirm the amount to refund."));
        Map<String, String> fields = PortalServer.hiddenFields(form);
        fields.put(ProcessTest.field(form, "Amount"), "100.00");
        bob.postMultipart("ApplyCompletionForm.r5", fields);
        // Applying the completion form returns bob to his worklist, where the completed activity
        // is gone.
        assertEquals("ActivityList.r5", bob.page());
        assertFalse(bob.last.body().contains("<td>Complete me</td>"));

        Browser alice = new Browser().login("alice", "alice");
        // The next activity of the same instance, the payment, lands on alice's worklist and
        // carries the amount that bob confirmed.
        String pay = activityId(alice, "Complete me");
        assertNotNull(pay);
        assertTrue(alice.get("Activity.r5?id=" + pay).contains("100.00"));
        assertTrue(press(alice, pay, "Acquire").contains("value=\"Finished\""));
        press(alice, pay, "Finished");
        assertTrue(alice.last.body().contains("window.close()"));
        assertNull(activityId(alice, "Complete me"));
        // The "Part of" link on the activity's detail page gives the root process, whose state
        // must be finished once the payment is done.
        String root = find(alice.get("ProcessDetail.r5?id=" + pay), "Part of</td><td><a href=\"ProcessDetail.r5\\?id=([^\"]*)\"");
        assertTrue(alice.get("ProcessDetail.r5?id=" + root).contains("<tr><td>State</td><td>finished</td></tr>"));
    }

    @Test
    public void editDataInPopup() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String activity = approvalAcquiredByBob(bob, "Edit me");
        // The href is HTML-escaped, so &amp; has to be turned back into & before the link is
        // requested.
        String link = find(bob.get("Activity.r5?id=" + activity), "href=\"(PopupEditOperandForm.r5[^\"]*)\"").replace("&amp;", "&");
        String form = bob.get(link);
        Map<String, String> fields = PortalServer.hiddenFields(form);
        // The popup form is expected to hold one operand field, whose name starts with "operand:".
        fields.put(find(form, "name=\"(operand:[^\"]*)\""), "needs a second look");
        bob.postMultipart("ApplyEditActivityOperand.r5", fields);
        assertEquals("Activity.r5", bob.page().replaceFirst("\\?.*", ""));
        assertTrue(bob.last.body().contains("needs a second look"));
    }

    @Test
    public void publicAndPrivateNotes() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String activity = approvalAcquiredByBob(bob, "Note me");
        // A public note with a message and a private one with an empty message cover both scopes
        // and the empty case.
        bob.post("ActivityNote.r5", "id", activity, "action", "new", "messageScope", "_PublicNotes",
            "noteTitle", "For all", "noteMessage", "seen by everybody");
        bob.post("ActivityNote.r5", "id", activity, "action", "new", "messageScope", "_PrivateNotes",
            "noteTitle", "For me", "noteMessage", "");
        String page = bob.last.body();
        assertTrue(page.contains("seen by everybody"));
        // A note is shown with its title in bold and its scope in parentheses, and an empty
        // message as "No message".
        assertTrue(page.contains("<b>For me</b> (_PrivateNotes)"));
        assertTrue(page.contains("No message"));
        assertFalse("the notes are not shown as data", page.contains(PortalConstants.NOTES_OPERAND));

        String edit = find(page, "href=\"(AddNotes.r5[^\"]*action=edit[^\"]*_PublicNotes)\"").replace("&amp;", "&");
        // The edit form's hidden noteId tells ActivityNote.r5 which note the new title and message
        // replace.
        Map<String, String> fields = PortalServer.hiddenFields(bob.get(edit));
        bob.post("ActivityNote.r5", "id", activity, "action", "edit", "noteId", fields.get("noteId"),
            "messageScope", "_PublicNotes", "noteTitle", "For all", "noteMessage", "changed");
        assertTrue(bob.last.body().contains("changed"));
        assertFalse(bob.last.body().contains("seen by everybody"));

        // Deleting the private note must leave the public one in place.
        String delete = find(bob.last.body(), "href=\"(ActivityNote.r5[^\"]*action=delete[^\"]*_PrivateNotes)\"").replace("&amp;", "&");
        bob.get(delete);
        assertFalse(bob.last.body().contains("For me"));
        assertTrue(bob.last.body().contains("For all"));
    }

    @Test
    public void completedActivitiesAndHiding() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String activity = approvalAcquiredByBob(bob, "Reject me");
        // Rejecting leads to the completion form, which is submitted with its hidden fields only.
        bob.postMultipart("ApplyCompletionForm.r5", PortalServer.hiddenFields(press(bob, activity, "Rejected")));
        for (String title : new String[] {"Reject me too", "Reject me three"})
        {
            String other = approvalAcquiredByBob(bob, title);
            bob.postMultipart("ApplyCompletionForm.r5", PortalServer.hiddenFields(press(bob, other, "Rejected")));
        }
        String completed = bob.get("UserCompletedActivityList.r5");
        assertTrue(completed.contains("<td>Reject me</td>"));
        // With two per page and three completed activities, the first page shows two Hide links
        // and the third activity moves to the second page.
        String first = bob.get("UserCompletedActivityList.r5?startindex=1&endindex=2&actPerPage=2&startFrom=1");
        assertEquals(2, first.split(">Hide<").length - 1);
        // Reject me three, completed later, is expected above Reject me too.
        assertTrue(first.indexOf("<td>Reject me three</td>") < first.indexOf("<td>Reject me too</td>"));
        String second = bob.get(InstanceTest.href(first, "Next"));
        assertTrue(second.contains("<td>Reject me</td>"));
        // Going Next and then Previous must give the first page back unchanged.
        assertEquals(first, bob.get(InstanceTest.href(second, "Previous")));
        // idDelete hides a completed activity from this list.
        bob.get("UserCompletedActivityList.r5?idDelete=" + activity);
        assertFalse(bob.last.body().contains("<td>Reject me</td>"));
    }

    @Test
    public void customActivityPageRedirects() throws Exception
    {
        Browser carol = new Browser().login("carol", "carol");
        String form = carol.get("StartForm.r5?id=" + ProcessTest.definitionId(carol, "Field Visit"));
        Map<String, String> fields = PortalServer.hiddenFields(form);
        fields.put("instanceTitle", "Visit the depot");
        carol.postMultipart("ApplyStartForm.r5", fields);
        String visit = activityId(carol, "Visit the depot");
        // A separate client that shares carol's cookies is used because HttpClient does not follow
        // redirects by default, so the 302 itself can be checked.
        HttpResponse<String> r = HttpClient.newBuilder().cookieHandler(carol.http.cookieHandler().get()).build()
            .send(HttpRequest.newBuilder(URI.create(PortalServer.base() + "Activity.r5?id=" + visit)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, r.statusCode());
        // The redirect goes to the process's own JSP page, with the process id and an auth token
        // in the query.
        assertTrue(r.headers().firstValue("Location").get(),
            r.headers().firstValue("Location").get().contains("/portal/packages/demo/Visit.jsp?bpmProcessID=" + visit + "&bpmAuthToken="));
    }
}
