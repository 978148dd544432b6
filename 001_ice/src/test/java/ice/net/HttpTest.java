/*
 * Exercises the engine's HTTP stack through java.net.URL and the engine's HttpURLConnection
 * against loopback servers: plain, chunked and gzip bodies, keep-alive and non-persistent sockets,
 * POST and redirects, cookies, memory and file caches, Basic authentication, proxies and error
 * handling. JUnit makes a new instance for each test, so the constructor gives each test its own
 * Loopback server with /fixed, /chunked and /gzip, and tests add routes with on as they need them.
 * Several tests install global managers on HttpURLConnection; after each test, stop shuts the
 * server and clears the cache, cookie and authentication managers and the proxy resolver. Where a
 * case needs bytes the server library won't send, a raw ServerSocket thread writes the response by
 * hand.
 */
package ice.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * HTTP requests, through java.net.URL with the engine's handler, against a loopback server.
 */
public class HttpTest
{
    Loopback srv;

    public HttpTest() throws Exception
    {
        srv = new Loopback()
            .on("/fixed", (x, b) -> {
                x.getResponseHeaders().set("Connection", "keep-alive");
                // The body carries the client's port, so two equal bodies mean one socket served
                // both requests and differing bodies mean a new socket was opened.
                Loopback.reply(x, "fixed body from " + x.getRemoteAddress().getPort());
            })
            .on("/chunked", (x, b) -> {
                x.getResponseHeaders().set("Content-Type", "text/plain");
                // A length of 0 makes the server send the body chunked; the flush puts the two
                // writes into separate chunks.
                x.sendResponseHeaders(200, 0);
                OutputStream out = x.getResponseBody();
                out.write("first chunk;".getBytes());
                out.flush();
                out.write("second chunk".getBytes());
            })
            .on("/gzip", (x, b) -> {
                // The body is compressed and marked by Content-Encoding alone, so the client must
                // inflate it to match.
                x.getResponseHeaders().set("Content-Encoding", "gzip");
                Loopback.reply(x, 200, "text/plain", gzip("unzipped text"));
            });
    }

    static byte[] gzip(String text) throws IOException
    {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are taken.
        try (GZIPOutputStream g = new GZIPOutputStream(z)) {
            g.write(text.getBytes());
        }
        return z.toByteArray();
    }

    /**
     * A server that answers each request with a gzip body of no length, then closes the socket.
     */
    static URL closingGzip(String text) throws IOException
    {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Each accepted socket is read up to a run of four CR or LF characters, the blank line
        // after the headers, then answered with neither Content-Length nor chunking, so only the
        // socket closing at the end of the try marks where the body ends.
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    for (int n = 0, c; n < 4 && (c = in.read()) != -1; )
                        n = (c == '\r' || c == '\n') ? n + 1 : 0;
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Encoding: gzip\r\n\r\n".getBytes());
                    out.write(gzip(text));
                } catch (IOException e) {
                    // A failing accept or write ends the loop; the daemon flag keeps the thread
                    // from holding the JVM open.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return new URL("http://127.0.0.1:" + ss.getLocalPort() + "/closed");
    }

    /** A started thread that gets url. */
    static Thread getting(URL url)
    {
        Thread t = new Thread(() -> {
            try {
                // Errors are swallowed; callers only check whether the thread has ended.
                Loopback.get(url);
            } catch (IOException e) {
            }
        });
        t.start();
        return t;
    }

    @After
    public void stop()
    {
        // Resets the globals tests install, so the next test starts without them.
        srv.server.stop(0);
        HttpURLConnection.setGlobalCacheManager(null);
        HttpURLConnection.setGlobalCookieManager(null);
        HttpURLConnection.setGlobalAuthenticationManager(null);
        HttpURLConnection.setGlobalProxyResolver(null);
    }

    @Test
    public void getFixedChunkedGzipAndKeepAlive() throws Exception
    {
        String first = Loopback.get(srv.url("/fixed"));
        assertTrue(first.startsWith("fixed body from "));
        // the same socket serves the next request
        assertEquals(first, Loopback.get(srv.url("/fixed")));
        assertEquals("first chunk;second chunk", Loopback.get(srv.url("/chunked")));
        assertEquals("unzipped text", Loopback.get(srv.url("/gzip")));
        // A gzip body ended only by the socket closing must still be inflated to its last byte.
        assertEquals("unzipped to the end", Loopback.get(closingGzip("unzipped to the end")));
        // a dot segment before a parent segment leaves the directory before the dot
        assertTrue(Loopback.get(srv.url("/x/./../fixed")).startsWith("fixed body"));

        // while a host's connections are all busy, a request to another host goes through
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        Loopback busy = new Loopback().on("/hold", (x, b) -> {
            try {
                held.await();
            } catch (InterruptedException e) {
            }
            Loopback.reply(x, "held");
        });
        // Five requests park on /hold until the latch opens; the sleep gives them time to reach
        // the server first.
        Thread[] waiting = new Thread[5];
        for (int i = 0; i < waiting.length; i++)
            waiting[i] = getting(busy.url("/hold"));
        Thread.sleep(500);
        // A request to srv, on another port and so another host, must finish within 3 seconds
        // while those five wait.
        Thread other = getting(srv.url("/fixed"));
        other.join(3000);
        // Recorded before releasing the latch and asserted only after every thread is joined and
        // the busy server stopped, so a failure still cleans up.
        boolean through = !other.isAlive();
        held.countDown();
        for (Thread t : waiting)
            t.join(5000);
        busy.server.stop(0);
        assertTrue(through);
    }

    @Test
    public void nonPersistentConnections() throws Exception
    {
        // The default session is touched before the property is set, and the property is cleared
        // in finally, so it is in effect only while this session is built.
        HttpSession.getDefaultSession();
        System.setProperty("ice.net.persistent", "false");
        HttpSession session;
        try {
            session = new HttpSession();
        } finally {
            System.clearProperty("ice.net.persistent");
        }
        String first = Loopback.read(new HttpURLConnection(srv.url("/fixed"), session).getInputStream());
        assertTrue(first.startsWith("fixed body from "));
        assertEquals("first chunk;second chunk",
            Loopback.read(new HttpURLConnection(srv.url("/chunked"), session).getInputStream()));
        assertEquals("unzipped text",
            Loopback.read(new HttpURLConnection(srv.url("/gzip"), session).getInputStream()));
        assertEquals("unzipped to the end",
            Loopback.read(new HttpURLConnection(closingGzip("unzipped to the end"), session).getInputStream()));
        // Without persistence each request opens a new socket, so the port in the body differs.
        assertNotEquals(first, Loopback.read(new HttpURLConnection(srv.url("/fixed"), session).getInputStream()));
    }

    @Test
    public void postAndRedirects() throws Exception
    {
        // Echoes the method and body; the three redirects give a relative, an absolute and a
        // root-relative Location.
        srv.on("/echo", (x, b) -> Loopback.reply(x, x.getRequestMethod() + " " + new String(b)))
            .on("/r301", (x, b) -> { x.getResponseHeaders().set("Location", "fixed"); Loopback.reply(x, 301, "text/plain", new byte[0]); })
            .on("/r302", (x, b) -> { x.getResponseHeaders().set("Location", srv.url("/echo").toString()); Loopback.reply(x, 302, "text/plain", new byte[0]); })
            .on("/r303", (x, b) -> { x.getResponseHeaders().set("Location", "/echo"); Loopback.reply(x, 303, "text/plain", new byte[0]); });

        java.net.URLConnection c = srv.url("/echo").openConnection();
        c.setDoOutput(true);
        // Writing a body with doOutput set makes the request a POST.
        c.getOutputStream().write("a=1&b=2".getBytes());
        assertEquals("POST a=1&b=2", Loopback.read(c.getInputStream()));

        // The 301's relative fixed resolves against /r301 to /fixed.
        assertTrue(Loopback.get(srv.url("/r301")).startsWith("fixed body"));
        // The followed 302 is a GET, and /echo shows its empty body after the space.
        assertEquals("GET ", Loopback.get(srv.url("/r302")));
        c = srv.url("/r303").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("x".getBytes());
        // A POST answered by 303 is redirected as a GET without its body.
        assertEquals("GET ", Loopback.read(c.getInputStream()));
    }

    @Test
    public void cookiesSentBackAndSaved() throws Exception
    {
        srv.on("/set", (x, b) -> {
            // one cookie too big to keep, and those after it
            x.getResponseHeaders().add("Set-Cookie", "big=" + "x".repeat(2000));
            x.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/; HttpOnly");
            // The bad Max-Age and the SameSite attribute don't stop lang=en from being kept.
            x.getResponseHeaders().add("Set-Cookie", "lang=en; Max-Age=oops; SameSite=Lax");
            Loopback.reply(x, "set");
        }).on("/show", (x, b) -> Loopback.reply(x, String.valueOf(x.getRequestHeaders().getFirst("Cookie"))));
        CookieManager cookies = new CookieManager();
        HttpURLConnection.setGlobalCookieManager(cookies);

        assertEquals("set", Loopback.get(srv.url("/set")));
        // Only sid and lang come back, in the order they were set; the 2000-character cookie was
        // dropped.
        assertEquals("sid=42; lang=en", Loopback.get(srv.url("/show")));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
            cookies.writeCookies(out);
        }
        CookieManager read = new CookieManager();
        // A round trip through object streams; the HttpOnly flag survives and two cookies remain.
        read.readCookies(new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())));
        Cookie sid = read.getAllCookies()[0];
        assertEquals("sid", sid.getName());
        assertTrue(sid.httpOnly);
        assertEquals(2, read.getAllCookies().length);
    }

    @Test
    public void memoryCacheServesFreshAndRevalidatesStale() throws Exception
    {
        srv.on("/fresh", (x, b) -> {
            x.getResponseHeaders().set("Cache-Control", "max-age=60");
            // The hit count in the body shows which server answer the client is really getting.
            Loopback.reply(x, "fresh " + srv.hits("/fresh"));
        }).on("/stale", (x, b) -> {
            x.getResponseHeaders().set("Cache-Control", "max-age=0");
            // Answers 304 only to a conditional request carrying the exact Last-Modified date sent
            // earlier.
            if ("Sun, 06 Nov 1994 08:49:37 GMT".equals(x.getRequestHeaders().getFirst("If-Modified-Since"))) {
                Loopback.reply(x, 304, "text/plain", new byte[0]);
            } else {
                x.getResponseHeaders().set("Last-Modified", "Sun, 06 Nov 1994 08:49:37 GMT");
                Loopback.reply(x, "stale " + srv.hits("/stale"));
            }
        }).on("/etag", (x, b) -> {
            x.getResponseHeaders().set("Cache-Control", "max-age=0");
            x.getResponseHeaders().set("ETag", "\"v1\"");
            if ("\"v1\"".equals(x.getRequestHeaders().getFirst("If-None-Match")))
                Loopback.reply(x, 304, "text/plain", new byte[0]);
            else
                Loopback.reply(x, "etag " + srv.hits("/etag"));
        });
        CacheManager cm = new CacheManager();
        cm.addCache(new MemoryCache());
        HttpURLConnection.setGlobalCacheManager(cm);

        // With max-age=60 the second get is served from memory, and the server saw one request.
        assertEquals("fresh 1", Loopback.get(srv.url("/fresh")));
        assertEquals("fresh 1", Loopback.get(srv.url("/fresh")));
        assertEquals(1, srv.hits("/fresh"));

        assertEquals("stale 1", Loopback.get(srv.url("/stale")));
        // max-age=0 makes the cached copy stale, so this get revalidates with If-Modified-Since;
        // the 304 reaches the caller as 200 with the cached body, after two server hits.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) srv.url("/stale").openConnection();
        assertEquals("stale 1", Loopback.read(c.getInputStream()));
        assertEquals(200, c.getResponseCode());
        assertEquals(2, srv.hits("/stale"));

        // revalidated by its ETag alone; the headers are the cached ones, updated by the 304's
        assertEquals("etag 1", Loopback.get(srv.url("/etag")));
        c = (java.net.HttpURLConnection) srv.url("/etag").openConnection();
        assertEquals("etag 1", Loopback.read(c.getInputStream()));
        // After the 304 the status line is the cached 200, content-length 6 is the length of etag
        // 1, and the ETag that both responses sent appears once.
        assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
        assertEquals("6", c.getHeaderField("content-length"));
        int etags = 0;
        for (int i = 0; c.getHeaderFieldKey(i) != null; i++)
            etags += "etag".equals(c.getHeaderFieldKey(i)) ? 1 : 0;
        assertEquals(1, etags);
    }

    @Test
    public void fileCacheKeepsEntriesAcrossInstances() throws Exception
    {
        srv.on("/kept", (x, b) -> {
            x.getResponseHeaders().set("Cache-Control", "max-age=60");
            Loopback.reply(x, "kept " + srv.hits("/kept"));
        });
        File dir = Files.createTempDirectory("filecache").toFile();
        CacheManager cm = new CacheManager();
        // A file cache over a new temporary folder; the second instance below opens the same
        // folder.
        FileCache first = new FileCache(dir.getPath());
        cm.addCache(first);
        HttpURLConnection.setGlobalCacheManager(cm);
        assertEquals("kept 1", Loopback.get(srv.url("/kept")));

        cm = new CacheManager();
        FileCache again = new FileCache(dir.getPath());
        cm.addCache(again);
        HttpURLConnection.setGlobalCacheManager(cm);
        // The new instance finds the entry on disk, so the server is still at one hit.
        assertEquals("kept 1", Loopback.get(srv.url("/kept")));
        assertEquals(1, srv.hits("/kept"));
        // the files already there count against the limit
        assertEquals(first.getCurrentSize(), again.getCurrentSize());

        // a new entry takes a file of its own
        srv.on("/other2", (x, b) -> { x.getResponseHeaders().set("Cache-Control", "max-age=60"); Loopback.reply(x, "other"); });
        assertEquals("other", Loopback.get(srv.url("/other2")));
        // Reading the first entry straight from the cache after another was added shows the new
        // one did not overwrite it.
        assertEquals("kept 1", new String(again.get(srv.url("/kept").toString()).data));
    }

    @Test
    public void basicAuthentication() throws Exception
    {
        String good = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes());
        srv.on("/secret", (x, b) -> {
            if (good.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                Loopback.reply(x, "welcome");
            } else {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                Loopback.reply(x, 401, "text/plain", "no".getBytes());
            }
        });
        // Counts how often the manager asks; the listener fills in the Basic credentials.
        int[] asked = new int[1];
        AuthenticationManager am = new AuthenticationManager();
        am.addAuthenticationListener(ae -> {
            asked[0]++;
            ae.getAuthentication().setUserName("user");
            ae.getAuthentication().setPassword("pw");
        });
        HttpURLConnection.setGlobalAuthenticationManager(am);
        assertEquals("welcome", Loopback.get(srv.url("/secret")));
        // accepted credentials are sent again without asking
        assertEquals("welcome", Loopback.get(srv.url("/secret")));
        // One prompt for two gets.
        assertEquals(1, asked[0]);

        AuthenticationManager refusing = new AuthenticationManager();
        // Giving up hands the 401 to the caller as the response code.
        refusing.addAuthenticationListener(ae -> ae.getAuthentication().setGiveUp(true));
        HttpURLConnection.setGlobalAuthenticationManager(refusing);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) srv.url("/secret").openConnection();
        assertEquals(401, c.getResponseCode());
    }

    @Test
    public void proxies() throws Exception
    {
        Loopback proxy = new Loopback().on("/", (x, b) -> Loopback.reply(x, "proxied " + x.getRequestURI()));
        Loopback proxy2 = new Loopback().on("/", (x, b) -> Loopback.reply(x, "domain proxy " + x.getRequestURI()));
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + proxy.server.getAddress().getPort());
            ProxyManager pm;
            try {
                // The manager takes its default HTTP proxy from these properties while it is
                // built; they are cleared at once so later code doesn't pick them up.
                pm = new ProxyManager();
            } finally {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
            HttpURLConnection.setGlobalProxyManager(pm);
            String url = srv.url("/fixed").toString();
            // Through a proxy the request line carries the full address, which the proxy echoes
            // back.
            assertEquals("proxied " + url, Loopback.get(srv.url("/fixed")));

            // A proxy set for the host's domain is used instead of the default one.
            pm.setProxyForDomain("127.0.0.1", new Proxy("127.0.0.1", proxy2.server.getAddress().getPort(), "http"));
            assertEquals("domain proxy " + url, Loopback.get(srv.url("/fixed")));

            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
                pm.writeProxies(out);
            }
            // Proxies written and read back keep their port and domain, and domains are listed per
            // protocol, so the https entry added below doesn't show under http.
            ProxyManager read = new ProxyManager(HttpSession.getDefaultSession());
            read.readProxies(new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())));
            assertEquals(proxy2.server.getAddress().getPort(), read.getProxyForDomain("127.0.0.1").getPort());
            assertArrayEquals(new String[] { "127.0.0.1" }, read.getAllProxyDomainsByProtocol("http"));
            read.setProxyForDomain("example.org", new Proxy("127.0.0.1", 1, "https"));
            assertArrayEquals(new String[] { "127.0.0.1" }, read.getAllProxyDomainsByProtocol("http"));
            assertArrayEquals(new String[] { "example.org" }, read.getAllProxyDomainsByProtocol("https"));

            // the credentials of a proxy that cannot be reached are not sent to the server
            ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Proxy dead = new Proxy("127.0.0.1", closed.getLocalPort(), "http");
            // The port is free once the socket is closed, so connecting to this proxy is refused.
            closed.close();
            Authentication credentials = new Authentication("127.0.0.1", dead.getPort(), "proxy", true);
            credentials.setUserName("user");
            dead.setProxyAuthentication(credentials);
            pm.setProxyForDomain("127.0.0.1", dead);
            srv.on("/who", (x, b) -> Loopback.reply(x, String.valueOf(x.getRequestHeaders().getFirst("Proxy-Authorization"))));
            // The request reaches the server directly and carries no Proxy-Authorization, so the
            // header prints as null.
            assertEquals("null", Loopback.get(srv.url("/who")));

            // the domains of a proxy keep their first letter
            Proxy secure = new Proxy("127.0.0.1", 1, "http");
            pm.setProxyForDomain("secure.example", secure);
            assertArrayEquals(new String[] { "secure.example" }, pm.getDomainsForProxy(secure));

            // a proxied request redirected to an address without a proxy goes there directly
            Loopback redirecting = new Loopback().on("/", (x, b) -> {
                x.getResponseHeaders().set("Location", srv.url("/fixed").toString());
                Loopback.reply(x, 302, "text/plain", new byte[0]);
            });
            ProxyManager localhostOnly = new ProxyManager(HttpSession.getDefaultSession());
            localhostOnly.setProxyUse(true);
            localhostOnly.setProxyForDomain("localhost", new Proxy("127.0.0.1", redirecting.server.getAddress().getPort(), "http"));
            HttpURLConnection.setGlobalProxyManager(localhostOnly);
            assertTrue(Loopback.get(new URL("http://localhost:1/away")).startsWith("fixed body"));
            redirecting.server.stop(0);
            HttpURLConnection.setGlobalProxyManager(pm);

            pm.setNoProxy("127.0.0.1");
            assertTrue(Loopback.get(srv.url("/fixed")).startsWith("fixed body"));
        } finally {
            proxy.server.stop(0);
            proxy2.server.stop(0);
        }
    }

    @Test(timeout = 30000)
    public void errors() throws Exception
    {
        srv.on("/missing", (x, b) -> Loopback.reply(x, 404, "text/plain", "gone".getBytes()))
            .on("/missing.html", (x, b) -> Loopback.reply(x, 404, "text/html; charset=utf-8", "<p>not here</p>".getBytes()))
            .on("/forbidden", (x, b) -> Loopback.reply(x, 403, "text/plain", "no".getBytes()))
            .on("/bad", (x, b) -> Loopback.reply(x, 400, "text/plain", "bad".getBytes()));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) srv.url("/missing").openConnection();
        try {
            // A 404 with a plain-text body throws URLNotFoundException, while the body stays
            // readable from the error stream.
            c.getInputStream();
            fail();
        } catch (URLNotFoundException e) {
        }
        assertEquals("gone", Loopback.read(c.getErrorStream()));
        // a 400 is asked again, then delivered
        assertEquals("bad", Loopback.get(srv.url("/bad")));
        // Six requests reached the server for that one get.
        assertEquals(6, srv.hits("/bad"));

        c = (java.net.HttpURLConnection) srv.url("/missing.html").openConnection();
        // A 404 with an HTML body is handed out as the page, with the code still 404.
        assertEquals("<p>not here</p>", Loopback.read(c.getInputStream()));
        assertEquals(404, c.getResponseCode());
        try {
            // A 403 raises ForbiddenException.
            Loopback.get(srv.url("/forbidden"));
            fail();
        } catch (ForbiddenException e) {
        }

        // an address of several urls falls back to the next one on an error
        srv.on("/broken", (x, b) -> Loopback.reply(x, 500, "text/plain", "broken".getBytes()));
        // The address is /broken/ with srv's /fixed address appended; the 500 from the first makes
        // the client try the second.
        assertTrue(Loopback.get(new URL(srv.url("/broken/").toString() + srv.url("/fixed"))).startsWith("fixed body"));

        // a connection reset in the middle of a chunked body is an error, not the end of the page
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                s.getInputStream().read(new byte[4096]);
                // Declares a 9-byte chunk but sends only 5 bytes of it.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nunfin".getBytes());
                Thread.sleep(500);
                // Linger with a time of 0 makes the close at the end of the try reset the
                // connection instead of ending it normally.
                s.setSoLinger(true, 0);
            } catch (Exception e) {
            }
        }).start();
        try {
            Loopback.get(new URL("http://127.0.0.1:" + ss.getLocalPort() + "/reset"));
            fail();
        } catch (IOException e) {
        }

        // a connection that fails with an unexpected error ends the request with it
        HttpURLConnection failing = new HttpURLConnection(srv.url("/fixed"), HttpSession.getDefaultSession());
        // An unchecked exception from the connection manager reaches getInputStream's caller with
        // its own type.
        failing.setInstanceConnectionManager(new ConnectionManager() {
            public Connection getConnection(HttpURLConnection c, URL u, InetAddress ip, int port)
            {
                throw new IllegalStateException("refused");
            }
        });
        try {
            failing.getInputStream();
            fail();
        } catch (IllegalStateException e) {
        }
    }
}
