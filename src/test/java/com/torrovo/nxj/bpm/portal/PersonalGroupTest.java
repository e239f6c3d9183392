/*
 * Alice edits her personal group of process definitions from Setup; the group shown from the home
 * page then offers only Quick Task, and its start form opens. Bob's group stays separate and has a
 * default count of 10.
 */
package com.torrovo.nxj.bpm.portal;

import static com.torrovo.nxj.bpm.portal.PortalServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import org.junit.Test;

/** The personal group of favourite process definitions of each user. */
public class PersonalGroupTest
{
    @Test
    public void editGroupThenStartFromIt() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        String editor = alice.get(find(alice.get("Setup.r5"), "href=\"(EditPersonalGroup)\""));
        assertTrue(editor.contains("value=\"demo/Quick Task\""));
        // Both items are posted as checked with count 1; the editor keeps both checked, yet the
        // shown group lists only Quick Task.
        alice.post("EditPersonalGroup", "count", "1", "groupItem", "demo/Quick Task", "groupItem", "demo/Expense Request");
        assertTrue(alice.last.body().contains("value=\"demo/Expense Request\" checked"));

        String group = alice.get(find(alice.get("HomePage.r5"), "href=\"(ShowPersonalGroup)\""));
        assertTrue(group.contains("demo/Quick Task"));
        assertFalse(group.contains("demo/Expense Request"));
        String form = alice.get(find(group, "href=\"(StartForm.r5\\?id=[^\"]*)\""));
        assertTrue(form.contains("<h1>Start demo/Quick Task</h1>"));

        Browser bob = new Browser().login("bob", "bob");
        assertFalse(bob.get("ShowPersonalGroup").contains("demo/Quick Task"));
        assertEquals("10", find(bob.get("EditPersonalGroup"), "name=\"count\" value=\"(\\d+)\""));
        // A count that is not a number must leave PortalServer.sessions() at the same value.
        int open = PortalServer.sessions();
        bob.post("EditPersonalGroup", "count", "ten");
        assertEquals(open, PortalServer.sessions());
    }
}
