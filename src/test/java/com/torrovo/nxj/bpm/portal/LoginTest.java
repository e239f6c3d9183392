/*
 * Tests the login flow through Browser sessions. It covers the redirect to the login page, a fresh
 * session id after a good login, error messages, returning to the page first asked for, logout,
 * and single sign-on by URL parameter or by a token from another session. cookie reads values
 * straight from the browser's cookie store, so tests can compare the session and sign-on cookies
 * before and after a request.
 */
package com.torrovo.nxj.bpm.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrovo.nxj.bpm.portal.PortalServer.Browser;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;

/** Logging in and out, single sign-on, and the pages of a logged-in user. */
public class LoginTest
{
    /** @return the value of the browser's cookie of that name, or null */
    static String cookie(Browser b, String name)
    {
        // Assumes the HTTP client was built with a CookieManager, since get() on the handler's
        // Optional throws if the client has none; the first cookie with the name wins.
        for (HttpCookie c : ((CookieManager)b.http.cookieHandler().get()).getCookieStore().getCookies())
        {
            if (c.getName().equals(name))
            {
                return c.getValue();
            }
        }
        return null;
    }

    @Test
    public void goodPasswordOpensHomePage() throws Exception
    {
        Browser b = new Browser();
        b.get("");
        assertEquals("Login", b.page());
        // A session cookie exists before login, and the login must replace it with a different
        // value.
        String before = cookie(b, "JSESSIONID");
        assertNotNull(before);
        String home = b.login("alice", "alice").last.body();
        assertEquals("HomePage.r5", b.page());
        assertNotEquals(before, cookie(b, "JSESSIONID"));
        assertTrue(home.contains("<h1>Home</h1>"));
        assertTrue(home.contains("(alice)"));
    }

    @Test
    public void wrongOrMissingCredentialsShowLoginAgain() throws Exception
    {
        Browser b = new Browser();
        String page = b.login("alice", "wrong").last.body();
        assertTrue(page.contains("Authentication failed"));
        assertTrue(page.contains("<h1>Log in</h1>"));
        page = b.login("", "").last.body();
        assertTrue(page.contains("User name is required."));
        assertTrue(page.contains("Password is required."));
        // After the failed logins, the home page still does not open.
        assertFalse(b.get("HomePage.r5").contains("<h1>Home</h1>"));
    }

    @Test
    public void pageAskedBeforeLoginOpensAfterIt() throws Exception
    {
        Browser b = new Browser();
        b.get("About.r5");
        assertEquals("Login", b.page());
        String about = b.login("bob", "bob").last.body();
        // After login the browser ends on the page it asked for earlier, not on the home page.
        assertEquals("About.r5", b.page());
        assertTrue(about.contains("engine stand-in"));
        assertTrue(about.contains("Portal version 1.0"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception
    {
        Browser b = new Browser().login("carol", "carol");
        assertTrue(b.get("Setup.r5").contains("<h1>Setup</h1>"));
        b.get("ApplyLogout.r5");
        assertEquals("Login", b.page());
        b.get("Setup.r5");
        assertEquals("Login", b.page());
    }

    @Test
    public void singleSignOnLetsInWithoutLoginPage() throws Exception
    {
        // nxjAuth carries user:password in Base64 and is URL-encoded, since Base64 can contain +
        // and /.
        String nxjAuth = Base64.getEncoder().encodeToString("bob:bob".getBytes(StandardCharsets.UTF_8));
        Browser sso = new Browser();
        assertTrue(sso.get("HomePage.r5?nxjAuth=" + PortalServer.enc(nxjAuth)).contains("(bob)"));
        String session = cookie(sso, "JSESSIONID"), ssoToken = cookie(sso, "NXJSSO");
        // A second request with the same credentials keeps both the session cookie and the NXJSSO
        // cookie unchanged.
        assertTrue(sso.get("About.r5?nxjAuth=" + PortalServer.enc(nxjAuth)).contains("(bob)"));
        assertEquals(session, cookie(sso, "JSESSIONID"));
        assertEquals(ssoToken, cookie(sso, "NXJSSO"));

        String token = cookie(new Browser().login("alice", "alice"), "NXJSSO");
        Browser other = new Browser();
        // The NXJSSO value from alice's session, passed as bpmAuthToken, logs a new browser in as
        // alice.
        assertTrue(other.get("About.r5?bpmAuthToken=" + token).contains("(alice)"));

        Browser wrong = new Browser();
        String nxjBad = Base64.getEncoder().encodeToString("bob:nope".getBytes(StandardCharsets.UTF_8));
        wrong.get("HomePage.r5?nxjAuth=" + PortalServer.enc(nxjBad));
        assertEquals("Login", wrong.page());
        Browser malformed = new Browser();
        // A value that is not Base64 still gets a 200 response and the login page, not an error
        // status.
        malformed.get("HomePage.r5?nxjAuth=carol:carol");
        assertEquals(200, malformed.last.statusCode());
        assertEquals("Login", malformed.page());
    }
}
