package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response: first the bytes the connection had already read with the headers, then
 * what the connection reads. A complete body of a cacheable response is handed to the cache
 * manager at its end.
 */
public class CachedInputStream extends InputStream
{
    private final java.net.HttpURLConnection u;
    private final CacheManager mgr;
    private final Connection conn;
    private final byte[] buf;
    private int pos;
    /** the connection has delivered its last byte */
    private boolean done;
    /** a copy of the body for the cache, null when it is not kept */
    private ByteArrayOutputStream copy;

    /**
     * @param buf bytes already read, may be null when len is 0; they are copied, since the
     * connection reuses its buffer
     */
    public CachedInputStream(java.net.HttpURLConnection u, CacheManager mgr, Connection conn,
        byte[] buf, int off, int len)
    {
        this.u = u;
        this.mgr = mgr;
        this.conn = conn;
        this.buf = new byte[Math.max(len, 0)];
        if (len > 0)
            System.arraycopy(buf, off, this.buf, 0, len);
        if (mgr != null)
            copy = new ByteArrayOutputStream();
    }

    /**
     * Once the buffered bytes are read the stream ends, without asking the connection.
     */
    void markDone()
    {
        done = true;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0)
            ;
        return (n < 0) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        int n;
        if (pos < buf.length) {
            n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
        } else {
            n = (done || conn == null) ? -1 : conn.read(b, off, len);
            if (n < 0) {
                finish();
                return -1;
            }
        }
        if (copy != null)
            copy.write(b, off, n);
        return n;
    }

    public int available()
    {
        return buf.length - pos;
    }

    public void close() throws IOException
    {
        copy = null;
        if (conn != null)
            conn.close();
    }

    /**
     * Only a 200 response to a GET that did not forbid storing goes to the cache.
     */
    private void finish()
    {
        ByteArrayOutputStream body = copy;
        copy = null;
        if (body == null)
            return;
        String status = u.getHeaderField(0);
        String cc = u.getHeaderField("cache-control");
        if (status == null || status.indexOf(" 200") == -1)
            return;
        if (u instanceof CacheCallback && ((CacheCallback) u).wasPosted())
            return;
        if (cc != null) {
            cc = cc.toLowerCase();
            if (cc.indexOf("no-store") != -1 || cc.indexOf("private") != -1)
                return;
        }
        int n = 0;
        while (u.getHeaderFieldKey(n) != null)
            n++;
        String[] keys = new String[n];
        String[] values = new String[n];
        for (int i = 0; i < n; i++) {
            keys[i] = u.getHeaderFieldKey(i);
            values[i] = u.getHeaderField(i);
        }
        mgr.submit(new CachedObject(u.getURL().toExternalForm(), keys, values, body.toByteArray(),
            mgr.getSession()));
    }
}
