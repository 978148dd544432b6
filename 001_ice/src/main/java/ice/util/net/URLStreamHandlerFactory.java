package ice.util.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Routes http: URLs to the engine's ice.net.HttpURLConnection; every other protocol is left to
 * the JDK. Install with URL.setURLStreamHandlerFactory.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory
{
    static class HttpHandler extends URLStreamHandler
    {
        protected URLConnection openConnection(URL u) throws IOException
        {
            return new ice.net.HttpURLConnection(u);
        }

        protected int getDefaultPort()
        {
            return 80;
        }
    }

    public URLStreamHandlerFactory()
    {
    }

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        return "http".equals(protocol) ? new HttpHandler() : null;
    }
}
