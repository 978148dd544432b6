/*
 * Checks, without a network, the HTTP support classes: ParseDate on header and cookie date
 * formats, HashArray as an ordered table with a key comparator, cloning and sealing, CookieManager
 * matching by domain, path and expiry, CachedObject freshness and CacheManager.isExpired, and
 * HttpSession settings. Each test builds its own objects; the last one sets a system property and
 * clears it in a finally block.
 */
package ice.net;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.Date;

import ice.util.ParseDate;
import ice.util.alg.HashArray;
import ice.util.alg.IgnoreAsciiCaseComparator;

import org.junit.Test;

/**
 * The rules under HTTP: dates, the header table, cookie matching and cache freshness.
 */
public class NetRulesTest
{
    @Test
    public void parseDateReadsTheHttpAndCookieFormats()
    {
        // The four strings name one instant in different formats, so each must parse to t; text
        // that is no date, and null, give null.
        long t = 784111777000L;
        assertEquals(t, ParseDate.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sun, 06-Nov-1994 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sun Nov  6 08:49:37 1994").getTime());
        assertNull(ParseDate.parseDate("yesterday"));
        assertNull(ParseDate.parseDate(null));
    }

    @Test
    public void hashArrayKeepsOrderAndMatchesKeysByItsComparator()
    {
        HashArray h = new HashArray();
        // Set before the first put, so every key below matches ignoring ASCII case.
        h.setComparator(IgnoreAsciiCaseComparator.instance);
        h.put("Accept", "*/*");
        h.put("User-Agent", "a");
        h.put("Host", "h");
        // A put whose key differs only in case returns the old value; the key array below shows
        // the entry keeps its second place but takes the new spelling.
        assertEquals("a", h.put("user-agent", "b"));
        Object[] keys = new Object[3];
        h.getObjectKeys(keys, 0);
        assertArrayEquals(new Object[] { "Accept", "user-agent", "Host" }, keys);
        assertArrayEquals(new Object[] { "*/*", "b", "h" }, h.getValues());

        // The clone is independent: replacing and removing in copy leaves h with its three
        // entries.
        HashArray copy = (HashArray) h.clone();
        copy.put("ACCEPT", "text/html");
        copy.remove("HOST");
        assertEquals("*/*", h.get("accept"));
        assertEquals(3, h.size());
        assertEquals("text/html", copy.get("Accept"));
        assertEquals(2, copy.size());

        HashArray ints = new HashArray();
        ints.put(7, "seven");
        ints.put(3, "three");
        // Lookup is by key, so a value used as a key finds nothing.
        assertNull(ints.get("seven"));
        HashArray.Iterator it = ints.newIterator();
        StringBuffer walked = new StringBuffer();
        // The walk follows insertion order, 7 before 3, and index() gives each int key.
        for (it.start(); !it.done(); it.next())
            walked.append(it.entry().index()).append(it.entry().value);
        assertEquals("7seven3three", walked.toString());
        ints.sealObject();
        try {
            ints.put(1, "one");
            fail();
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void cookiesMatchDomainAndPathAndExpire() throws Exception
    {
        CookieManager cm = new CookieManager();
        URL site = new URL("http://www.example.com/shop/cart");
        cm.addCookie(Cookie.parseFromString(site, "a=1; domain=.example.com; path=/"));
        cm.addCookie(Cookie.parseFromString(site, "b=2; path=/shop"));
        // Its expiry lies in the past, so c appears in none of the strings below.
        cm.addCookie(Cookie.parseFromString(site, "c=3; expires=Sun, 06-Nov-1994 08:49:37 GMT"));

        // a matches by domain and b by path; the other host gets only a, as b has no domain
        // attribute, and /shopping is not under /shop because the path must end at a segment
        // boundary.
        assertEquals("a=1; b=2", cm.getCookieStr(new URL("http://www.example.com/shop/item")));
        assertEquals("a=1", cm.getCookieStr(new URL("http://img.example.com/shop/")));
        assertEquals("a=1", cm.getCookieStr(new URL("http://www.example.com/shopping")));
        assertEquals("", cm.getCookieStr(new URL("http://example.org/shop/")));

        // a cookie replaces only the one of the same name, domain and path
        cm.addCookie(Cookie.parseFromString(site, "d=1; path=/app/x"));
        cm.addCookie(Cookie.parseFromString(site, "d=2; path=/app"));
        cm.addCookie(Cookie.parseFromString(site, "a=3; path=/"));
        // a=3 has no domain attribute, so its domain differs from a=1's and both are kept; d=1 and
        // d=2 differ in path; all four match and come in the order they were added.
        assertEquals("a=1; d=1; d=2; a=3", cm.getCookieStr(new URL("http://www.example.com/app/x/y")));
        // the default path is the directory of the URL's path, without its query
        cm.addCookie(Cookie.parseFromString(new URL("http://www.example.com/set?q=v/w"), "q=1"));
        assertEquals("a=1; a=3; q=1", cm.getCookieStr(new URL("http://www.example.com/set")));
        // a top-level domain, with its dot or without, matches no host under it
        cm.addCookie(Cookie.parseFromString(site, "t=1; domain=.com"));
        cm.addCookie(Cookie.parseFromString(site, "u=1; domain=com"));
        assertEquals("", cm.getCookieStr(new URL("http://other.com/shop/")));
    }

    static CachedObject response(String... headers)
    {
        // Arguments alternate name and value; halving the count pairs them and drops an odd last
        // one.
        String[] keys = new String[headers.length / 2];
        String[] values = new String[headers.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = headers[2 * i];
            values[i] = headers[2 * i + 1];
        }
        // An empty body and a new session, so only the headers decide freshness.
        return new CachedObject("http://h/", keys, values, new byte[0], new HttpSession());
    }

    @Test
    public void cacheFreshnessAndExpiry()
    {
        String past = "Sun, 06 Nov 1994 08:49:37 GMT";
        String future = "Sat, 06 Nov 2094 08:49:37 GMT";
        assertTrue(response("Cache-Control", "max-age=60").isFresh());
        assertFalse(response("Cache-Control", "max-age=0").isFresh());
        // max-age counts before Expires
        assertFalse(response("Cache-Control", "max-age=0", "Expires", future).isFresh());
        assertTrue(response("Expires", future).isFresh());
        assertFalse(response("Expires", past).isFresh());
        // a tenth of its age since Last-Modified
        assertTrue(response("Last-Modified", past).isFresh());
        // no-cache turns off the Last-Modified estimate; with no headers the object is not fresh.
        assertFalse(response("Last-Modified", past, "Cache-Control", "no-cache").isFresh());
        assertFalse(response().isFresh());

        CachedObject revalidating = response("Cache-Control", "max-age=60");
        // The session's alwaysRevalidate outweighs even max-age=60.
        revalidating.session.alwaysRevalidate = true;
        assertFalse(revalidating.isFresh());

        CacheManager cm = new CacheManager();
        long now = System.currentTimeMillis();
        assertTrue(cm.isExpired(0, now - 2000, 0, 1, false));
        // The first case expires; each later one changes it, by a non-zero third argument, a true
        // last one, or the second at now with 60 or -1 as the fourth, and is not expired.
        assertFalse(cm.isExpired(0, now - 2000, now - 100000, 1, false));
        assertFalse(cm.isExpired(0, now - 2000, 0, 1, true));
        assertFalse(cm.isExpired(0, now, 0, 60, false));
        assertFalse(cm.isExpired(0, now, 0, -1, false));
    }

    @Test
    public void keepAliveTimeoutIsNotTheConnectionLimit()
    {
        // The default session is obtained before the property is set; a session made afterwards
        // must take maxInstances from ice.net.limit while TIMEOUTVALUE stays 15.
        HttpSession.getDefaultSession();
        System.setProperty("ice.net.limit", "4");
        try {
            HttpSession s = new HttpSession();
            assertEquals(15, s.TIMEOUTVALUE);
            assertEquals(4, s.maxInstances);
        } finally {
            // Cleared even when an assertion fails, so later tests see no limit.
            System.clearProperty("ice.net.limit");
        }
    }
}
