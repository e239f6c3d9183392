package com.torrovo.nxj.bpm.portal;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The portal web application in an embedded Jetty on a free port of this
 * machine, started once for all tests, and a browser-like client of it.
 */
public class PortalServer
{
    /** The folder of pages that tests add to the web application */
    public static final String PAGES = "target/pages";
    /**
     * Both are set once by base(), under its lock. loader is null until the server has started.
     */
    private static String base;
    private static ClassLoader loader;

    public static synchronized String base() throws Exception
    {
        if (base == null)
        {
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("localhost");
            // Port 0 lets the system pick a free port. The real port is read back after start.
            connector.setPort(0);
            server.addConnector(connector);
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/portal");
            // target/pages holds pages that tests add to the portal, such as the README's example
            new File(PAGES).mkdirs();
            // Pages resolve from src/main/webapp first, then from target/pages. ResourceCollection
            // requires each folder to exist, hence the mkdirs above.
            webapp.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", PAGES}));
            // Jars on the test class path that match this pattern are scanned as if they were in
            // WEB-INF/lib.
            webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/struts-[^/]*\\.jar$");
            // The Env and Plus configurations enable java:comp/env, through which jdbc/BPMPortal
            // is found. Annotation scanning must run before jetty-web.xml is applied.
            Configuration.ClassList.setServerDefault(server)
                .addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                    "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                    "org.eclipse.jetty.plus.webapp.PlusConfiguration");
            Configuration.ClassList.setServerDefault(server)
                .addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                    "org.eclipse.jetty.annotations.AnnotationConfiguration");
            server.setHandler(webapp);
            server.start();
            // java:comp/env resolves by the context class loader, so inWebapp needs this one.
            loader = webapp.getClassLoader();
            // The local port is known only after start.
            base = "http://localhost:" + connector.getLocalPort() + "/portal/";
        }
        return base;
    }

    /** @return what the call returns, called with the web application's class loader, in which its JNDI names resolve */
    public static <T> T inWebapp(Callable<T> call) throws Exception
    {
        // Starts the server if needed, so that loader is set.
        base();
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try
        {
            return call.call();
        }
        finally
        {
            // The old loader is restored even when the call throws, so later code on this thread
            // keeps its own loader.
            thread.setContextClassLoader(old);
        }
    }

    /** @return the number of sessions open in the portal's database */
    public static int sessions() throws Exception
    {
        return inWebapp(() -> {
            // H2 also counts the session that asks. Tests only compare two counts, so it cancels
            // out.
            try (Connection c = ((DataSource)new InitialContext().lookup("java:comp/env/jdbc/BPMPortal")).getConnection();
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"))
            {
                rs.next();
                return rs.getInt(1);
            }
        });
    }

    /** A browser: keeps its cookies and follows redirects. */
    public static class Browser
    {
        /**
         * The cookie store is in memory and belongs to one Browser, so each Browser acts as a
         * separate user. NORMAL follows redirects except from https to http.
         */
        public final HttpClient http = HttpClient.newBuilder()
            .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
        /**
         * This is the final response after redirects, and page() reads its URI.
         */
        public HttpResponse<String> last;

        public String get(String path) throws Exception
        {
            return send(HttpRequest.newBuilder(URI.create(base() + path)).GET());
        }

        /** Posts a url-encoded form of name/value pairs; a pair whose value is null is left out. */
        public String post(String path, String... fields) throws Exception
        {
            StringBuilder body = new StringBuilder();
            // Fields come in name/value pairs, and an odd count throws. Example:
            // "a","1","b",null,"c","&" gives "a=1&c=%26".
            for (int i = 0; i < fields.length; i += 2)
            {
                if (fields[i + 1] != null)
                {
                    body.append(body.length() == 0 ? "" : "&").append(enc(fields[i])).append('=').append(enc(fields[i + 1]));
                }
            }
            return send(HttpRequest.newBuilder(URI.create(base() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        }

        /**
         * Posts a multipart form: the fields as name/value pairs, and a file
         * for the pair whose value starts with "file:" (name of the file, then
         * ":" and its text).
         */
        public String postMultipart(String path, Map<String, String> fields) throws Exception
        {
            String boundary = "----portaltest" + System.nanoTime();
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> f : fields.entrySet())
            {
                body.append("--").append(boundary).append("\r\n");
                String value = f.getValue();
                // Values must not be null here, unlike in post.
                if (value.startsWith("file:"))
                {
                    // "file:receipt.txt:paid 12 euros" splits into "file", "receipt.txt" and "paid
                    // 12 euros". The text may hold colons; the file name may not.
                    String[] file = value.split(":", 3);
                    body.append("Content-Disposition: form-data; name=\"").append(f.getKey())
                        .append("\"; filename=\"").append(file[1]).append("\"\r\nContent-Type: text/plain\r\n\r\n");
                    value = file[2];
                }
                else
                {
                    body.append("Content-Disposition: form-data; name=\"").append(f.getKey()).append("\"\r\n\r\n");
                }
                body.append(value).append("\r\n");
            }
            body.append("--").append(boundary).append("--\r\n");
            return send(HttpRequest.newBuilder(URI.create(base() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)));
        }

        public String send(HttpRequest.Builder request) throws IOException, InterruptedException
        {
            last = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return last.body();
        }

        /** @return the path of the page shown last, below the portal */
        public String page() throws Exception
        {
            // Drops the base and any ;jsessionid path parameter:
            // ".../portal/Login;jsessionid=x?a=1" gives "Login?a=1".
            return last.uri().toString().substring(base().length()).replaceFirst(";jsessionid=[^?]*", "");
        }

        public Browser login(String user, String password) throws Exception
        {
            // Does not check success; callers inspect last or page().
            post("ApplyLogin.r5", "username", user, "password", password);
            return this;
        }
    }

    /** @return the hidden fields of a page, by name */
    public static Map<String, String> hiddenFields(String page)
    {
        Map<String, String> fields = new LinkedHashMap<>();
        // Matches only inputs written exactly as type, name, value, in that order, with double
        // quotes. Only &amp; is unescaped. A repeated name keeps its last value at its first
        // position.
        Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find())
        {
            fields.put(m.group(1), m.group(2).replace("&amp;", "&"));
        }
        return fields;
    }

    /** @return the first match of group 1 of the pattern in the text, or null */
    public static String find(String text, String regex)
    {
        // DOTALL lets ".*?" in patterns span lines.
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    public static String enc(String s)
    {
        // Uses form encoding, so a space becomes "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
