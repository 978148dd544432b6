/*
 * Tests of the HTML pilot's rules, driven through one shared ThePilot that the class setup opens
 * over an empty text/html viewport named main. Most tests write markup into that pilot with parse,
 * so each one replaces the document the last one left and then inspects the resulting DOM, layout
 * or printed pages. The link-target and refresh tests also start the HTTP helper from
 * Html4DocumentTest. The link-target test loads its page into a StormBase of its own, while the
 * refresh test loads into the helper's viewport.
 */
package ice.pilots.html4;

import static ice.storm.StormTest.waitFor;
import static org.junit.Assert.*;

import ice.dombase.LexBase;
import ice.storm.StormBase;

import java.awt.Panel;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the HTML pilot: the id tables, the implied structure, character
 * references, line breaks in text and the order of event dispatch.
 */
public class Html4RulesTest
{
    /**
     * Shared by every test, so each parse discards the document written by the test that ran
     * before it.
     */
    static ThePilot pilot;

    @BeforeClass
    public static void load() throws Exception
    {
        StormBase storm = new StormBase();
        storm.setContainer(new Panel(), "main");
        storm.clearContent("text/html", "main");
        // clearContent with text/html gives the main viewport an empty HTML document, and that is
        // why its pilot can be cast to ThePilot.
        pilot = (ThePilot) storm.findViewportByName("main").getPilot();
    }

    /** The document parsed from html, as written after the page loaded. */
    static DDocument parse(String html)
    {
        // Closing after the write makes the parser finish the stream, so implied end tags are
        // applied before the document is returned.
        pilot.do_document_write(html);
        pilot.do_document_close();
        return pilot.getDDocument();
    }

    @Test
    public void idTablesKeepTheirValues()
    {
        // Tag, attribute and event ids are fixed numbers: standard tags run up to 91, #text takes
        // 92, and extra tags such as marquee come after 93.
        Names n = new Names();
        assertEquals(1, n.getTagId("a"));
        assertEquals(13, n.getTagId("BODY"));
        assertEquals(47, n.getTagId("input"));
        assertEquals(91, n.getTagId("var"));
        assertEquals("#text", n.getTagName(92));
        assertTrue(n.getTagId("marquee") > 93);
        assertEquals(1, n.getAttrId(0, "abbr"));
        assertEquals(50, n.getAttrId(0, "id"));
        assertEquals(119, n.getAttrId(0, "width"));
        assertEquals(123, n.getAttrId(0, "onresize"));
        // Extra attributes are numbered after onresize at 123, and lookup ignores case, so
        // Behavior and behavior give the same id.
        int behavior = n.getAttrId(0, "behavior");
        assertTrue(behavior > 123);
        assertEquals(behavior, n.getAttrId(0, "Behavior"));
        assertEquals(1, Names.getEventId("click"));
        assertEquals(23, Names.getEventId("help"));
        // HANDLER_ATTRIBUTES is indexed by event id: click is event 1, and entry 1 holds the
        // attribute id of onclick.
        assertEquals(71, Names.HANDLER_ATTRIBUTES[1]);
        assertEquals("onclick", n.getAttrName(Names.HANDLER_ATTRIBUTES[1]));
    }

    @Test
    public void impliedAndImplicitlyClosedElements()
    {
        // Missing html, head and body are implied, title goes into head, and a new p closes the
        // open one.
        assertEquals("html(head(title) body(p(b) p))", Html4DocumentTest.tags(parse("<title>t</title><p><b>x</b><p>y")));
        // dt and dd close each other, option closes option, and the explicit end tags close the
        // list and the select before the h1.
        assertEquals("html(head body(dl(dt dd dt) select(option option) h1))",
            Html4DocumentTest.tags(parse("<dl><dt>a<dd>b<dt>c</dl><select><option>1<option>2</select><h1>x</h1>")));
        // tbody closes thead, a new tr closes the open row, and a td closes the cell before it.
        assertEquals("html(head body(table(thead(tr(th)) tbody(tr(td td) tr(td)))))",
            Html4DocumentTest.tags(parse("<table><thead><tr><th>h<tbody><tr><td>1<td>2<tr><td>3</table>")));
        // An li closes only an li in its own list, so the nested ul keeps b and c, and d goes back
        // to the outer list.
        assertEquals("html(head body(ul(li(ul(li li)) li)))",
            Html4DocumentTest.tags(parse("<ul><li>a<ul><li>b<li>c</ul><li>d</ul>")));
        // br and img are empty elements, so they take no children and need no end tag.
        assertEquals("html(head body(p(br) img))", Html4DocumentTest.tags(parse("<p>a<br>b</p><img src=x>")));
        // an end tag without its start is ignored
        assertEquals("html(head body(p))", Html4DocumentTest.tags(parse("</div><p>x</span>")));
    }

    static String decode(String s)
    {
        // Decodes the whole string as character data, from offset 0 over its full length.
        return LexBase.decode(s.toCharArray(), 0, s.length());
    }

    @Test
    public void characterReferences()
    {
        assertEquals("<>&\"\u00a0\u00e9\u20ac\u2014", decode("&lt;&gt;&amp;&quot;&nbsp;&eacute;&euro;&mdash;"));
        assertEquals("AB\u00e9", decode("&#65;&#x42;&#233;"));
        // A known name such as copy is decoded even without its semicolon, so the space after it
        // stays as text.
        assertEquals("\u00a9 2002", decode("&copy 2002"));
        // Unknown names, a bare ampersand, bad hex digits and code points out of range are all
        // kept as written.
        assertEquals("&unknown; & &#xZZ; &#99999999;", decode("&unknown; & &#xZZ; &#99999999;"));
        // A code point above the 16-bit range comes back as a surrogate pair.
        assertEquals("\ud83d\ude00", decode("&#128512;"));
    }

    @Test
    public void textBreakOffsets()
    {
        // In p the spaces and the newline collapse, but inside pre the text is kept as written.
        DDocument doc = parse("<p>  a  b\n c</p><pre>x y\nz</pre>");
        DTextNode t = (DTextNode) doc.getDBody().first.first;
        // The two leading spaces become one, and so do the two inside, while the newline plus
        // space turns into a single space.
        assertEquals(" a b c", new String(t.text));
        // In " a b c" the words a, b and c start at 1, 3 and 5, so each offset marks a point where
        // a line may break.
        assertEquals("[1, 3, 5]", offsets(t));
        DTextNode pre = (DTextNode) doc.getElementsByTagName("pre").item(0).getFirstChild();
        assertEquals("x y\nz", new String(pre.text));
        // A negative offset marks a forced break: the newline is at 3, so z starts a new line at
        // index 4.
        assertEquals("[-4]", offsets(pre));
        assertFalse(pre.isEmpty());
        // Text made only of white space counts as empty.
        assertTrue(new DTextNode(doc, " \n ", false).isEmpty());
    }

    /**
     * Lists only the first numBreaks entries, since breakOffset may hold more slots than are in
     * use.
     */
    static String offsets(DTextNode t)
    {
        Vector<Integer> v = new Vector<>();
        for (int i = 0; i < t.numBreaks; i++)
            v.add(t.breakOffset[i]);
        return v.toString();
    }

    @Test
    public void dispatchOrderStopAndDefault()
    {
        DDocument doc = parse("<div><p><b>x</b></p></div>");
        DNode b = doc.getDBody().first.first.first;
        DNode p = b.parent, div = p.parent;
        Vector<String> order = new Vector<>();
        // Bubbling listeners (false), so a click on b reaches p before div.
        div.addEventListener("click", e -> order.add("div"), false);
        p.addEventListener("click", e -> {
            order.add("p");
            // Stopping propagation at p keeps the click from reaching div, and preventDefault
            // marks the event as cancelled.
            e.stopPropagation();
            e.preventDefault();
        }, false);
        // Event id 1 is click, as the id table test shows.
        DOMEvent click = doc.createDOMEvent(1, b);
        doc.processEvent(click);
        assertEquals("[p]", order.toString());
        assertTrue(click.isDefaultCancelled());

        // load stays at its target
        order.clear();
        div.addEventListener("load", e -> order.add("div load"), false);
        b.addEventListener("load", e -> order.add("b load"), false);
        // Although div has a load listener, the event with id 13 reaches only b's listener because
        // it does not bubble.
        doc.processEvent(doc.createDOMEvent(13, b));
        assertEquals("[b load]", order.toString());
        // Id 21 creates a UI event, while id 13 gives a plain DOMEvent.
        assertTrue(doc.createDOMEvent(21, b) instanceof DOMUIEvent);
        assertFalse(doc.createDOMEvent(13, b) instanceof DOMUIEvent);
    }

    @Test
    public void formDataEncodingAndSuccessfulControls()
    {
        // Only successful controls are sent: disabled, unnamed, unchecked, reset and non-submitter
        // submit inputs are left out.
        DDocument doc = parse("<form id=f><input name=t value='a&b c=\u00fc'><input name=off disabled value=x><input value=noname>"
            + "<input type=checkbox name=c><input type=checkbox name=k value=kv checked><input type=radio name=r value=1>"
            + "<input type=radio name=r value=2 checked><input type=submit name=s1 value=one id=s1><input type=submit name=s2 value=two>"
            + "<input type=reset name=rs><input type=hidden name=h value=''><select name=sel><option>x<option value=yv>y</select>"
            + "<select name=multi multiple><option selected>m1<option>m2<option selected>m3</select><textarea name=ta>line\nnext</textarea></form>");
        java.util.Vector fields = new java.util.Vector();
        // s1 is passed as the submitter, so only its name and value go in among the submit
        // buttons.
        DFormElement.collect((DNode) doc.getElementById("f"), (DInputElement) doc.getElementById("s1"), fields);
        // Values are encoded as UTF-8 with space as plus, so the u-umlaut becomes %C3%BC. A select
        // with no chosen option sends its first option's text, and a multiple select sends each
        // chosen option.
        assertEquals("t=a%26b+c%3D%C3%BC&k=kv&r=2&s1=one&h=&sel=x&multi=m1&multi=m3&ta=line%0Anext", DFormElement.urlencoded(fields));
        java.util.Vector two = new java.util.Vector();
        // Each field is a name, a value and an optional file path.
        two.add(new String[] { "n", "v", null });
        two.add(new String[] { "f", "/no/such/file.txt", "/no/such/file.txt" });
        // A file part gets the last segment of its path as filename. A file that cannot be read
        // gives an empty body, and the boundary B frames each part, with a closing --B--.
        assertEquals("--B\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n--B\r\nContent-Disposition: form-data;"
            + " name=\"f\"; filename=\"file.txt\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n--B--\r\n",
            new String(DFormElement.multipart(two, "B")));
    }

    @Test
    public void areaShapesHitTheirPoints()
    {
        DDocument doc = parse("<map><area id=r coords='0,0,10,20'><area id=c shape=circle coords='50,50,10'>"
            + "<area id=p shape=poly coords='0,0,20,0,0,20'><area id=d shape=default></map>");
        DAreaElement r = (DAreaElement) doc.getElementById("r"), c = (DAreaElement) doc.getElementById("c");
        DAreaElement p = (DAreaElement) doc.getElementById("p");
        // A rectangle with no shape includes its left and top edges but not its right one, so 10
        // is outside a width of 10.
        assertTrue(r.contains(0, 0) && r.contains(9, 19) && !r.contains(10, 5));
        // Circle centre 50,50 radius 10: 57,57 is at squared distance 98, which is inside; 58,58
        // is at 128, outside; 40,50 lies on the edge and counts.
        assertTrue(c.contains(57, 57) && !c.contains(58, 58) && c.contains(40, 50));
        // The triangle (0,0),(20,0),(0,20) holds 5,5, but 15,15 lies past its hypotenuse since 15
        // plus 15 exceeds 20.
        assertTrue(p.contains(5, 5) && !p.contains(15, 15));
        // The default shape covers any point.
        assertTrue(((DAreaElement) doc.getElementById("d")).contains(999, 999));
        java.awt.Rectangle box = new java.awt.Rectangle();
        p.findBoundingBox(box);
        // The polygon's box spans its points from 0 to 20 on each axis.
        assertEquals(new java.awt.Rectangle(0, 0, 20, 20), box);
    }

    @Test
    public void tabOrderIsTheDocumentOrderOfFocusableElements()
    {
        // Only the linked a counts. An a with just a name and a hidden input are not focusable.
        DDocument doc = parse("<a id=a href=x>a</a><a name=plain>p</a><input type=hidden><input id=t>"
            + "<select id=s><option>o</select><textarea id=ta></textarea><button id=b>b</button>");
        FocusManager fm = new FocusManager(doc, pilot.getCSSLayout(), pilot);
        Vector<String> ids = new Vector<>();
        for (Object e : fm.getFocusables())
            ids.add(((DElement) e).getAttribute("id"));
        assertEquals("[a, t, s, ta, b]", ids.toString());
        // With nothing focused, next goes to the first item, and previous from there wraps to the
        // last, index 4.
        assertEquals(0, fm.nextFocus());
        assertEquals(4, fm.previousFocus());
    }

    @Test
    public void linkTargetsChooseTheViewport() throws Exception
    {
        Html4DocumentTest.serve();
        // The base target sends plain links to main, unless a link names its own target.
        Html4DocumentTest.pages.put("/links.html", ("<base target=main><a id=plain href=p1>p</a><a id=blank href=p2 target=_blank>b</a>"
            + "<a id=named href=p3 target=other>n</a><a id=self href=p4 target=_self>s</a>").getBytes());
        StormBase storm = new StormBase();
        Vector<String> opened = new Vector<>();
        storm.setViewportCallback(new ice.storm.CallbackAdapter() {
            public java.awt.Container createTopLevelContainer(ice.storm.Viewport v)
            {
                // Records each viewport the storm asks a container for, main included, so the
                // later clicks add to the list.
                opened.add(String.valueOf(v.getName()));
                return new Panel();
            }
        });
        storm.renderContent(Html4DocumentTest.site + "/links.html", null, "main");
        waitFor(() -> storm.findViewportByName("main").getPilot() instanceof ThePilot
            && ((ThePilot) storm.findViewportByName("main").getPilot()).getDDocument().getElementById("self") != null);
        DDocument doc = ((ThePilot) storm.findViewportByName("main").getPilot()).getDDocument();
        // named is clicked twice to show it is reused. blank asks for a new window, and plain is
        // clicked with button value 4, which the comment below calls the middle button.
        String[][] clicks = { { "named", "0" }, { "named", "0" }, { "blank", "0" }, { "plain", "4" } };
        for (String[] c : clicks) {
            DOMUIEvent click = (DOMUIEvent) doc.createDOMEvent(1, (DNode) doc.getElementById(c[0]));
            click.setMouseButtons(Short.parseShort(c[1]));
            doc.processEvent(click);
        }
        // a named target opens once, and then is reused; _blank and the middle button open new ones
        waitFor(() -> opened.size() == 4);
        assertEquals("main", opened.get(0));
        assertEquals("other", opened.get(1));
        // Waits a little so that any extra window would have shown up before the count is checked
        // again.
        Thread.sleep(300);
        assertEquals(4, opened.size());
        // The other viewport holds the named link's address, resolved against the page.
        assertEquals(Html4DocumentTest.site + "/p3", storm.findViewportByName("other").getLocation());
        Html4DocumentTest.stop();
    }

    @Test
    public void framesetTracksShareTheSize()
    {
        CoordsList mixed = new CoordsList("100, 20%, *, 2*");
        // Out of 1000, the 100 pixels and 20 percent (200) come first. The 700 left is split 1 to
        // 2 between the stars, giving 233, with the last track taking 467.
        assertArrayEquals(new int[] { 100, 200, 233, 467 }, FramesetData.sizes(mixed.getListOfValues(), mixed.getListOfTypes(), 1000));
        CoordsList pixels = new CoordsList("300,300,300");
        // Pixel tracks worth 900 are scaled to fit 600, 200 each.
        assertArrayEquals(new int[] { 200, 200, 200 }, FramesetData.sizes(pixels.getListOfValues(), pixels.getListOfTypes(), 600));
        CoordsList percent = new CoordsList("25%,25%");
        // Percent tracks that total only 500 are scaled up to fill all 1000.
        assertArrayEquals(new int[] { 500, 500 }, FramesetData.sizes(percent.getListOfValues(), percent.getListOfTypes(), 1000));
        CoordsList star = new CoordsList("*,x*");
        // A star without a usable number counts as 1.
        assertArrayEquals(new int[] { 1, 1 }, star.getListOfValues());
        // 67 split evenly gives 33, and the last track takes the remaining 34.
        assertArrayEquals(new int[] { 33, 34 }, FramesetData.sizes(star.getListOfValues(), star.getListOfTypes(), 67));
    }

    @Test
    public void pagesBreakBetweenBlocks()
    {
        StringBuffer sb = new StringBuffer("<body style='margin:0'>");
        for (int i = 0; i < 6; i++)
            sb.append("<p style='margin:0;height:70px;background:#ff0000'>").append(i);
        parse(sb.toString());
        // Pages of 240 pixels with a 12 pixel margin leave 216 for content.
        Vector<java.awt.image.BufferedImage> pages = Html4LayoutTest.print(pilot, 240, 240);
        // three blocks of 70 on a page of 220: the page ends after the third
        assertEquals(2, pages.size());
        // The third block fills 140 to 210 on the first page, so 205 is red and 215 is already
        // past it.
        assertEquals(0xff0000, pages.get(0).getRGB(20, 12 + 205) & 0xffffff);
        assertEquals(0xffffff, pages.get(0).getRGB(20, 12 + 215) & 0xffffff);
        assertEquals(0xff0000, pages.get(1).getRGB(20, 12 + 5) & 0xffffff);

        // the bottom padding and border of a box that ends below the page go on the next page
        parse("<body><p>first</p><div style='border:4px solid #cc0000;padding-bottom:120px'><div style='height:700px'>inner</div>"
            + "<p>Last line END</p></div>");
        pages = Html4LayoutTest.print(pilot, 600, 800);
        assertEquals(2, pages.size());
        // The red border and the bottom padding of the outer div show up in the top part of the
        // second page.
        assertTrue(Html4LayoutTest.has(pages.get(1), 0xcc0000, 12, 100, 588, 200));
        // a page's end in the margin above a forced break: the next page starts with the heading
        parse("<body><div style='height:760px'>block</div><h1 style='page-break-before:always;margin-top:40px'>After</h1><p>END");
        pages = Html4LayoutTest.print(pilot, 600, 800);
        assertEquals(2, pages.size());
        // Dark pixels at the top left of page two show the heading there.
        assertTrue(Html4LayoutTest.has(pages.get(1), 0, 12, 12, 300, 20));
        // a child's break before it comes ahead of its parent's break after it
        parse("<body style='margin:0'><div style='page-break-after:always'><p style='margin:0;height:50px;background:#ff0000'>a</p>"
            + "<p style='margin:0;height:50px;page-break-before:always;background:#0000ff'>b</p></div><p>c");
        pages = Html4LayoutTest.print(pilot, 240, 240);
        // a, then b forced onto its own page, then c after the div's break, make three pages, with
        // blue at the top of page two.
        assertEquals(3, pages.size());
        assertEquals(0x0000ff, pages.get(1).getRGB(20, 12 + 5) & 0xffffff);
    }

    @Test
    public void refreshContentGivesTheDelayAndTheAddress() throws Exception
    {
        Html4DocumentTest.serve();
        try {
            ThePilot p = Html4DocumentTest.load(Html4DocumentTest.site + "/plain.html");
            // The address may be quoted, and the quotes are removed before it is resolved against
            // the page.
            p.setupRefresh("0; URL='quoted.html'");
            // a refresh set up before that page's load would belong to the page before it
            waitFor(() -> Html4DocumentTest.requests.contains("/quoted.html")
                && p.getPilotViewport().getLocation().endsWith("/quoted.html") && "loaded".equals(p.getStorm().getViewportState("main")));
            // seconds that are no number count as none
            p.setupRefresh("soon; url=bad.html");
            waitFor(() -> Html4DocumentTest.requests.contains("/bad.html"));
            int before = Html4DocumentTest.requests.size();
            // With a delay and no address, nothing is requested within the 300 milliseconds the
            // test waits.
            p.setupRefresh("60");
            Thread.sleep(300);
            assertEquals(before, Html4DocumentTest.requests.size());
        } finally {
            Html4DocumentTest.stop();
        }
    }
}
