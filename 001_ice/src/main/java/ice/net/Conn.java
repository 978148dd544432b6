package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Represents a single connection to a server. Contains an input buffer and 
 * implements an InputStream for those requesting content from the server.
 */
class Conn {

    private Socket socket; // The socket used for communication.
    private InputStream in; // The input stream of the socket.
    private OutputStream out; // The output stream of the socket.
    private boolean opened; // true when connection is open, otherwise false.

    private byte[] buf = new byte[65536]; // Read-ahead buffer.
    private int pos = 0; // Position in the buffer for reading headers.
    private int numRead = 0; // Number of bytes in the buffer.
    private int startTokenPos = 0; // Start of next header token.

    private int mode = 0; // Current parsing mode (0 = status line, 1 = headers, 2 = body).
    private boolean skipCRLFs = false; // Whether to skip CRs and LFs.
    private boolean lineEnded = false; // Whether the header line being read has had its LF.

    private HttpURLConnection curCon;
    private MyInputStream curStream;
    private int curBodyLength = 0; // Length of the body of the current HTTP message.
    private int curBodyPos = 0; // Position in body.
    private byte[] curBody;

    private boolean chunked;
    private int chunkSize;

    private HttpURLConnection cachedConnection1;
    private HttpURLConnection cachedConnection2;
    private HttpURLConnection cachedConnection3;
    private HttpURLConnection cachedConnection4;
    private HttpURLConnection cachedConnection5;
    private HttpURLConnection cachedConnection6;
    private HttpURLConnection cachedConnection7;
    private HttpURLConnection cachedConnection8;

    /**
     * Constructs a new Conn from a socket. Installs inputstream and
     * outputstream.
     */
    Conn(Socket s) throws IOException
    {
        socket = s;
        in = socket.getInputStream();
        out = socket.getOutputStream();
        opened = true;
    }

    /**
     * Disconnects from the server.
     */
    synchronized void disconnect(HttpURLConnection con) throws IOException
    {
        socket.close();
        opened = false;
    }

    /**
     * Returns an InputStream for reading data from the connection. 
     */
    synchronized InputStream getInputStream(
            HttpURLConnection con)
            throws IOException
    {
        if (curStream != null && curCon == con)
            return curStream; // No need to do anything if reading is in progress
        if (curStream != null)
        {
            // a new request: its response is read from the start
            curStream = null;
            mode = 0;
            pos = numRead = startTokenPos = 0;
        }
        curCon = con;
        con.writeHTTPRequest(out); // Otherwise we send the HTTP request

        // Read status line and headers.
        while (mode != 2)
        {
            if (pos == buf.length)
            {
                System.arraycopy(buf, startTokenPos, buf, 0, pos - startTokenPos);
                pos = buf.length - startTokenPos;
                startTokenPos = 0;
                numRead = pos;
            }
            int n = 0;
            try
            {
                if (opened)
                {

                    n = in.read(buf, numRead, buf.length - numRead);
                }
            }
            catch (IOException ex)
            {
                // reset by peer
                n = -1;
            }
            if (n <= 0)
            {
                // No new data available.
                return null;
            }
            numRead += n;
            while (pos < numRead && mode != 2)
            {
                if (skipCRLFs)
                {
                    // Skip any leading CR LF characters.
                    if (buf[pos] == '\r')
                        pos++;
                    if (pos < numRead && buf[pos] == '\n')
                        pos++;
                    if (pos < numRead)
                        skipCRLFs = false;
                }
                else if (mode == 0)
                {
                    // Parse status line.
                    parseStatusLine();
                }
                else if (mode == 1)
                {
                    // Parse headers.
                    parseHeaderLine();
                }
            }
        }

        curStream = new MyInputStream(in, buf, pos, numRead - pos);
        return curStream;
    }

    /**
     * Parses the status line.
     */
    private void parseStatusLine()
    {
        while (pos < numRead && buf[pos] != '\n' && buf[pos] != '\r')
            pos++;
        if (pos < numRead)
        {
            try
            {
                curCon.parseStatusLine(
                        new String(buf, startTokenPos, pos - startTokenPos));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            startTokenPos = pos;
            skipCRLFs = true;
            mode = 1;
        }
    }

    /**
     * Parses the headers.
     */
    private void parseHeaderLine()
    {
        while (pos < numRead)
        {
            byte c = buf[pos];
            if (lineEnded)
            {
                if (c != ' ' && c != '\t')
                {
                    if (c == '\r')
                    {
                        // CR LF after the last header line: end of headers. A CR that ends the
                        // read waits for its LF.
                        if (pos + 1 == numRead)
                        {
                            pos++;
                            break;
                        }
                        pos += 2;
                        mode = 2;
                        break;
                    }
                    else if (c == '\n')
                    {
                        // Bare LF after the last header line: end of headers
                        pos++;
                        mode = 2;
                        break;
                    }
                    else
                    {
                        // This is the start of the next header line
                        pos--;
                        break;
                    }
                }
                else
                {
                    // This is a folded part of the header
                    lineEnded = false;
                }
            }
            if (c == '\n')
            {
                lineEnded = true;
            }
            pos++;
        }
        // A line that the buffer ends in is parsed once the next read completes it.
        if (pos < numRead || mode == 2)
        {
            lineEnded = false;
            curCon.parseHeaderLine(new String(buf, startTokenPos, pos - startTokenPos));
            startTokenPos = pos;
            if (mode == 2)
            {
                skipCRLFs = false;
            }
            else
            {
                skipCRLFs = true;
            }
        }
    }
}
