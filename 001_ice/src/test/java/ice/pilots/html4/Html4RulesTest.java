package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.dombase.LexBase;
import ice.storm.StormBase;

import java.awt.Panel;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the HTML pilot's jobs: the id tables, the implied structure, character
 * references, line breaks in text and the order of event dispatch.
 */
public class Html4RulesTest
{
    static ThePilot pilot;

    @BeforeClass
    public static void load() throws Exception
    {
        StormBase storm = new StormBase();
        storm.setContainer(new Panel(), "main");
        storm.clearContent("text/html", "main");
        pilot = (ThePilot) storm.findViewportByName("main").getPilot();
    }

    /** The document parsed from html, as written after the page loaded. */
    static DDocument parse(String html)
    {
        pilot.do_document_write(html);
        pilot.do_document_close();
        return pilot.getDDocument();
    }

    @Test
    public void idTablesKeepTheirValues()
    {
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
        int behavior = n.getAttrId(0, "behavior");
        assertTrue(behavior > 123);
        assertEquals(behavior, n.getAttrId(0, "Behavior"));
        assertEquals(1, Names.getEventId("click"));
        assertEquals(23, Names.getEventId("help"));
        assertEquals(71, Names.HANDLER_ATTRIBUTES[1]);
        assertEquals("onclick", n.getAttrName(Names.HANDLER_ATTRIBUTES[1]));
    }

    @Test
    public void impliedAndImplicitlyClosedElements()
    {
        assertEquals("html(head(title) body(p(b) p))", Html4JobsTest.tags(parse("<title>t</title><p><b>x</b><p>y")));
        assertEquals("html(head body(dl(dt dd dt) select(option option) h1))",
            Html4JobsTest.tags(parse("<dl><dt>a<dd>b<dt>c</dl><select><option>1<option>2</select><h1>x</h1>")));
        assertEquals("html(head body(table(thead(tr(th)) tbody(tr(td td) tr(td)))))",
            Html4JobsTest.tags(parse("<table><thead><tr><th>h<tbody><tr><td>1<td>2<tr><td>3</table>")));
        assertEquals("html(head body(ul(li(ul(li li)) li)))",
            Html4JobsTest.tags(parse("<ul><li>a<ul><li>b<li>c</ul><li>d</ul>")));
        assertEquals("html(head body(p(br) img))", Html4JobsTest.tags(parse("<p>a<br>b</p><img src=x>")));
        // an end tag without its start is ignored
        assertEquals("html(head body(p))", Html4JobsTest.tags(parse("</div><p>x</span>")));
    }

    static String decode(String s)
    {
        return LexBase.decode(s.toCharArray(), 0, s.length());
    }

    @Test
    public void characterReferences()
    {
        assertEquals("<>&\"\u00a0\u00e9\u20ac\u2014", decode("&lt;&gt;&amp;&quot;&nbsp;&eacute;&euro;&mdash;"));
        assertEquals("AB\u00e9", decode("&#65;&#x42;&#233;"));
        assertEquals("\u00a9 2002", decode("&copy 2002"));
        assertEquals("&unknown; & &#xZZ; &#99999999;", decode("&unknown; & &#xZZ; &#99999999;"));
        assertEquals("\ud83d\ude00", decode("&#128512;"));
    }

    @Test
    public void textBreakOffsets()
    {
        DDocument doc = parse("<p>  a  b\n c</p><pre>x y\nz</pre>");
        DTextNode t = (DTextNode) doc.getDBody().first.first;
        assertEquals(" a b c", new String(t.text));
        assertEquals("[1, 3, 5]", offsets(t));
        DTextNode pre = (DTextNode) doc.getElementsByTagName("pre").item(0).getFirstChild();
        assertEquals("x y\nz", new String(pre.text));
        assertEquals("[-4]", offsets(pre));
        assertFalse(pre.isEmpty());
        assertTrue(new DTextNode(doc, " \n ", false).isEmpty());
    }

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
        div.addEventListener("click", e -> order.add("div"), false);
        p.addEventListener("click", e -> {
            order.add("p");
            e.stopPropagation();
            e.preventDefault();
        }, false);
        DOMEvent click = doc.createDOMEvent(1, b);
        doc.processEvent(click);
        assertEquals("[p]", order.toString());
        assertTrue(click.isDefaultCancelled());

        // load stays at its target
        order.clear();
        div.addEventListener("load", e -> order.add("div load"), false);
        b.addEventListener("load", e -> order.add("b load"), false);
        doc.processEvent(doc.createDOMEvent(13, b));
        assertEquals("[b load]", order.toString());
        assertTrue(doc.createDOMEvent(21, b) instanceof DOMUIEvent);
        assertFalse(doc.createDOMEvent(13, b) instanceof DOMUIEvent);
    }
}
