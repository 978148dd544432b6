package ice.storm;

import ice.util.net.CookieSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * One load of a location: the connection, what is sent with it (post data, referer) and what
 * came back. make() connects; a failure is kept and given by getException.
 */
public class ContentLoader
{
    private String location;
    private URL url;
    private String contentType;
    private Object postData;
    private String postType;
    private String referer;
    private Hashtable params = new Hashtable();
    private boolean fromHistory;
    private URLConnection connection;
    private InputStream in;
    private IOException exception;
    private boolean replied;

    /**
     * @param contentType the type to show the content as, or null to take the server's
     */
    public ContentLoader(String location, String contentType)
    {
        this.location = location;
        this.contentType = contentType;
        try {
            url = new URL(location);
        } catch (MalformedURLException e) {
            exception = e;
        }
    }

    public String getLocation()
    {
        return location;
    }

    public URL getURL()
    {
        return url;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setReferer(String referer)
    {
        this.referer = referer;
    }

    /**
     * Only the referer is known here; the connection's own properties are not asked, since they
     * cannot be read once it is connected.
     */
    public String getRequestProperty(String key)
    {
        return "referer".equalsIgnoreCase(key) ? referer : null;
    }

    /**
     * @param data a String or byte[] sent as the body of a POST
     */
    public void setPostData(Object data)
    {
        postData = data;
    }

    /**
     * @param type the Content-Type of the body (application/x-www-form-urlencoded without one)
     */
    public void setPostData(Object data, String type)
    {
        postData = data;
        postType = type;
    }

    public Object getPostData()
    {
        return postData;
    }

    public Hashtable getParams()
    {
        return params;
    }

    public boolean isFromHistory()
    {
        return fromHistory;
    }

    public void setFromHistory(boolean fromHistory)
    {
        this.fromHistory = fromHistory;
    }

    public boolean hasReply()
    {
        return replied;
    }

    public IOException getException()
    {
        return exception;
    }

    public void setException(IOException e)
    {
        exception = e;
    }

    /**
     * Connects, sends the post data and reads the reply's headers. After a redirect the location
     * is the one finally loaded. A type the server does not give is guessed from the name.
     */
    public void make()
    {
        if (replied || exception != null)
            return;
        try {
            connection = url.openConnection();
            if (referer != null && url.getProtocol().startsWith("http"))
                connection.setRequestProperty("Referer", referer);
            if (postData != null) {
                byte[] body = (postData instanceof byte[]) ? (byte[]) postData
                    : postData.toString().getBytes("ISO-8859-1");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", (postType != null) ? postType : "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.flush();
            }
            in = connection.getInputStream();
            url = connection.getURL();
            location = url.toExternalForm();
            if (contentType == null)
                contentType = connection.getContentType();
            if (contentType == null || contentType.equals("content/unknown"))
                contentType = URLConnection.guessContentTypeFromName(url.getFile());
            if (contentType == null)
                contentType = "application/octet-stream";
            replied = true;
        } catch (IOException e) {
            exception = e;
        }
    }

    public InputStream getInputStream() throws IOException
    {
        make();
        if (exception != null)
            throw exception;
        return in;
    }

    public URLConnection getURLConnection()
    {
        make();
        return connection;
    }

    /**
     * The cookies of the document, when the connection keeps them.
     */
    public CookieSet getCookieSet()
    {
        return (connection instanceof CookieSet) ? (CookieSet) connection : null;
    }

    public String getHeaderFieldKey(int i)
    {
        return (connection == null) ? null : connection.getHeaderFieldKey(i);
    }

    public String getHeaderField(int i)
    {
        return (connection == null) ? null : connection.getHeaderField(i);
    }

    public String toString()
    {
        return "ContentLoader[" + location + "]";
    }
}
