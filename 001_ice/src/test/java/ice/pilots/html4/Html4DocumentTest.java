/*
 * Runs the HTML pilot end to end through StormBase, on pages served by a loopback HttpServer and
 * on a local file. serve starts that server once per class and answers every path from the shared
 * pages and types maps. load renders a URL into a fresh StormBase, waits for the contentLoading
 * property to report end or error, and returns the main viewport's pilot. The tests then read the
 * parsed DOM through tags, which prints element nesting, and through checkPage. Each answered
 * request is logged in requests and sent, which the other test classes of this package also read,
 * so serve must run before any of them loads a page.
 */
package ice.pilots.html4;

import static ice.storm.StormTest.waitFor;
import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Panel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The HTML pilot as StormBase runs it, on pages from a loopback server and from files.
 */
public class Html4DocumentTest
{
    static HttpServer server;
    static String site;
    /**
     * Response bodies keyed by request path. A path that is missing here is answered with
     * "<p>other", and a path missing from types gets a plain text/html content type.
     */
    static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    static final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Request paths in arrival order. These are Vectors and concurrent maps because the server's
     * handler threads write to them while the test threads read.
     */
    static final Vector<String> requests = new Vector<>();
    /** each request as "method uri content-type body" */
    static final Vector<String> sent = new Vector<>();

    /**
     * The %s stands for the server origin, so after String.format the base points at the server's
     * /sub/. Every other character is ASCII, with é and © written as entities, so the page's bytes
     * are the same whether it is encoded as ISO-8859-1 or UTF-8.
     */
    static final String PAGE = "<html><head><title>T &amp; t</title>\n"
        + "<base href=\"%s/sub/\" target=main>\n"
        + "<style>p { color: red }</style>\n"
        + "<script type=\"text/javascript\">if (a < b && c > d) x();</script>\n"
        + "</head>\n<body bgcolor=white>\n"
        + "<!-- a comment <p>not</p> -->\n"
        + "<p class=\"a\" id='first'>one &lt;two&gt; &#65;&#x42; &eacute; &copy\n"
        + "<p>second\n"
        + "<ul><li>a<li>b</ul>\n"
        + "<table><tr><td>1<td>2</table>\n"
        + "<pre>\n  kept  spaces\nline</pre>\n"
        + "</body></html>";

    @BeforeClass
    public static void serve() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back into site once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            requests.add(path);
            // The body is read as ISO-8859-1 so that each byte becomes one char. A request with no
            // body logs an empty tail, and one with no Content-Type header logs null, which the
            // GET checks in the input tests rely on.
            sent.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type")
                + " " + new String(x.getRequestBody().readAllBytes(), "ISO-8859-1"));
            // The length sent in the headers is taken from the same byte array that is written, so
            // the response is never chunked.
            byte[] body = pages.getOrDefault(path, "<p>other".getBytes());
            x.getResponseHeaders().set("Content-Type", types.getOrDefault(path, "text/html"));
            x.getResponseHeaders().add("Set-Cookie", "visit=1; path=/");
            x.getResponseHeaders().add("X-Test", "yes");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        ice.net.HttpURLConnection.setGlobalCookieManager(new ice.net.CookieManager());
        // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on any
        // later call, which happens when several test classes run serve in one JVM.
        try {
            java.net.URL.setURLStreamHandlerFactory(new ice.util.net.URLStreamHandlerFactory());
        } catch (Error e) {
            // set already in this JVM
        }
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    /** Loads url into a new StormBase and returns its pilot once the load has ended. */
    static ThePilot load(String url) throws Exception
    {
        StormBase storm = new StormBase();
        storm.setContainer(new Panel(), "main");
        // Collects each contentLoading value, so an end or error that fires before waitFor starts
        // polling is still seen.
        Vector<String> ends = new Vector<>();
        storm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev)
            {
                if ("contentLoading".equals(ev.getPropertyName()))
                    ends.add(String.valueOf(ev.getNewValue()));
            }
        }, null);
        storm.renderContent(url, null, "main");
        waitFor(() -> ends.contains("end") || ends.contains("error"));
        // A load that ended in error fails here, before the cast below can fail in a less clear
        // way.
        assertFalse(ends.contains("error"));
        return (ThePilot) storm.findViewportByName("main").getPilot();
    }

    /**
     * Lists the element children of n by tag name, putting each element's own element children in
     * parentheses, and skips text and other nodes. For example, <ul><li>a<li>b</ul> gives "ul(li
     * li)", and an element with no element children shows as its bare name.
     */
    static String tags(DNode n)
    {
        StringBuffer sb = new StringBuffer();
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DElement) {
                sb.append(((DElement) c).getTagName());
                String inner = tags(c);
                if (inner.length() > 0)
                    sb.append('(').append(inner).append(')');
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }

    static void checkPage(ThePilot pilot)
    {
        DDocument doc = pilot.getDDocument();
        // The markup inside the comment adds no p, the unclosed li and td close themselves, and
        // the table gains a tbody that the markup never wrote.
        assertEquals("html(head(title base style script) body(p p ul(li li) table(tbody(tr(td td))) pre))", tags(doc));
        assertEquals("T & t", doc.getHead().first.getInnerText());
        NodeList ps = doc.getElementsByTagName("p");
        Element first = (Element) ps.item(0);
        // Named, decimal and hex references are all decoded, including &copy even though it has no
        // semicolon, and the text runs on up to the newline before the next p.
        assertEquals("one <two> AB \u00e9 \u00a9\n", first.getTextContent());
        assertEquals("a", first.getAttribute("class"));
        assertEquals("first", first.getAttribute("id"));
        assertEquals("white", doc.getDBody().getAttribute("bgcolor"));
        // Script text keeps its < and && exactly as written, while the same characters inside a p
        // would be parsed as markup.
        assertEquals("if (a < b && c > d) x();", doc.getElementsByTagName("script").item(0).getTextContent());
        assertEquals("p { color: red }", doc.getElementsByTagName("style").item(0).getTextContent());
        // The newline that comes right after <pre> is dropped, while the inner spaces and the
        // later newline are kept.
        assertEquals("  kept  spaces\nline", doc.getElementsByTagName("pre").item(0).getTextContent());
        assertEquals("main", doc.getBaseTarget());
    }

    @Test
    public void parseBuildsTheDocumentFromTheServerAndFiles() throws Exception
    {
        pages.put("/page.html", String.format(PAGE, site).getBytes("ISO-8859-1"));
        types.put("/page.html", "text/html; charset=ISO-8859-1");
        ThePilot pilot = load(site + "/page.html");
        checkPage(pilot);
        // The base URL comes from the base element's href, not from the address that was loaded.
        assertEquals(site + "/sub/", pilot.getPilotViewport().getBaseUrl());
        // The page info is looked up under the lower-case header name, although the server sent
        // X-Test.
        assertEquals("yes", pilot.getPageInfo("x-test"));
        // The cookie comes from the Set-Cookie header that the handler adds to every response.
        assertEquals("visit=1", pilot.getDDocument().cookieSet.getCookieStr(site + "/page.html"));

        File f = File.createTempFile("page", ".html");
        Files.write(f.toPath(), String.format(PAGE, site).getBytes("UTF-8"));
        // The same page loaded as a file URL, with no HTTP headers, must parse to the same tree.
        checkPage(load(f.toURI().toString()));
    }

    @Test
    public void encodingFromTheHeaderOrAMetaCharset() throws Exception
    {
        pages.put("/utf8.html", "<p>\u00e9t\u00e9".getBytes("UTF-8"));
        types.put("/utf8.html", "text/html; charset=UTF-8");
        assertEquals("\u00e9t\u00e9", load(site + "/utf8.html").getDDocument().getDBody().getInnerText());

        // The euro sign is encoded in windows-1252 bytes, and removing the path from types makes
        // the server send text/html with no charset, so only the meta tag can decide the decoding.
        String enc = "<meta charset=\"windows-1252\"><p>\u20ac 5";
        pages.put("/meta.html", enc.getBytes("windows-1252"));
        types.remove("/meta.html");
        ThePilot pilot = load(site + "/meta.html");
        assertEquals("\u20ac 5", pilot.getDDocument().getDBody().getInnerText());
        // The meta element, written before any body content, ends up in an implied head.
        assertEquals("html(head(meta) body(p))", tags(pilot.getDDocument()));
    }

    @Test
    public void metaRefreshLoadsTheNextPage() throws Exception
    {
        // The content asks for a refresh after two seconds. The 1500 ms lower bound below shows
        // that the delay was kept, while allowing for timer slack.
        pages.put("/refresh.html", "<meta http-equiv=refresh content=\"2; url='next.html'\"><p>wait".getBytes());
        ThePilot pilot = load(site + "/refresh.html");
        long loaded = System.currentTimeMillis();
        waitFor(() -> (site + "/next.html").equals(pilot.getPilotViewport().getLocation()));
        assertTrue(System.currentTimeMillis() - loaded > 1500);

        // a delay alone reloads the page itself
        pages.put("/again.html", "<meta http-equiv=refresh content=1><p>again".getBytes());
        int before = requests.size();
        load(site + "/again.html");
        // Only requests made after before are counted. Two of them for /again.html mean the page
        // reloaded itself at least once.
        waitFor(() -> java.util.Collections.frequency(requests.subList(before, requests.size()), "/again.html") >= 2);
    }

    @Test
    public void theDomApi() throws Exception
    {
        pages.put("/dom.html", "<body><div id=d><p id=p1>one</p><p>two</p></div>".getBytes());
        ThePilot pilot = load(site + "/dom.html");
        org.w3c.dom.Document doc = pilot.getDocument();
        Element d = doc.getElementById("d");
        assertEquals(2, d.getElementsByTagName("p").getLength());
        // Once three is taken off the count of all elements, what remains must equal the div and
        // its two paragraphs.
        assertEquals(3, doc.getElementsByTagName("*").getLength() - 3);

        d.setAttribute("title", "t");
        assertEquals("t", d.getAttribute("title"));
        assertEquals("t", ((DElement) d).getAttribute(110));
        d.removeAttribute("title");
        assertNull(d.getAttribute("title"));

        Element em = doc.createElement("em");
        em.appendChild(doc.createTextNode("new"));
        // em goes in before p1, its deep copy is appended after the second p, and then p1 is
        // removed, which leaves em, p, em.
        d.insertBefore(em, doc.getElementById("p1"));
        Element copy = (Element) em.cloneNode(true);
        d.appendChild(copy);
        d.removeChild(doc.getElementById("p1"));
        assertEquals("<em>new</em><p>two</p><em>new</em>", ((DElement) d).getInnerHTML());

        ((DElement) d).setInnerHTML("<b>bold</b> &amp; <i>it</i>");
        // The inner text shows the &amp; decoded and the tags stripped.
        assertEquals("bold & it", ((DElement) d).getInnerText());
        ((DElement) d.getFirstChild()).insertAdjacentHTML("afterEnd", "<u>u</u>");
        ((DElement) d.getFirstChild()).insertAdjacentHTML("beforeBegin", "<s>s</s>");
        // afterEnd puts u right after b, and beforeBegin puts s right before it. The replace turns
        // the expected &amp; into a bare ampersand.
        assertEquals("<div id=\"d\"><s>s</s><b>bold</b><u>u</u> &amp; <i>it</i></div>".replace(" &amp; ", " & "),
            ((DElement) d).getOuterHTML());
        ((DElement) d.getLastChild()).setOuterHTML("<q>q</q>");
        assertEquals("q", d.getLastChild().getNodeName());
    }

    @Test
    public void eventsInCaptureAndBubbleOrderAndPersistentListeners() throws Exception
    {
        pages.put("/events.html", "<body><div><p id=p>x</div>".getBytes());
        ThePilot pilot = load(site + "/events.html");
        DDocument doc = pilot.getDDocument();
        Vector<String> order = new Vector<>();
        DNode p = (DNode) doc.getElementById("p");
        DNode div = p.parent;
        div.addEventListener("click", e -> order.add("div capture " + e.getEventPhase()), true);
        div.addEventListener("click", e -> order.add("div bubble " + e.getEventPhase()), false);
        p.addEventListener("click", e -> order.add("p " + e.getEventPhase()), false);
        doc.addEventListener("click", e -> order.add("doc bubble"), false);
        p.dispatchEvent(doc.createDOMEvent(1));
        // A capturing listener on an ancestor runs first, in phase 1. The target's own listener
        // runs next, in phase 2. Bubbling listeners then run in phase 3, up to the document.
        assertEquals("[div capture 1, p 2, div bubble 3, doc bubble]", order.toString());

        Vector<String> loads = new Vector<>();
        // A persistent listener is registered with the pilot itself rather than with the current
        // document, so it can hear the load of the next page that the pilot shows.
        pilot.addPersistentDOMEventListener("load", e -> loads.add(((DOMEvent) e).getType()), false);
        waitFor(() -> loads.isEmpty());
        // /page2.html is not in pages, so it is served as "<p>other".
        pilot.getStorm().renderContent(site + "/page2.html", null, "main");
        waitFor(() -> loads.size() == 1);
        // The viewport keeps the same pilot for the next HTML page, which is what lets the
        // persistent listener fire for it.
        assertSame(pilot, pilot.getPilotViewport().getPilot());
    }

    @Test
    public void documentWriteDuringAndAfterTheParse() throws Exception
    {
        pages.put("/write.html", "<body><p>a<script>document.write('<b>written</b> in')</script> place".getBytes());
        StormBase storm = new StormBase();
        storm.setPilotFactory(new ice.storm.DefaultFactory() {
            public ice.storm.Pilot createPilot(String type)
            {
                // Every text/html content type gets a WritingPilot, and any other type falls back
                // to the default factory.
                return type.startsWith("text/html") ? new WritingPilot() : super.createPilot(type);
            }
        });
        storm.setContainer(new Panel(), "main");
        storm.renderContent(site + "/write.html", null, "main");
        // The viewport state is polled here, because this StormBase has no contentLoading
        // listener.
        waitFor(() -> storm.getViewportState("main").equals("loaded"));
        ThePilot pilot = (ThePilot) storm.findViewportByName("main").getPilot();
        // The written markup lands right after its script element and before the " place" text
        // that follows in the source.
        assertEquals("a<script>document.write('<b>written</b> in')</script><b>written</b> in place",
            ((DElement) pilot.getDDocument().getDBody().first).getInnerHTML());

        // Writing after the load has ended starts a new document. The two writes join into one
        // paragraph, and the close call finishes its parse.
        pilot.do_document_write("<title>new</title><p>one");
        pilot.do_document_write(" two</p>");
        pilot.do_document_close();
        assertEquals("html(head(title) body(p))", tags(pilot.getDDocument()));
        assertEquals("one two", pilot.getDDocument().getDBody().getInnerText());
    }
}
