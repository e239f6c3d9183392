/*
 * Drives the portal's hand-over flows through logged-in Browser sessions. An activity that bob has
 * acquired is transferred or delegated to carol, who accepts or declines it from her activity
 * page; bob then acknowledges a decline or reviews the delegated work. handOver fills in and
 * submits one form of the hand-over page, transfer wraps it with a fixed note, and answer posts
 * the receiving user's reply. The tests chain these with ActivityTest helpers and check each
 * resulting page. The mail test runs an SMTP server on a free local port for one test only and
 * undoes its settings in finally.
 */
package com.torrovo.nxj.bpm.portal;

import static com.torrovo.nxj.bpm.portal.ActivityTest.activityId;
import static com.torrovo.nxj.bpm.portal.ActivityTest.approvalAcquiredByBob;
import static com.torrovo.nxj.bpm.portal.ActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import java.net.ServerSocket;
import java.util.Map;
import javax.mail.internet.MimeMessage;
import org.junit.Test;

/** Transferring and delegating an activity, with mail. */
public class HandOverTest
{
    /** Submits the transfer or delegate form of the activity's hand-over page, filled in with the values. */
    static String handOver(Browser user, String activity, String action, String... values) throws Exception
    {
        // The hand-over page is fetched first so that the submitted form carries the hidden fields
        // the server put in it.
        String page = user.get("TransferForm.r5?id=" + activity);
        // The lazy pattern takes the form whose opening tag names the given action, up to that
        // form's own closing tag, so hidden fields of the other form on the same page are left
        // out.
        Map<String, String> form = PortalServer.hiddenFields(PortalServer.find(page, "(<form[^>]*\"" + action + "\".*?</form>)"));
        // values holds name/value pairs, read two at a time; an odd count makes values[i + 1]
        // throw ArrayIndexOutOfBoundsException. A pair overwrites a hidden field of the same name,
        // so "transferee", "carol" replaces any preset transferee.
        for (int i = 0; i < values.length; i += 2)
        {
            form.put(values[i], values[i + 1]);
        }
        return InstanceTest.post(user, action, form);
    }

    /** Bob transfers the activity from its transfer form. */
    static String transfer(Browser bob, String activity, String to, String notify) throws Exception
    {
        // notify is passed straight through as the notify field; the mail test sends "notify" and
        // the other tests send an empty string.
        return handOver(bob, activity, "ApplyTransfer.r5", "transferee", to, "message", "please take it", "notify", notify);
    }

    /** Submits the accept or decline form of the transferee or delegatee page. */
    static String answer(Browser user, String activity, String button, String message) throws Exception
    {
        // The receiving user's activity page holds the hidden ids of the hand-over; only the ones
        // named below are copied, so a field missing from the page is looked up as null.
        String page = user.get("Activity.r5?id=" + activity);
        Map<String, String> fields = PortalServer.hiddenFields(page);
        // The target is the Apply…r5 action found in the page, which lets one helper answer both
        // transfers and delegations; button becomes the decision value, such as Accept or Decline.
        return user.post(PortalServer.find(page, "action=\"(Apply\\w+.r5)\""), "processId", fields.get("processId"),
            "transferee", fields.get("transferee"), "transferrer", fields.get("transferrer"),
            "delegatee", fields.get("delegatee"), "decision", button, "action_message", message);
    }

    @Test
    public void transferAcceptedDeclinedAndToUnknownUser() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        Browser carol = new Browser().login("carol", "carol");
        // Accepted case: the transfer reply closes the popup window and carol sees the notice with
        // bob's note. After she accepts she gets the approval form, and the activity leaves bob's
        // worklist.
        String accepted = approvalAcquiredByBob(bob, "Transfer A");
        assertTrue(transfer(bob, accepted, "carol", "").contains("window.close()"));
        assertTrue(carol.get("Activity.r5?id=" + accepted).contains("is transferred to you"));
        assertTrue(carol.last.body().contains("please take it"));
        answer(carol, accepted, "Accept", "ok");
        assertTrue(carol.last.body().contains("value=\"Approved\""));
        assertNull(activityId(bob, "Transfer A"));

        // Declined case: the activity leaves carol's worklist, bob sees her reason, and
        // acknowledging the decline gives him back the approval form.
        String declined = approvalAcquiredByBob(bob, "Transfer B");
        transfer(bob, declined, "carol", "");
        answer(carol, declined, "Decline", "too busy");
        assertNull(activityId(carol, "Transfer B"));
        String page = bob.get("Activity.r5?id=" + declined);
        assertTrue(page.contains("Declined: too busy"));
        // The acknowledge post is built by hand rather than through answer, and it names bob as
        // transferrer.
        bob.post("ApplyTransfer.r5", "processId", declined, "transferrer", "bob", "decision", "acknowledge");
        assertTrue(bob.get("Activity.r5?id=" + declined).contains("value=\"Approved\""));

        // Unknown-user case: an unknown transferee reports an error and shows the hand-over page
        // again, and so do an empty transferee and an empty delegatee.
        String unknown = approvalAcquiredByBob(bob, "Transfer C");
        String form = transfer(bob, unknown, "nobody", "");
        assertTrue(form.contains("User nobody does not exist"));
        assertTrue(form.contains("<h1>Hand over demo/Approve</h1>"));
        assertTrue(transfer(bob, unknown, "", "").contains("<h1>Hand over demo/Approve</h1>"));
        assertTrue(handOver(bob, unknown, "ApplyDelegate.r5", "delegatee", "").contains("<h1>Hand over demo/Approve</h1>"));
    }

    @Test
    public void delegateForReview() throws Exception
    {
        Browser bob = new Browser().login("bob", "bob");
        Browser carol = new Browser().login("carol", "carol");
        String activity = approvalAcquiredByBob(bob, "Delegate A");
        // The delegation request is posted directly, with bob as delegator, instead of through the
        // delegate form.
        bob.post("ApplyDelegate.r5", "processId", activity, "decision", "request", "delegator", "bob",
            "delegatee", "carol", "message", "check it for me");
        assertTrue(carol.get("Activity.r5?id=" + activity).contains("check it for me"));
        answer(carol, activity, "Accept", "will do");
        assertTrue(carol.last.body().contains("is delegated to you"));

        // Carol completes the approval with Approved, which sends it to bob for review instead of
        // ending it.
        String form = press(carol, activity, "Approved");
        carol.postMultipart("ApplyCompletionForm.r5", PortalServer.hiddenFields(form));
        assertNull("under review, the activity is no longer carol's", activityId(carol, "Delegate A"));
        String review = bob.get("Activity.r5?id=" + activity);
        assertTrue(review.contains("completed it with <b>Approved</b>"));

        // review_reject returns the work to carol, who completes it again; bob's review_accept
        // then ends the approval, and the process moves on to the payment.
        bob.post("ApplyDelegate.r5", "processId", activity, "decision", "review_reject", "delegator", "bob",
            "delegatee", "carol");
        assertTrue(carol.get("Activity.r5?id=" + activity).contains("sent back for another look"));
        carol.postMultipart("ApplyCompletionForm.r5", PortalServer.hiddenFields(press(carol, activity, "Approved")));
        bob.post("ApplyDelegate.r5", "processId", activity, "decision", "review_accept", "delegator", "bob",
            "delegatee", "carol");
        Browser alice = new Browser().login("alice", "alice");
        String pay = activityId(alice, "Delegate A");
        assertNotNull("the approval is done and the payment is alice's", pay);
        String payForm = alice.get("TransferForm.r5?id=" + pay);
        assertTrue(payForm.contains("Transfer for good"));
        // The payment's hand-over page offers only transfer, while the approval's page still
        // offers delegation.
        assertFalse("Pay allows no delegation", payForm.contains("Delegate for review"));
        assertTrue(bob.get("TransferForm.r5?id=" + activity).contains("Delegate for review"));

        // A decline with an empty message is shown to bob as No message, and acknowledging it
        // shows the approval form with Rejected.
        String declined = approvalAcquiredByBob(bob, "Delegate B");
        bob.post("ApplyDelegate.r5", "processId", declined, "decision", "request", "delegator", "bob",
            "delegatee", "carol", "message", "");
        answer(carol, declined, "Decline", "");
        assertTrue(bob.get("Activity.r5?id=" + declined).contains("Declined: No message"));
        bob.post("ApplyDelegate.r5", "processId", declined, "decision", "acknowledge", "delegator", "bob");
        assertTrue(bob.get("Activity.r5?id=" + declined).contains("value=\"Rejected\""));
    }

    @Test
    public void notificationMailAndNotes() throws Exception
    {
        // Binding port 0 and then closing the socket yields a currently free port for the mail
        // server.
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // The system property points mail.smtp.port at the test server; finally clears it and
        // stops the server, so later tests do not inherit either.
        System.setProperty("mail.smtp.port", String.valueOf(port));
        try
        {
            Browser bob = new Browser().login("bob", "bob");
            String activity = approvalAcquiredByBob(bob, "Mail A");
            transfer(bob, activity, "carol", "notify");
            // Waits up to 5000 ms for one message; the sender, recipient and subject checks follow
            // from the transfer being made with notify set.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("carol@localhost", sent.getAllRecipients()[0].toString());
            assertEquals("bob@localhost", sent.getFrom()[0].toString());
            assertTrue(sent.getSubject(), sent.getSubject().contains("Approve was transfered to you"));

            Browser carol = new Browser().login("carol", "carol");
            // After carol accepts, her page shows both bob's note and her own reply as notes.
            answer(carol, activity, "Accept", "thanks");
            String notes = carol.last.body();
            assertTrue(notes.contains("please take it"));
            assertTrue(notes.contains("thanks"));
        }
        finally
        {
            System.clearProperty("mail.smtp.port");
            mail.stop();
        }
    }
}
