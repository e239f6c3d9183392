/*
 * Tests shared folders of process definitions and the word search over them, calling BPMFolder and
 * SearchResult inside the webapp through PortalServer.inWebapp, and checks the README's JSP
 * example served as a page. Folder names carry their own prefix so that child can find them among
 * the root's children. One test compares the server's session count before and after failed calls.
 */
package com.torrovo.nxj.bpm.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;

/** Shared folders of process definitions and the search in them (BPMFolder and SearchResult have no web entry point). */
public class FolderTest
{
    /** @return the child folder of the folder with the name, or null */
    static BPMFolder child(BPMFolder folder, String name)
    {
        // A linear scan of the direct children only, which returns the first child whose name
        // matches.
        for (Iterator i = folder.getChildren().iterator(); i.hasNext();)
        {
            BPMFolder f = (BPMFolder)i.next();
            if (f.name.equals(name))
            {
                return f;
            }
        }
        return null;
    }

    /** @return the definitions that the search finds in the folder */
    static List found(long folder, String words)
    {
        List labels = new ArrayList();
        // The search covers every folder, so results are kept only when they belong to the given
        // folder.
        for (Iterator i = SearchResult.search(words).iterator(); i.hasNext();)
        {
            SearchResult r = (SearchResult)i.next();
            if (r.folder == folder)
            {
                labels.add(r.process);
            }
        }
        return labels;
    }

    @Test
    public void addRenameFillListDeleteFolders() throws Exception
    {
        PortalServer.inWebapp(() -> {
            BPMFolder.addFolder(BPMFolder.getRoot().id, "h8 Forms");
            // The new folder is found again by name under the root, since its id is not returned
            // by addFolder.
            BPMFolder forms = child(BPMFolder.getRoot(), "h8 Forms");
            forms.rename("h8 Requests");
            forms.setContent(new String[] {"Quick Task", "Expense Request"});
            BPMFolder.addFolder(forms.id, "h8 Old");

            // Reading the folder again by id shows the stored rename and contents, not the state
            // of the object in memory.
            BPMFolder requests = BPMFolder.getFolder(forms.id);
            assertEquals("h8 Requests", requests.name);
            // The contents come back sorted by name, whatever order setContent was given.
            assertEquals(Arrays.asList("Expense Request", "Quick Task"), requests.getContents());
            assertEquals(forms.id, child(requests, "h8 Old").getParent().id);

            BPMFolder.getRoot().deleteFolder(forms.id);
            assertNull(child(BPMFolder.getRoot(), "h8 Requests"));
            return null;
        });
    }

    @Test
    public void failedLookupAndSearchCloseTheirConnections() throws Exception
    {
        // Failed calls must leave the number of sessions as it was, so the count is taken before
        // and compared after.
        int open = PortalServer.sessions();
        PortalServer.inWebapp(() -> {
            // The id -1 finds no folder, and a null search finds nothing.
            assertNull(BPMFolder.getFolder(-1));
            assertTrue(SearchResult.search(null).isEmpty());
            return null;
        });
        assertEquals(open, PortalServer.sessions());
    }

    @Test
    public void readmeExamplePage() throws Exception
    {
        Browser admin = new Browser().login("admin", "admin");
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
        // The first jsp block of README.md is written as folders.jsp into the pages directory and
        // then requested like any page.
        Files.write(Paths.get(PortalServer.PAGES, "folders.jsp"),
            PortalServer.find(readme, "```jsp\n(.*?)```").getBytes(StandardCharsets.UTF_8));
        String page = admin.get("folders.jsp");
        // (?s) lets .* cross line breaks in the page.
        assertTrue(page, page.matches("(?s).*Folder \\d+ holds \\[Expense Request, Quick Task\\].*"));
        assertTrue(page.contains("Found Expense Request in folder"));
        assertTrue(page.contains("Found Quick Task in folder"));
    }

    @Test
    public void searchWordsInFolders() throws Exception
    {
        new Browser().login("admin", "admin"); // the engine runs and has filed its definitions in PROCESS
        PortalServer.inWebapp(() -> {
            BPMFolder.addFolder(BPMFolder.getRoot().id, "h8 Search");
            BPMFolder folder = child(BPMFolder.getRoot(), "h8 Search");
            folder.setContent(new String[] {"Expense Request", "Quick Task"});

            // Words match regardless of case, "or" widens the result and "and" with parentheses
            // narrows it, so expense and approvers match no single definition.
            assertEquals(Arrays.asList("Expense Request"), found(folder.id, "REFUND"));
            assertEquals(2, found(folder.id, "quick or refund").size());
            assertEquals(Arrays.asList("Quick Task"), found(folder.id, "(request or task) and approvers"));
            assertEquals(0, found(folder.id, "expense and approvers").size());
            return null;
        });
    }
}
