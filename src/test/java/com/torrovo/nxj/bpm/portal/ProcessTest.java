/*
 * Tests browsing, viewing, starting, tasks, attachments and removal of process definitions through
 * Browser sessions, and provides helpers the other tests reuse. definitionId reads an id from the
 * process list, field finds the generated input name of an operand on a form, startExpense fills
 * in and posts the expense start form, and instanceDetail finds a new instance through bob's
 * worklist. Some checks go past the pages: one reads the event tables from the in-memory H2
 * database, and another calls the attachment module inside PortalServer.inWebapp.
 */
package com.torrovo.nxj.bpm.portal;

import static com.torrovo.nxj.bpm.portal.PortalServer.enc;
import static com.torrovo.nxj.bpm.portal.PortalServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrovo.nxj.bpm.attachments.Attachment;
import com.torrovo.nxj.bpm.attachments.AttachmentException;
import com.torrovo.nxj.bpm.attachments.AttachmentHandle;
import com.torrovo.nxj.bpm.attachments.AttachmentModule;
import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import com.torrovo.nxj.bpm.portal.util.AttachmentUtils;
import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import org.junit.Test;

/** Process definitions: browsing, detail, starting processes, tasks, attachments, removal. */
public class ProcessTest
{
    /** @return the id of the root definition with the label, from the process list */
    static String definitionId(Browser b, String label) throws Exception
    {
        String list = b.get("ProcessList.r5");
        // The label is put into the pattern as it stands, so characters with a regex meaning would
        // change the match.
        return find(list, "ProcessDetail.r5\\?id=([^\"]*)\">demo/" + label + "<");
    }

    /** @return the name of the form field of the operand with the label */
    static String field(String form, String label)
    {
        // Operand inputs are named operand: or operandRequired: followed by an id, and the lazy
        // match picks the first such input after the label's cell.
        return find(form, "<td>" + label + "</td>.*?name=\"(operand(?:Required)?:[^\"]*)\"");
    }

    /** Alice starts an expense request with a receipt; @return the page that follows */
    static String startExpense(Browser alice, String title, String receipt) throws Exception
    {
        String form = alice.get("StartForm.r5?id=" + definitionId(alice, "Expense Request"));
        Map<String, String> fields = PortalServer.hiddenFields(form);
        fields.put(field(form, "Purpose"), title);
        fields.put(field(form, "Amount"), "123.45");
        fields.put(field(form, "Urgent"), "true");
        fields.put(field(form, "Category"), "Meals");
        fields.put(field(form, "Details"), "Hotel & taxi, <50 km\nand a dinner");
        // Receipt is given as file:<name>:<content>; downloadAttachedFile later gets the content
        // back under the name receipt.txt.
        fields.put(field(form, "Receipt"), "file:receipt.txt:" + receipt);
        return alice.postMultipart("ApplyStartForm.r5", fields);
    }

    /** @return the detail page of the root instance titled title, found through bob's worklist */
    static String instanceDetail(String title) throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String worklist = bob.get("ActivityList.r5");
        // The worklist row has the title cell followed by a link to the activity, and the
        // activity's detail page then points to its root through Part of.
        String activity = find(worklist, "<td>" + title + "</td>\\s*<td><a href=\"Activity.r5\\?id=([^\"]*)\"");
        assertNotNull(title + " is not on bob's worklist", activity);
        String root = find(bob.get("ProcessDetail.r5?id=" + activity), "Part of</td><td><a href=\"ProcessDetail.r5\\?id=([^\"]*)\"");
        return bob.get("ProcessDetail.r5?id=" + root);
    }

    @Test
    public void browseDefinitionsSortedAndPaged() throws Exception
    {
        Browser b = new Browser().login("admin", "admin");
        String ascending = b.get("ProcessList.r5?sort=label&order=desc");
        assertTrue(ascending.indexOf("demo/Expense Request") < ascending.indexOf("demo/Quick Task"));
        String descending = b.get("ProcessList.r5?sort=label&order=asc");
        assertTrue(descending.indexOf("demo/Quick Task") < descending.indexOf("demo/Expense Request"));
        String byDate = b.get("ProcessList.r5");
        // With no sort given, Quick Task is listed before Expense Request.
        assertTrue(byDate.indexOf("demo/Quick Task") < byDate.indexOf("demo/Expense Request"));

        // startindex=1 and endindex=1 show a single definition; the Next link is rewritten from
        // endindex=11 to endindex=2, so the second page holds only the next one.
        String page1 = b.get("ProcessList.r5?sort=label&order=desc&startindex=1&endindex=1");
        assertTrue(page1.contains("demo/Expense Request"));
        assertFalse(page1.contains("demo/Quick Task"));
        String next = find(page1, "href=\"(ProcessList.r5[^\"]*)\">Next<").replace("&amp;", "&");
        String page2 = b.get(next.replace("endindex=11", "endindex=2"));
        assertFalse(page2.contains("demo/Expense Request"));
        assertTrue(page2.contains("Previous"));
    }

    @Test
    public void definitionDetailByIdAndLabel() throws Exception
    {
        Browser b = new Browser().login("admin", "admin");
        String byId = b.get("ProcessDetail.r5?id=" + definitionId(b, "Expense Request"));
        for (String part : new String[] {"Purpose", "Currency", "Clerk", "Process Initiator", "Remind approver",
            "Approve.TimerExpired", "+1d", ">demo/Approve<", ">demo/Pay<", "unstarted"})
        {
            assertTrue(part, byId.contains(part));
        }
        // Looking up by label gives the same heading as looking up by id, and an unknown id gives
        // the error page.
        String byLabel = b.get("ProcessDetail.r5?label=" + enc("Expense Request"));
        assertEquals(find(byId, "<h1>(.*?)</h1>"), find(byLabel, "<h1>(.*?)</h1>"));
        assertTrue(byLabel.contains("Remind approver"));
        assertTrue(b.get("ProcessDetail.r5?id=nothing").contains("<h1>Error</h1>"));
    }

    @Test
    public void startProcessFromDefaultForm() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        assertTrue(startExpense(alice, "Trip to Rome", "a receipt").contains("window.close()"));
        String detail = instanceDetail("Trip to Rome");
        assertTrue(detail.contains("<h1>Process demo/Trip to Rome</h1>"));
        assertTrue(detail.contains("started"));
        assertTrue(detail.contains("123.45"));
        assertTrue(detail.contains("Meals"));
        // Data rows have label, type and value cells, so each value is read from the third cell;
        // Receipt holds a 36-character handle made of word characters and hyphens.
        assertTrue(find(detail, "<td>Urgent</td><td>[^<]*</td>\\s*<td>(\\w+)</td>").equals("true"));
        assertTrue(find(detail, "<td>Process Invoker</td><td>[^<]*</td>\\s*<td>(\\w+)</td>").equals("alice"));
        assertNotNull(find(detail, "<td>Receipt</td><td>[^<]*</td>\\s*<td>([\\w-]{36})</td>"));
        assertTrue(find(detail, ">demo/Approve</a>\\s*\\((\\w+)\\)").equals("started"));
        assertTrue(find(detail, ">demo/Pay</a>\\s*\\((\\w+)\\)").equals("unstarted"));

        // The query reads started-event rows from the named in-memory database and sees them only
        // if the portal writes to that database in this JVM. The join on idx ties each
        // started-process row to the user of its event.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:bpm");
             PreparedStatement ps = c.prepareStatement("SELECT e.username FROM BPM_Event e, BPM_ProcessStarted s"
                 + " WHERE e.idx = s.idx AND s.process_label = ?"))
        {
            ps.setString(1, "Trip to Rome");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("alice", rs.getString(1));
        }
    }

    @Test
    public void userOutsideAccessListMayNotStart() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        String page = startExpense(bob, "Not mine", "-");
        // bob is outside the start access list of Expense Request, so the post returns the refusal
        // instead of starting a process.
        assertTrue(page.contains("You are not authorized to start this process."));
    }

    @Test
    public void createAndSendTask() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        // CreateTaskStartForm takes the definition label as id; the posted task lands on carol's
        // worklist under its subject, and an unknown label reports an error.
        String form = alice.get("CreateTaskStartForm.r5?id=" + enc("Quick Task"));
        assertTrue(form.contains("name=\"operandInstructions\""));
        alice.post("ApplyCreateTaskStartForm.r5", "id", PortalServer.hiddenFields(form).get("id"),
            "operandSubject", "Water the plants", "operandInstructions", "twice a week");
        assertEquals("ActivityList.r5", alice.page());
        String worklist = new Browser().login("carol", "carol").get("ActivityList.r5");
        assertTrue(worklist.contains("<td>Water the plants</td>"));
        assertTrue(alice.get("CreateTaskStartForm.r5?id=Nothing").contains("There is no single process definition Nothing"));
    }

    @Test
    public void downloadAttachedFile() throws Exception
    {
        startExpense(new Browser().login("alice", "alice"), "Receipt to download", "paid 12 euros");
        String handle = find(instanceDetail("Receipt to download"), "<td>Receipt</td><td>[^<]*</td>\\s*<td>([\\w-]{36})</td>");
        Browser carol = new Browser().login("carol", "carol");
        assertEquals("paid 12 euros", carol.get("ShowAttachment.r5?id=" + handle));
        assertTrue(carol.last.headers().firstValue("Content-Disposition").get().contains("receipt.txt"));
        // Downloading an unknown handle shows the error page without changing
        // PortalServer.sessions().
        int sessions = PortalServer.sessions();
        assertTrue(carol.get("ShowAttachment.r5?id=nothing").contains("<h1>Error</h1>"));
        assertEquals(sessions, PortalServer.sessions());

        // An Attachment given a content stream hands it back, as reading its first byte shows.
        Attachment streamed = new Attachment();
        streamed.setContentStream(new ByteArrayInputStream("paid".getBytes()));
        assertEquals('p', streamed.getContentStream().read());
    }

    @Test
    public void failedReplaceKeepsAttachment() throws Exception
    {
        startExpense(new Browser().login("alice", "alice"), "Receipt to keep", "paid 14 euros");
        String handle = find(instanceDetail("Receipt to keep"), "<td>Receipt</td><td>[^<]*</td>\\s*<td>([\\w-]{36})</td>");
        // Runs inside PortalServer.inWebapp, and the lambda returns null because a value is
        // required. A replacement with no handle and one with an unknown handle return false,
        // while one with the real handle but no content set throws AttachmentException.
        PortalServer.inWebapp(() -> {
            AttachmentModule module = AttachmentUtils.getAttachmentModule();
            Attachment replacement = new Attachment();
            replacement.setFilename("missing.txt");
            assertFalse(module.replaceAttachment(replacement));
            replacement.setHandle(new AttachmentHandle("nothing"));
            assertFalse(module.replaceAttachment(replacement));
            replacement.setHandle(new AttachmentHandle(handle));
            assertThrows(AttachmentException.class, () -> module.replaceAttachment(replacement));
            return null;
        });
        // After the failed replacement, the original receipt content is still served.
        assertEquals("paid 14 euros", new Browser().login("carol", "carol").get("ShowAttachment.r5?id=" + handle));
    }

    @Test
    public void removeDefinition() throws Exception
    {
        Browser admin = new Browser().login("admin", "admin");
        String id = definitionId(admin, "Old Request");
        assertNotNull(id);
        // Removal goes by GET and ends on the process list, which no longer shows the removed
        // definition.
        admin.get("ProcessRemove.r5?id=" + id);
        assertEquals("ProcessList.r5", admin.page());
        assertFalse(admin.last.body().contains("Old Request"));
    }
}
