/*
 * Loads HTML pages through the engine and window that Html4LayoutTest sets up, lets their scripts
 * and event handlers run, and checks the results in the document tree, in the server's request
 * list and in the values scripts return. Pages come from Html4DocumentTest.pages, which a test
 * fills before asking for a path. Html4DocumentTest.requests is read as the list of paths
 * requested so far, so a test takes its size before an action and then looks only at the later
 * entries through since. Scripts run either by loading a page or directly through doScriptEval,
 * and events are sent in with createDOMEvent and processEvent. All tests share one window and one
 * server, opened before the first test and closed after the last.
 */
package ice.pilots.html4;

import static ice.storm.StormTest.waitFor;
import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Panel;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scripts of pages, as StormBase and the HTML pilot run them with the JavaScript scripter.
 */
public class Html4ScriptTest
{
    /**
     * Reuses the layout test's setup, so this setup must be in place before page or
     * Html4LayoutTest.storm is used.
     */
    @BeforeClass
    public static void open() throws Exception
    {
        Html4LayoutTest.open();
    }

    /**
     * Tears down what open set up, once after the last test of the class.
     */
    @AfterClass
    public static void close()
    {
        Html4LayoutTest.close();
    }

    /**
     * Text of the element with the given id in the pilot's current document, read after a script
     * or handler has changed it.
     */
    static String text(ThePilot p, String id)
    {
        return p.getDDocument().getElementById(id).getTextContent();
    }

    /** The paths requested since the first before. */
    static java.util.List<String> since(int before)
    {
        // Copies the shared list before taking its tail, so the returned view does not change when
        // paths are added later; with 5 paths logged when before was read and 7 now, the result
        // holds the last 2.
        Vector<String> all = new Vector<>(Html4DocumentTest.requests);
        return all.subList(before, all.size());
    }

    /** The page shown in the window of the layout test, once it is laid out. */
    static ThePilot page(String path, String html) throws Exception
    {
        return Html4LayoutTest.show(path, html);
    }

    @Test
    public void scriptsRunInOrderAndWriteIntoThePage() throws Exception
    {
        // The external script is registered before the page is requested, so the server can answer
        // for first.js when the parser reaches the script tag in the head.
        Html4DocumentTest.pages.put("/first.js", "var order = ['src'];".getBytes());
        // One page checks three things: the external script runs before the inline one, so order
        // becomes src then inline; document.write puts its paragraph where its script stands; and
        // the last script, under an older language attribute, already sees the written element.
        ThePilot p = page("/order.html", "<head><script src=first.js></script></head><body><p id=a>a</p>"
            + "<script>order.push('inline'); document.write('<p id=w>' + order.join() + ' ' + (6 * 7) + '</p>');</script>"
            + "<p id=b>b</p><script language=JavaScript1.2>document.getElementById('b').innerHTML = 'seen ' + document.getElementById('w').innerHTML;</script>");
        // The script computes 6 * 7, so the 42 in the text shows the expression ran and was not
        // copied as markup.
        assertEquals("src,inline 42", text(p, "w"));
        assertEquals("seen src,inline 42", text(p, "b"));
        // The written paragraph w must lie between a and b in document order, which shows the
        // write landed at its script and not at the end of the body.
        org.w3c.dom.NodeList ps = p.getDDocument().getElementsByTagName("p");
        assertEquals("a w b", ((DElement) ps.item(0)).getAttribute("id") + " " + ((DElement) ps.item(1)).getAttribute("id")
            + " " + ((DElement) ps.item(2)).getAttribute("id"));
    }

    @Test
    public void handlersChangeThePageAndStopTheDefault() throws Exception
    {
        // Covers onload on body, onclick and onmouseover with this and event in scope, a style
        // change made from a handler, and a form whose onsubmit returns false.
        ThePilot p = page("/handlers.html", "<body onload=\"document.getElementById('l').innerHTML = 'loaded'\">"
            + "<p id=l>no</p><p id=t>text</p><p id=o onmouseover=\"this.innerHTML = 'over ' + event.type\">out</p>"
            + "<button id=b onclick=\"var t = document.getElementById('t'); t.innerHTML = 'clicked'; t.style.color = 'red'\">b</button>"
            + "<form id=f action=sent onsubmit='return false'><input id=s type=submit></form>");
        // The onload result is polled, so the test does not depend on when the load event fires
        // relative to page returning.
        waitFor(() -> "loaded".equals(text(p, "l")));
        DDocument doc = p.getDDocument();
        // An event of type 1 is sent to the button; its onclick handler has already changed t when
        // processEvent returns, since the text is checked with no wait.
        doc.processEvent(doc.createDOMEvent(1, (DNode) doc.getElementById("b")));
        assertEquals("clicked", text(p, "t"));
        assertEquals("red", ((DElement) doc.getElementById("t")).getStyle().getPropertyValue("color"));
        // Type 5 reaches the onmouseover handler; the text shows that event.type was mouseover and
        // that this was the paragraph.
        doc.processEvent(doc.createDOMEvent(5, (DNode) doc.getElementById("o")));
        assertEquals("over mouseover", text(p, "o"));
        // The submit button is clicked, but the form's onsubmit returns false, so no request for
        // sent may follow.
        DOMEvent click = doc.createDOMEvent(1, (DNode) doc.getElementById("s"));
        doc.processEvent(click);
        // A fixed pause rather than waitFor, because the test proves that something does not
        // happen and has no condition to wait for.
        Thread.sleep(300);
        assertFalse(Html4DocumentTest.requests.contains("/sent"));
    }

    @Test
    public void locationNavigatorFramesTimersAndWindows() throws Exception
    {
        // Served for the iframe of the page below.
        Html4DocumentTest.pages.put("/inner.html", "<body><p id=i>inner</p>".getBytes());
        // Set before the page is made; the assertion below expects navigator.appName to be the
        // first value and the userAgent to carry the second after a slash.
        System.setProperty("ice.browser.appName", "Test Browser");
        System.setProperty("ice.browser.appVersion", "9.9");
        ThePilot p = page("/env.html", "<body><p id=n></p><p id=f></p><p id=t>wait</p>"
            + "<iframe name=inner src=inner.html></iframe>");
        waitFor(() -> p.getDDocument().getElementById("n") != null);
        // One eval starts both timer forms, a string of code after 100 ms and a function after 50
        // ms.
        p.doScriptEval("javascript", "document.getElementById('n').innerHTML = navigator.appName + ' ' + navigator.userAgent;"
            + "setTimeout(\"document.getElementById('t').innerHTML = 'later'\", 100);"
            + "setTimeout(function () { document.getElementById('f').innerHTML = frames.length; }, 50);", "test", 1);
        assertEquals("Test Browser Mozilla/9.9", text(p, "n"));
        // Right after the eval the 100 ms timer has not fired, so t still reads wait, which shows
        // that setTimeout defers its code.
        assertEquals("wait", text(p, "t"));
        // f becomes 1 only once the iframe counts in frames, so this also checks frames.length.
        waitFor(() -> "later".equals(text(p, "t")) && "1".equals(text(p, "f")));
        // The iframe's viewport is the first child of the page's viewport; the test waits until it
        // holds an HTML pilot whose document has the inner paragraph, because the next script
        // reads frames[0].document.
        waitFor(() -> {
            Viewport v = p.getPilotViewport().getFirstChild();
            return v != null && v.getPilot() instanceof ThePilot && ((ThePilot) v.getPilot()).getDDocument().getElementById("i") != null;
        });
        // Reaches the frame by index and by name, and compares its parent with this window; the
        // joined result is 'inner inner true'.
        p.doScriptEval("javascript", "document.getElementById('f').innerHTML = frames[0].document.getElementById('i').innerHTML"
            + " + ' ' + frames['inner'].name + ' ' + (frames[0].parent == window);", "test", 1);
        assertEquals("inner inner true", text(p, "f"));

        // Taken before navigating, so since(before) holds only the requests caused by the next two
        // scripts.
        int before = Html4DocumentTest.requests.size();
        // The relative href resolves against the page's address, so the server is asked for
        // /moved.html.
        p.doScriptEval("javascript", "location.href = 'moved.html'", "test", 1);
        waitFor(() -> since(before).contains("/moved.html"));
        // Besides the request, the viewport's location must switch to the new address.
        waitFor(() -> (Html4DocumentTest.site + "/moved.html").equals(p.getPilotViewport().getLocation()));
        p.doScriptEval("javascript", "location.reload()", "test", 1);
        // reload must reach the server again, so the tail holds /moved.html twice: once from the
        // href change and once from the reload.
        waitFor(() -> java.util.Collections.frequency(since(before), "/moved.html") == 2);

        // window.open with a name opens a window of that name
        StormBase storm = new StormBase();
        // Names of the viewports for which the engine asks the host for a top-level container; the
        // popup's name must turn up here.
        Vector<String> opened = new Vector<>();
        // Answers each request for a new window with an unattached Panel and records the
        // viewport's name.
        storm.setViewportCallback(new ice.storm.CallbackAdapter() {
            public java.awt.Container createTopLevelContainer(Viewport v)
            {
                opened.add(v.getName());
                return new Panel();
            }
        });
        Html4DocumentTest.pages.put("/opener.html", "<body><p id=x>opener</p>".getBytes());
        Html4DocumentTest.pages.put("/pop.html", ("<body><p id=y></p>"
            + "<script>document.getElementById('y').innerHTML = opener.document.getElementById('x').innerHTML</script>").getBytes());
        // Loads the opener page into a viewport named first of this second engine.
        storm.renderContent(Html4DocumentTest.site + "/opener.html", null, "first");
        // Waits for both the HTML pilot and the loaded state, since the script below needs the
        // page's document in place.
        waitFor(() -> storm.findViewportByName("first").getPilot() instanceof ThePilot
            && "loaded".equals(storm.getViewportState("first")));
        ((ThePilot) storm.findViewportByName("first").getPilot()).doScriptEval("javascript",
            "var w = window.open('pop.html', 'second'); w.name", "test", 1);
        // The popup counts as open only once the callback has seen its name and its viewport shows
        // pop.html.
        waitFor(() -> opened.contains("second")
            && (Html4DocumentTest.site + "/pop.html").equals(storm.findViewportByName("second").getLocation()));
        // the page in the opened window reaches its opener
        waitFor(() -> "loaded".equals(storm.getViewportState("second")));
        // The popup's inline script read opener.document and copied the text of x into y.
        assertEquals("opener", text((ThePilot) storm.findViewportByName("second").getPilot(), "y"));
    }

    @Test
    public void javascriptLinksRunAndErrorsAreReported() throws Exception
    {
        // The link's href is a javascript: address, so clicking it should run the code rather than
        // fetch a page.
        ThePilot p = page("/links.html", "<body><p id=r>r</p><a id=j href=\"javascript:document.getElementById('r').innerHTML='ran'\">j</a>");
        // The count must be the same after the click, which shows the javascript: link fetched
        // nothing.
        int before = Html4DocumentTest.requests.size();
        DDocument doc = p.getDDocument();
        doc.processEvent(doc.createDOMEvent(1, (DNode) doc.getElementById("j")));
        waitFor(() -> "ran".equals(text(p, "r")));
        assertEquals(before, Html4DocumentTest.requests.size());

        // System.err is swapped for a buffer to capture the script error report, and restored in
        // finally so later tests print normally even if the assertion inside fails.
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        System.setErr(new PrintStream(reported, true));
        try {
            // The first script calls an undefined function; the second must still run, so an error
            // in one script does not stop the rest of the page.
            ThePilot q = page("/error.html", "<body><script>noSuchFunction();</script><p id=a>a</p>"
                + "<script>document.getElementById('a').innerHTML = 'went on'</script>");
            assertEquals("went on", text(q, "a"));
        } finally {
            System.setErr(err);
        }
        // The captured output is the assertion's message, so a failure shows what was reported.
        assertTrue(reported.toString(), reported.toString().contains("noSuchFunction"));
    }

    static Object eval(ThePilot p, String code)
    {
        return p.doScriptEval("javascript", code, "rule", 1);
    }

    @Test
    public void dynamicObjectsMapNamesReturnCodesAndExpandos() throws Exception
    {
        ThePilot p = page("/dynamic.html", "<body><p id=a>a</p>");
        // an unknown name is undefined; a method is a function
        assertEquals("undefined function", eval(p, "typeof location.nothing + ' ' + typeof location.reload"));
        // 1: taken; 2: refused, and not kept; 0: kept on the object
        assertEquals("hi", eval(p, "window.status = 'hi'; window.status"));
        assertEquals("", eval(p, "location.hash = 'x'; location.hash"));
        // A name the element does not know stays on it: mine is still 5 on a second getElementById
        // lookup, and location keeps other as 7.
        assertEquals("5 7", eval(p, "var a = document.getElementById('a'); a.mine = 5; location.other = 7;"
            + " document.getElementById('a').mine + ' ' + location.other"));
        // The script value of document comes back to Java as the pilot's own DDocument object.
        assertSame(p.getDDocument(), eval(p, "document"));
        // Two lookups of the same element compare equal with ==, so scripts see one object per
        // element.
        assertEquals(Boolean.TRUE, eval(p, "document.getElementById('a') == document.getElementById('a')"));
    }

    @Test
    public void scriptValuesConvert() throws Exception
    {
        // The JavaScript scripter is taken from the shared engine and its conversions are checked
        // directly, before any page is used.
        ice.scripters.JavaScripter env = (ice.scripters.JavaScripter) Html4LayoutTest.storm.getScripter("javascript");
        // toStr turns null and the script library's Undefined into null, and a whole-number double
        // into 3 with no fraction.
        assertNull(env.toStr(null));
        assertNull(env.toStr(org.mozilla.javascript.Undefined.instance));
        assertEquals("3", env.toStr(Double.valueOf(3)));
        // The array forms take the argument at the given index; index 0 of an empty array gives
        // null for toStr and false for toBoolean.
        assertEquals("2.5", env.toStr(new Object[] { "x", Double.valueOf(2.5) }, 1));
        assertNull(env.toStr(new Object[0], 0));
        // toBoolean follows script truthiness: the empty string and zero are false, a non-empty
        // string is true.
        assertFalse(env.toBoolean(""));
        assertFalse(env.toBoolean(Double.valueOf(0)));
        assertTrue(env.toBoolean("x"));
        assertFalse(env.toBoolean(new Object[0], 0));
        // wrapVoid gives the library's Undefined singleton, and wrapInt boxes its value as an
        // Integer.
        assertSame(org.mozilla.javascript.Undefined.instance, env.wrapVoid());
        assertEquals(Integer.valueOf(4), env.wrapInt(4));
        ThePilot p = page("/conv.html", "<body><p id=a>a</p>");
        // typeof, arithmetic, a comparison and a DOM property meet in one string, which must read
        // 'number 42 true p' with the tag name in lower case.
        assertEquals("number 42 true p", eval(p, "typeof (6 * 7) + ' ' + (6 * 7) + ' ' + (document.body != null) + ' '"
            + " + document.getElementById('a').tagName"));
    }

    @Test
    public void locationGivesThePartsOfTheAddress() throws Exception
    {
        // The page is first shown at /dir/loc.html, and then the viewport main is sent to the same
        // address with a query and a fragment added.
        ThePilot p = page("/dir/loc.html", "<body>");
        Html4LayoutTest.storm.renderContent(Html4DocumentTest.site + "/dir/loc.html?q=1#frag", null, "main");
        // The location object read through p must reflect the new address, so the test waits until
        // p's viewport reports it.
        waitFor(() -> (Html4DocumentTest.site + "/dir/loc.html?q=1#frag").equals(p.getPilotViewport().getLocation()));
        String host = Html4DocumentTest.site.substring("http://".length());
        assertEquals("http: 127.0.0.1 " + host + " " + host.substring(host.indexOf(':') + 1) + " /dir/loc.html ?q=1 frag "
            + Html4DocumentTest.site + "/dir/loc.html?q=1#frag",
            eval(p, "[location.protocol, location.host, location.hostname, location.port, location.pathname,"
                + " location.search, location.hash, location.href].join(' ')"));
    }

    @Test
    public void handlerResultsDecideTheDefault() throws Exception
    {
        // Four handlers: one returns false, one returns true, one returns no value, and a
        // mouseover handler returns true.
        ThePilot p = page("/results.html", "<body><p id=f onclick='return false'>f</p><p id=t onclick='return true'>t</p>"
            + "<p id=n onclick='1 + 1'>n</p><p id=o onmouseover='return true'>o</p>");
        DDocument doc = p.getDDocument();
        String[] ids = { "f", "t", "n" };
        // For clicks only return false cancels the default; true or no value leaves it in place.
        boolean[] cancelled = { true, false, false };
        for (int i = 0; i < ids.length; i++) {
            DOMEvent click = doc.createDOMEvent(1, (DNode) doc.getElementById(ids[i]));
            doc.processEvent(click);
            // The id is the assertion message, so a failure names the handler.
            assertEquals(ids[i], cancelled[i], click.isDefaultCancelled());
        }
        // a mouseover handler that returns true keeps the default (the status line) from running
        DOMEvent over = doc.createDOMEvent(5, (DNode) doc.getElementById("o"));
        doc.processEvent(over);
        assertTrue(over.isDefaultCancelled());
    }
}
