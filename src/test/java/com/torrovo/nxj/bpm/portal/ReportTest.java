package com.torrovo.nxj.bpm.portal;

import static com.torrovo.nxj.bpm.portal.PortalServer.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import com.torrovo.nxj.bpm.reports.util.ReportDateFormatter;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Reports and charts of the system activity in a date range. */
public class ReportTest
{
    /** A week around today, so that the test's own work falls in it whenever it runs; one weekly interval. */
    static final LocalDate FROM = LocalDate.now(ZoneOffset.UTC).minusDays(3);
    /**
     * The range starts three days before today's UTC date and ends four days after it, so today
     * falls inside it even if the server's date differs by a day; 7 days with a weekly interval
     * gives exactly one interval.
     */
    static final String RANGE = "&dateFrom=" + FROM.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        + "&dateTo=" + FROM.plusDays(7).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + "&durationInterval=weekly";

    /** @return the text of the HTML report that the report page for the week shows or links to */
    static String report(Browser b, String report) throws Exception
    {
        // The report page only links to the HTML report, so the report text takes a second
        // request.
        String page = b.get("ReportRouter.r5?report=" + report + RANGE);
        // The link is HTML-escaped; "&amp;" must become "&" or the servlet gets parameters named
        // "amp;...".
        String html = b.get(find(page, "\"(reports/HtmlServlet\\?[^\"]*)\"").replace("&amp;", "&"));
        assertTrue(b.last.headers().firstValue("Content-Type").get().startsWith("text/html"));
        // Tags become spaces and runs of whitespace one space, so "<td>alice</td><td>3</td>" reads
        // " alice 3 " for the row pattern.
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ");
    }

    /** @return started, running, completed, average, longest and shortest duration of the row after the label, or null */
    static String[] row(String text, String label)
    {
        // The label goes into the pattern unquoted and the first match wins; three integer counts
        // are followed by three durations without spaces.
        Matcher m = Pattern.compile(label + " (\\d+) (\\d+) (\\d+) (\\S+) (\\S+) (\\S+)").matcher(text);
        return m.find() ? new String[] {m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6)} : null;
    }

    /** @return started, running and completed of the row, none where the report has no row */
    static int[] counts(String[] row)
    {
        // A missing row counts as zero, so before/after differences work on a fresh system.
        return row == null ? new int[3] : new int[] {Integer.parseInt(row[0]), Integer.parseInt(row[1]), Integer.parseInt(row[2])};
    }

    /** @return the chart that the report page shows */
    static HttpResponse<byte[]> chart(Browser b, String page) throws Exception
    {
        // The first image on the page is taken, with its "&amp;" unescaped like the report link.
        String src = find(page, "<img src=\"([^\"]*)\"").replace("&amp;", "&");
        return b.http.send(HttpRequest.newBuilder(URI.create(PortalServer.base() + src)).build(),
            HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void reportsCountWhatWasDone() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        Browser admin = new Browser().login("admin", "admin");
        Browser bob = new Browser().login("bob", "bob");
        // Earlier tests and runs leave processes in the same week, so counts are read first and
        // only the differences are asserted.
        int[] all = counts(row(report(alice, "summary"), "Shortest duration"));
        String usersBefore = report(alice, "user");
        int[] byAlice = counts(row(usersBefore, "alice"));
        int[] byAdminBefore = counts(row(usersBefore, "admin"));
        String processes = report(alice, "process");
        int[] expense = counts(row(processes, "Expense Request"));

        // alice's request runs; admin's is rejected by bob two seconds or more after it started
        ProcessTest.startExpense(alice, "Reported running", "r");
        ProcessTest.startExpense(admin, "Reported rejected", "r");
        // Admin's request must stay open at least 2 seconds, so its longest duration can be
        // checked below.
        Thread.sleep(2000);
        String approval = ActivityTest.activityId(bob, "Reported rejected");
        ActivityTest.press(bob, approval, "Acquire");
        bob.postMultipart("ApplyCompletionForm.r5", PortalServer.hiddenFields(ActivityTest.press(bob, approval, "Rejected")));

        // each request is one process; its approval is an activity, which the reports leave out
        String[] now = row(report(alice, "summary"), "Shortest duration");
        // Two started, alice's still running and admin's completed by the rejection.
        assertArrayEquals(new int[] {all[0] + 2, all[1] + 1, all[2] + 1}, counts(now));
        processes = report(alice, "process");
        assertArrayEquals(new int[] {expense[0] + 2, expense[1] + 1, expense[2] + 1}, counts(row(processes, "Expense Request")));
        // The approval is an activity, so the process report has no row for it.
        assertNull(row(processes, "Approve"));
        String users = report(alice, "user");
        assertArrayEquals(new int[] {byAlice[0] + 1, byAlice[1] + 1, byAlice[2]}, counts(row(users, "alice")));
        String[] byAdmin = row(users, "admin");
        assertArrayEquals(new int[] {byAdminBefore[0] + 1, byAdminBefore[1], byAdminBefore[2] + 1}, counts(byAdmin));
        // admin's rejected request lasted 2 seconds or more; the average and the shortest are no longer than the longest
        int longest = Integer.parseInt(find(byAdmin[4], "^00d:00h:00m:(\\d\\d)s$"));
        assertTrue(byAdmin[4], longest >= 2);
        // Comparing the strings works because every field has two digits, so "00d:00h:00m:02s"
        // sorts before "00d:00h:01m:00s".
        assertTrue(byAdmin[3] + " " + byAdmin[5],
            byAdmin[3].compareTo(byAdmin[4]) <= 0 && byAdmin[5].compareTo(byAdmin[4]) <= 0);
        String owners = find(users, "Users: (.*)");
        assertTrue(owners, owners.contains("alice") && owners.contains("admin"));

        // the week is one interval, which holds the same processes as the summary
        assertArrayEquals(now, row(report(alice, "date"), "00Z"));
        // The aging report gives the running count after that label.
        assertEquals(now[1], find(report(alice, "aging"), "00Z (\\d+)"));
        // opened from the reports list, without dates, the date report and its chart take in today's processes
        String listed = alice.get(InstanceTest.href(alice.get("ReportsList.r5"), "System Activity By Date"));
        String table = alice.get(InstanceTest.href(listed, "The report as a table")).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // At least one interval must report a nonzero started count.
        assertNotNull(table, find(table, "Z to \\S+Z ([1-9]\\d*) "));
        BufferedImage bars = ImageIO.read(new ByteArrayInputStream(chart(alice, listed).body()));
        int red = 0;
        for (int x = 0; x < bars.getWidth(); x++)
        {
            for (int y = 0; y < bars.getHeight(); y++)
            {
                Color c = new Color(bars.getRGB(x, y));
                // A pixel counts as red when red is above 200 and green and blue are both below
                // 110.
                red += c.getRed() > 200 && c.getGreen() < 110 && c.getBlue() < 110 ? 1 : 0;
            }
        }
        // Over 1000 red pixels means a bar was drawn, not just a few stray pixels.
        assertTrue("the chart has a bar of started processes", red > 1000);
        alice.get("reports/images/px");
        assertEquals("image/gif", alice.last.headers().firstValue("Content-Type").get());
    }

    @Test
    public void chartsAsJpeg() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        ProcessTest.startExpense(alice, "Charted", "r");
        // The refresh interval passed to the page must come back as the chart's Refresh header.
        HttpResponse<byte[]> date = chart(alice, alice.get("ReportRouter.r5?report=date" + RANGE + "&refreshInterval=30"));
        assertEquals("image/pjpeg", date.headers().firstValue("Content-Type").get());
        assertEquals("30", date.headers().firstValue("Refresh").get());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(date.body()));
        assertEquals(950, image.getWidth());
        assertEquals(515, image.getHeight());

        HttpResponse<byte[]> aging = chart(alice, alice.get("ReportRouter.r5?report=aging" + RANGE));
        assertEquals(950, ImageIO.read(new ByteArrayInputStream(aging.body())).getWidth());
        // Without refreshInterval the chart has no Refresh header.
        assertFalse(aging.headers().firstValue("Refresh").isPresent());
    }

    @Test
    public void stringDateInDefaultFormat() throws Exception
    {
        PortalServer.inWebapp(() -> {
            assertEquals("2024-01-02T03:04:05Z", ReportDateFormatter.setDateToDefaultFormat("2024-01-02T03:04:05Z"));
            // A date in MM/dd/yyyy is not converted; the result is an empty string.
            assertEquals("", ReportDateFormatter.setDateToDefaultFormat("01/02/2024"));
            return null;
        });
    }

    @Test
    public void chartWithUnparsableDateShowsError() throws Exception
    {
        Browser alice = new Browser().login("alice", "alice");
        // The page itself loads with "yesterday" as a date; the error only appears when its chart
        // URL is requested.
        String src = find(alice.get("ReportRouter.r5?report=date&dateFrom=yesterday&dateTo=01/01/2030"), "<img src=\"([^\"]*)\"");
        String page = alice.get(src.replace("&amp;", "&"));
        assertTrue(page.contains("<h1>Error</h1>"));
        // The quotes in the parse error are HTML-escaped on the error page.
        assertTrue(page.contains("Unparseable date: &quot;yesterday&quot;"));
    }
}
