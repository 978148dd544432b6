package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * One connection to a server, as the ConnectionManager hands it out: it sends the request of an
 * HttpURLConnection, reads the response headers into it and delivers the body.
 */
public interface Connection
{
    /**
     * Sends con's request and returns the stream of the response body, or null when the server
     * sent nothing.
     */
    InputStream getInputStream(HttpURLConnection con) throws IOException;

    /**
     * Reads body bytes, as InputStream.read does.
     */
    int read(byte[] b, int off, int len) throws IOException;

    /**
     * Ends the use of the current response.
     */
    void close() throws IOException;

    void disconnect() throws IOException;

    /**
     * true while the connection has no socket yet.
     */
    boolean awaitingSocketCreation();

    void setSocket(Socket s) throws IOException;
}
