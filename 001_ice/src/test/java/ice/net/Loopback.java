/*
 * Runs an HTTP server on the loopback address with per-path handlers, counts the requests under
 * each registered path, and builds URLs to it that open through the engine's own http handler. A
 * handler gets the request body already read, and the wrapper closes the exchange after the
 * handler returns, so handlers only write a reply.
 */
package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP server on 127.0.0.1 with a handler per path, counting the requests per
 * path; and the engine's handler installed for http: URLs.
 */
class Loopback
{
    static {
        // The JVM accepts a URL stream handler factory only once and throws an Error on a second
        // call, so it is set in a static initializer, which runs once per class initialisation.
        URL.setURLStreamHandlerFactory(new ice.util.net.URLStreamHandlerFactory());
    }

    final HttpServer server;
    /**
     * Server threads update these counters while the test thread reads them, hence a concurrent
     * map.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    interface Handler
    {
        void handle(HttpExchange x, byte[] body) throws IOException;
    }

    Loopback() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    Loopback on(String path, Handler h)
    {
        // HttpServer matches contexts by path prefix, so a deeper request with no context of its
        // own counts under the registered path; registering one path twice throws
        // IllegalArgumentException.
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange x) throws IOException
            {
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                h.handle(x, x.getRequestBody().readAllBytes());
                x.close();
            }
        });
        return this;
    }

    int hits(String path)
    {
        AtomicInteger n = hits.get(path);
        // A path never requested has no counter and reports 0.
        return n == null ? 0 : n.get();
    }

    URL url(String path) throws IOException
    {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException
    {
        x.getResponseHeaders().set("Content-Type", type);
        // A length of -1 sends no body, while 0 would mean a chunked body, so an empty reply uses
        // -1 and any other a fixed length.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    static void reply(HttpExchange x, String text) throws IOException
    {
        reply(x, 200, "text/plain", text.getBytes());
    }

    static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1000];
        int n;
        while ((n = in.read(b, 0, b.length)) != -1)
            out.write(b, 0, n);
        in.close();
        // ISO-8859-1 maps each byte to one char, so the bytes come through unchanged.
        return out.toString("ISO-8859-1");
    }

    static String get(URL url) throws IOException
    {
        return read(url.openConnection().getInputStream());
    }
}
