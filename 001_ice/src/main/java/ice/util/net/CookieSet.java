package ice.util.net;

/**
 * The cookies that a document reads and writes (document.cookie).
 */
public interface CookieSet
{
    /**
     * Adds a cookie given as a Set-Cookie value for the document at url.
     */
    void addCookie(String url, String setCookieValue);

    /**
     * The Cookie header value to send to url, or null.
     */
    String getCookieStr(String url);
}
