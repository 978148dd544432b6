/*
 * Checks the HTML pilot's styling and layout on small documents parsed through Html4RulesTest,
 * whose shared pilot load() prepares once. Style tests compute an element's CSSAttribs with the
 * layout's CSSMatcher, walking from the root down so each element inherits from its parent's
 * result. Layout tests call layout(width, height) on the pilot's CSSLayout and then look up boxes
 * with findCSSBox; a box's ox and oy are offsets within its parent box. Numeric style codes are
 * compared as the raw values CSSAttribs holds.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the styles: cascade order and specificity, inheritance, the user agent's
 * defaults, presentational attributes, lengths and colours, and line breaking.
 */
public class CSSRulesTest
{
    @BeforeClass
    public static void load() throws Exception
    {
        // Must run first, since every test parses through Html4RulesTest's shared pilot.
        Html4RulesTest.load();
    }

    /** The style of the element with this id in the document parsed from html. */
    static CSSAttribs style(String html, String id)
    {
        DDocument doc = Html4RulesTest.parse(html);
        CSSMatcher m = Html4RulesTest.pilot.getCSSLayout().matcher;
        m.reset();
        DElement e = (DElement) doc.getElementById(id);
        java.util.Vector<DElement> chain = new java.util.Vector<>();
        // Climbs parent links while they are elements, inserting each at the front, so the chain
        // runs from the root element down to e; the document node above the root ends the walk.
        for (DNode n = e; n instanceof DElement; n = n.parent)
            chain.add(0, (DElement) n);
        CSSAttribs css = null;
        for (DElement c : chain)
            css = m.computeStyle(c, css, 256, null);
        return css;
    }

    @Test
    public void cascadeOrderAndSpecificity()
    {
        String sheet = "<style>p { color: #000001 } .c { color: #000002 } p.c { color: #000003 } #i { color: #000004 }"
            + " div p { margin-left: 7px } p { margin-left: 9px } .imp { color: #000009 !important }</style>";
        // p.c, a type and a class, beats .c and p; #i beats all three; the style attribute beats
        // #i; and .imp, being !important, beats even the style attribute.
        assertEquals(new Color(0x000003), style(sheet + "<p class=c id=x>t", "x").color);
        assertEquals(new Color(0x000004), style(sheet + "<p class=c id=i>t", "i").color);
        assertEquals(new Color(0x000005), style(sheet + "<p class=c id=i style='color: #000005'>t", "i").color);
        assertEquals(new Color(0x000009), style(sheet + "<p class='c imp' id=i style='color: #000005'>t", "i").color);
        // equal specificity: the later rule wins; a descendant selector counts both types
        assertEquals(7, style(sheet + "<div><p id=x>t</div>", "x").margin_left);
        assertEquals(9, style(sheet + "<p id=x>t", "x").margin_left);
    }

    @Test
    public void inheritanceAndUserAgentDefaults()
    {
        // The colour reaches em through h1 by inheritance, but margin-left does not inherit and is
        // 0; h1's bold and em's italic combine in font_style.
        CSSAttribs em = style("<div style='color: #123456; margin-left: 20px'><h1><em id=x>t</em></h1></div>", "x");
        assertEquals(new Color(0x123456), em.color);
        assertEquals(0, em.margin_left);
        assertEquals(Font.BOLD | Font.ITALIC, em.font_style);
        // display is compared raw: em, h1, script and li each give the value asserted for them.
        assertEquals(40, em.display);
        CSSAttribs h1 = style("<h1 id=x>t</h1>", "x");
        assertEquals(41, h1.display);
        // h1's default font size is twice a paragraph's.
        assertEquals(2 * style("<p id=x>t", "x").font_size, h1.font_size);
        assertEquals(8, style("<p>a<script id=x>s</script>", "x").display);
        assertEquals(42, style("<ul><li id=x>a</ul>", "x").display);
        // A list gets a default left padding of 40.
        assertEquals(40, style("<ul id=x><li>a</ul>", "x").padding_left);
        // A link with href is blue and underlined; an anchor with only a name keeps the default
        // black.
        CSSAttribs a = style("<a href=x id=x>l</a>", "x");
        assertEquals(Color.blue, a.color);
        assertEquals(CSSAttribs.DECORATION_UNDERLINE, a.text_decoration);
        assertEquals(Color.black, style("<a name=x id=x>l</a>", "x").color);
    }

    @Test
    public void presentationalAttributes()
    {
        // bgcolor becomes the body's background_color; text on body reaches the paragraph by
        // inheritance.
        assertEquals(new Color(0xff0000), style("<body bgcolor=red id=x>", "x").background_color);
        assertEquals(new Color(0x00ff00), style("<body text='#00ff00'><p id=x>t", "x").color);
        // The font element's colour name, face and size become style values; size=6 gives a
        // font_size of 24.
        CSSAttribs font = style("<font id=x color=navy face=monospace size=6>t</font>", "x");
        assertEquals(new Color(0x000080), font.color);
        assertEquals(2, font.font_family);
        assertEquals(24, font.font_size);
        assertEquals(2, style("<p align=center id=x>t", "x").text_align);
        assertEquals(200, style("<div width=200 id=x>t</div>", "x").width);
        // 50% keeps the number 50 and sets the PERCENTAGE_WIDTH bit, which tells it from 50
        // pixels.
        CSSAttribs pct = style("<div width='50%' id=x>t</div>", "x");
        assertEquals(50, pct.width);
        assertTrue((pct.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0);
        // the style attribute wins over the presentational one
        assertEquals(new Color(0x0000ff), style("<p id=x style='background: blue' bgcolor=red>t", "x").background_color);
    }

    @Test
    public void lengthsColoursAndBorders()
    {
        // A StyleSetter over empty attributes, used only for length(); pct is an out flag set just
        // for percentages.
        CSSMatcher.StyleSetter set = new CSSMatcher.StyleSetter(new CSSAttribs(null, (CSSAttribs) null), null, null, 256);
        boolean[] pct = new boolean[1];
        assertEquals(12, set.length("12px", pct));
        // 12pt gives 16, four thirds of a pixel per point; 1in gives 96; 2em gives 24, an em being
        // 12 here.
        assertEquals(16, set.length("12pt", pct));
        assertEquals(96, set.length("1in", pct));
        assertEquals(24, set.length("2em", pct));
        assertFalse(pct[0]);
        // A word that is no length yields Integer.MIN_VALUE; 30% yields 30 and sets the flag.
        assertEquals(Integer.MIN_VALUE, set.length("wide", pct));
        assertEquals(30, set.length("30%", pct));
        assertTrue(pct[0]);
        // #123 doubles each digit to 0x112233; 100% in rgb() is 255; a colour name matches
        // ignoring case; an unknown name gives null.
        assertEquals(new Color(0x112233), CSSUtil.parseColor("#123"));
        assertEquals(new Color(255, 0, 128), CSSUtil.parseColor("rgb(100%, 0, 128)"));
        assertEquals(new Color(0x808000), CSSUtil.parseColor("Olive"));
        assertNull(CSSUtil.parseColor("nocolour"));

        // The shorthand sets every side to 2, dashed, green; border-left then overrides the left
        // width with thick, 5, and its style.
        CSSAttribs b = style("<p id=x style='border: 2px dashed #00ff00; border-left: thick solid'>t", "x");
        assertEquals(2, b.border_top_width);
        assertEquals(149, b.border_top_style);
        assertEquals(new Color(0x00ff00), b.border_top_color);
        assertEquals(5, b.border_left_width);
        assertEquals(150, b.border_left_style);
        CSSAttribs none = style("<p id=x style='border-width: 4px'>t", "x");
        // A width with no style leaves the style none, so the used width is 0; a style with no
        // width takes the medium width, 3.
        assertEquals(0, none.border_top_width);
        assertEquals(3, style("<p id=x style='border-style: inset'>t", "x").border_right_width);
        CSSAttribs m = style("<p id=x style='margin: 1px 2px 3px'>t", "x");
        // Three values give top, then right and left, then bottom; the left copies the right,
        // hence 1 2 3 2.
        assertEquals("1 2 3 2", m.margin_top + " " + m.margin_right + " " + m.margin_bottom + " " + m.margin_left);
    }

    @Test
    public void lineBreakingAndWidths() throws Exception
    {
        DDocument doc = Html4RulesTest.parse("<p id=p>aaaa bbbb cccc dddd eeee</p><pre id=pre>aaaa bbbb\ncccc</pre>");
        CSSLayout l = Html4RulesTest.pilot.getCSSLayout();
        l.layout(1000, 400);
        CSSBox p = l.findCSSBox((DNode) doc.getElementById("p"));
        // At 1000 wide the five words fit on one line, so this is one line's height, and a fifth
        // of maxWidth is about one word with its space.
        int oneLine = p.height;
        int wordWidth = p.maxWidth / 5;
        // Two word widths plus 16 + 8 leave room for about two words a line, so five words need at
        // least three lines.
        l.layout(2 * wordWidth + 16 + 8, 400);
        p = l.findCSSBox((DNode) doc.getElementById("p"));
        assertTrue(p.height >= 3 * oneLine);
        CSSBox pre = l.findCSSBox((DNode) doc.getElementById("pre"));
        // preformatted text breaks at its line feeds only
        assertEquals(2 * oneLine, pre.height, 4);

        // the glyph check passes text that the font shows
        CSSBox text = ((BlockBox) p).first;
        // canDisplayChars is private, so it is reached by reflection and called on the paragraph's
        // first child box for the three chars of abc.
        java.lang.reflect.Method shows = TextBox.class.getDeclaredMethod("canDisplayChars", Font.class, char[].class, int.class, int.class);
        shows.setAccessible(true);
        assertEquals(true, shows.invoke(text, new Font("Dialog", Font.PLAIN, 12), "abc".toCharArray(), 0, 3));
    }

    @Test
    public void hoverStyleFollowsTheMouse() throws Exception
    {
        DDocument doc = Html4RulesTest.parse("<style>a:hover { color: #ff0000 }</style><p>x <a href=y id=a>link</a> z<p id=q>other");
        CSSLayout l = Html4RulesTest.pilot.getCSSLayout();
        l.layout(600, 400);
        CSSBox a = l.findCSSBox((DNode) doc.getElementById("a"));
        // Before any mouse event the link has the default link colour.
        assertEquals(Color.blue, a.css.color);
        int x = 0, y = 0;
        // Offsets are relative to the parent box, so summing them up the chain gives the link's
        // position in the layout's coordinates.
        for (CSSBox b = a; b != null; b = b.parentBox) {
            x += b.ox;
            y += b.oy;
        }
        DOMUIEvent move = (DOMUIEvent) doc.createDOMEvent(6);
        // Two pixels inside the link's corner; handling the event must target the link and bring
        // in the :hover rule.
        move.setClientCoords(x + 2, y + 2, 0, 0);
        l.handleEvent(move);
        assertSame(doc.getElementById("a"), move.getTarget());
        assertEquals(new Color(0xff0000), l.findCSSBox((DNode) doc.getElementById("a")).css.color);

        CSSBox q = l.findCSSBox((DNode) doc.getElementById("q"));
        DOMUIEvent away = (DOMUIEvent) doc.createDOMEvent(6);
        // A point inside the second paragraph, whose position adds its parent's offset; moving
        // there drops the hover colour.
        away.setClientCoords(q.ox + 2, q.oy + q.parentBox.oy + 2, 0, 0);
        l.handleEvent(away);
        assertEquals(Color.blue, l.findCSSBox((DNode) doc.getElementById("a")).css.color);
    }

    /** The box of the element with this id, laid out at the width w. */
    static CSSBox box(DDocument doc, String id)
    {
        // Reads the shared layout as last laid out, so layout() must have run for the current
        // document.
        return Html4RulesTest.pilot.getCSSLayout().findCSSBox((DNode) doc.getElementById(id));
    }

    @Test
    public void tableColumnsShareTheWidthAndRowspansTheHeight()
    {
        DDocument doc = Html4RulesTest.parse("<table id=t cellspacing=0 cellpadding=0><tr><td id=a>aaaa bbbb cccc</td><td id=b>c</td></tr>"
            + "<tr><td id=s colspan=2>aaaa bbbb cccc dddd eeee ffff gggg</td></tr></table>"
            + "<table id=p width='50%' cellspacing=4><tr><td>x<td>y</table>"
            + "<table cellspacing=2><tr><td id=r rowspan=2>a<br>b<br>c<br>d<br>e</td><td id=x>1</td></tr><tr><td id=y>2</td></tr></table>"
            + "<table width=400 cellspacing=0 cellpadding=0><tr><td id=q width=25%>a</td><td width=75%>b</td></tr></table>"
            + "<table width=400 cellspacing=0 cellpadding=0><tr><td id=o width=60%>a</td><td id=o2 width=60%>b</td></tr></table>"
            + "<table width=600 cellspacing=0 cellpadding=0><tr><td id=m width=10%>Supercalifragilistic</td><td id=m2 width=90%>c</td></tr></table>"
            + "<table width=400 cellspacing=0 cellpadding=0><tr><td id=u width=20%>a</td><td id=u2 width=30%>b</td></tr></table>"
            + "<table><thead><tr><td id=head>h</thead><tfoot><tr><td id=foot>f</tfoot><tbody><tr><td id=body>b</tbody></table>");
        CSSLayout l = Html4RulesTest.pilot.getCSSLayout();
        l.layout(1000, 400);
        CSSBox t = box(doc, "t"), a = box(doc, "a"), b = box(doc, "b"), s = box(doc, "s");
        // an auto table takes the widths its cells would like; a spanning cell its columns'
        assertEquals(t.maxWidth, t.width);
        // With no cell spacing, the spanning cell is exactly as wide as its two columns.
        assertEquals(a.width + b.width, s.width);
        assertEquals(a.oy, b.oy);
        // Half of the 1000 - 16 available, that is 492.
        assertEquals(box(doc, "p").width, (1000 - 16) / 2);
        // the rowspan cell is as high as its rows, which share the height it needs
        CSSBox r = box(doc, "r"), x = box(doc, "x"), y = box(doc, "y");
        // r spans both rows and the 2 of spacing between them; the height r needs makes y taller
        // than x.
        assertEquals(x.height + 2 + y.height, r.height);
        assertTrue(y.height > x.height);
        // cells take their percentage of the table's width
        assertEquals(100, box(doc, "q").width);
        // asked for more than there is: each its minimum and a share of the rest by its percentage
        CSSBox o = box(doc, "o"), o2 = box(doc, "o2"), m = box(doc, "m"), m2 = box(doc, "m2");
        // Both ask 60%, 120% in all: each gets its minimum and the rest of 400 is shared by
        // percentage, half each; for m and m2, 10 to 90, m gets a tenth of what is left.
        assertEquals(400, o.width + o2.width);
        assertEquals(o.minWidth + (400 - o.minWidth - o2.minWidth) / 2, o.width);
        assertEquals(600, m.width + m2.width);
        assertEquals(m.minWidth + (600 - m.minWidth - m2.minWidth) / 10, m.width);
        // for less, with no other column: what is left over is shared in that proportion
        assertEquals(160, box(doc, "u").width);
        assertEquals(240, box(doc, "u2").width);
        // a foot written before the body goes below it
        java.awt.Point head = new java.awt.Point(), body = new java.awt.Point(), foot = new java.awt.Point();
        box(doc, "head").findAbsolutePosition(head);
        box(doc, "body").findAbsolutePosition(body);
        box(doc, "foot").findAbsolutePosition(foot);
        assertTrue(head.y < body.y && body.y < foot.y);

        // narrower than the table would like: the columns between their least and most widths
        l.layout((t.minWidth + t.maxWidth) / 2 + 16, 400);
        t = box(doc, "t");
        a = box(doc, "a");
        assertTrue(t.width < t.maxWidth && t.width > t.minWidth);
        assertTrue(a.width < a.maxWidth && a.width >= a.minWidth);
        // At the table's least width, column a gets exactly its own minimum.
        l.layout(t.minWidth + 16, 400);
        assertEquals(box(doc, "a").minWidth, box(doc, "a").width);
    }

    @Test
    public void floatsTakeTheSidesAndClearGoesBelow()
    {
        DDocument doc = Html4RulesTest.parse("<body style='margin:0'><div id=d style='width:300px'>"
            + "<div id=l style='float:left;width:50px;height:50px'></div><div id=r style='float:right;width:60px;height:30px'></div>"
            + "<p id=t style='margin:0'>text text</p><p id=c style='clear:both;margin:0'>after</p>"
            + "<p style='margin:0'>x <img id=i align=right width=20 height=90> y<br id=br clear=right>z</p></div>");
        CSSLayout l = Html4RulesTest.pilot.getCSSLayout();
        l.layout(1000, 400);
        CSSBox left = box(doc, "l"), right = box(doc, "r");
        // In the 300-wide div with no margins, the left float sits at 0 and the right one ends at
        // 300, both at the top.
        assertEquals(0, left.ox);
        assertEquals(300, right.ox + right.width);
        assertEquals(0, right.oy);
        // the text beside them starts right of the left one
        BlockBox t = (BlockBox) box(doc, "t");
        // 50 is the left float's width.
        assertEquals(50, t.lines[1]);
        // clear:both puts c below the taller float: the left one, 50 against 30.
        assertEquals(50, box(doc, "c").oy);
        // an image aligned right floats in its line's block, and a clearing break goes below it
        CSSBox img = box(doc, "i");
        assertEquals(300, img.ox + img.width);
        // The break with clear=right lands at or below the bottom of the 90-high image.
        assertTrue(box(doc, "br").oy >= img.oy + 90);
    }

    @Test
    public void positionedBoxesTakeTheirOffsets()
    {
        DDocument doc = Html4RulesTest.parse("<body style='margin:0'><p style='margin:0'>flow</p>"
            + "<div id=rel style='position:relative;left:10px;top:5px'>r</div><div id=next>n</div>"
            + "<div id=abs style='position:absolute;left:100px;top:200px;width:50px'>a</div>"
            + "<div id=out style='position:relative;width:300px;height:100px;margin-left:20px'>"
            + "<div id=in style='position:absolute;right:10px;bottom:0;width:20px;height:10px'></div></div>");
        CSSLayout l = Html4RulesTest.pilot.getCSSLayout();
        l.layout(1000, 400);
        java.awt.Point rel = new java.awt.Point(), next = new java.awt.Point();
        box(doc, "rel").findAbsolutePosition(rel);
        box(doc, "next").findAbsolutePosition(next);
        // moved from its place, which it keeps in the flow
        assertEquals(new java.awt.Point(10, next.y - box(doc, "rel").height + 5), rel);
        CSSBox abs = box(doc, "abs");
        assertEquals(new java.awt.Rectangle(100, 200, 50, abs.height), new java.awt.Rectangle(abs.ox, abs.oy, abs.width, abs.height));
        CSSBox out = box(doc, "out"), in = box(doc, "in");
        // Against the 300 by 100 box out: right 10 and width 20 give 300 - 10 - 20; bottom 0 and
        // height 10 give 100 - 10.
        assertEquals(out.ox + 300 - 10 - 20, in.ox);
        assertEquals(out.oy + 100 - 10, in.oy);
    }
}
