package ice.net;

import java.io.Serializable;
import java.util.Date;

import ice.util.ParseDate;

/**
 * A response kept by a cache: its URL, headers (index 0 is the "statusline" pseudo header, as in
 * HttpURLConnection) and body, with the times that decide its freshness.
 */
public class CachedObject implements Serializable
{
    String url;
    long lastModified;
    long lastAccessed;
    long recieved;
    long expires;
    /** seconds, from Cache-Control max-age; -1 when not given */
    long maxAge = -1;
    String[] headerKeys;
    String[] headers;
    byte[] data;
    transient HttpSession session;

    /**
     * Takes the times from the Last-Modified and Expires headers and Cache-Control's max-age.
     */
    CachedObject(String url, String[] headerKeys, String[] headers, byte[] data, HttpSession session)
    {
        this.url = url;
        this.headerKeys = headerKeys;
        this.headers = headers;
        this.data = data;
        this.session = session;
        recieved = lastAccessed = System.currentTimeMillis();
        Date d = ParseDate.parseDate(findHeader("Last-Modified"));
        if (d != null)
            lastModified = d.getTime();
        d = ParseDate.parseDate(findHeader("Expires"));
        if (d != null)
            expires = d.getTime();
        String cc = findHeader("Cache-Control");
        int i = (cc == null) ? -1 : cc.toLowerCase().indexOf("max-age=");
        if (i != -1) {
            int end = i + 8;
            while (end < cc.length() && Character.isDigit(cc.charAt(end)))
                end++;
            try {
                maxAge = Long.parseLong(cc.substring(i + 8, end));
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * The value of the first header named key, in any case, or null.
     */
    String findHeader(String key)
    {
        for (int i = 0; i < headerKeys.length; i++) {
            if (headerKeys[i].equalsIgnoreCase(key))
                return headers[i];
        }
        return null;
    }

    /**
     * The time until which a response is fresh: max-age counts first, then Expires, then a tenth
     * of the time between Last-Modified and its receipt. 0 when there is nothing to go on.
     */
    static long freshUntil(long expires, long recieved, long lastModified, long maxAge)
    {
        if (maxAge >= 0)
            return recieved + maxAge * 1000;
        if (expires > 0)
            return expires;
        if (lastModified > 0 && lastModified < recieved)
            return recieved + (recieved - lastModified) / 10;
        return 0;
    }

    /**
     * A fresh copy is served without asking the server; a stale one is revalidated. Nothing is
     * fresh when the session always revalidates or the response said no-cache.
     */
    boolean isFresh()
    {
        if (session != null && session.alwaysRevalidate)
            return false;
        String cc = findHeader("Cache-Control");
        if (cc != null && cc.toLowerCase().indexOf("no-cache") != -1)
            return false;
        return System.currentTimeMillis() < freshUntil(expires, recieved, lastModified, maxAge);
    }

    void setRecieved(long time)
    {
        recieved = time;
    }

    void setLastModified(long time)
    {
        lastModified = time;
    }
}
