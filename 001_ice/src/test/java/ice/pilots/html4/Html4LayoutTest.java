/*
 * Shows pages in a 500 by 400 AWT frame through one shared StormBase using the Swing toolkit, and
 * checks the layout both from box geometry and from pixels painted into BufferedImages. open
 * starts the loopback server of Html4DocumentTest and must run before show. show stores a page
 * under a path and renders it into the main viewport, then shown waits until boxes exist, the
 * location matches and the viewport reports loaded. bounds, place and object give element
 * geometry, and paint, pane and print give pixels, in which has looks for a single colour. Tests
 * that resize, zoom or scroll the shared frame put it back at their end, so the next test starts
 * from the size open set.
 */
package ice.pilots.html4;

import static ice.storm.StormTest.waitFor;
import static org.junit.Assert.*;

import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTML pages shown in the Swing toolkit: styles, reflow, scrolling, zoom, anchors and changes
 * to the document, read from the boxes and from the pixels painted.
 */
public class Html4LayoutTest
{
    /**
     * Gives the heading, the note and the big paragraph distinct colours, so each of them can be
     * found by its pixels after painting.
     */
    static final String PAGE = "<html><head><title>Styled page</title><style>"
        + "h1 { color: #000080; border-bottom: 4px solid #0000ff }"
        + "p.note { background-color: #ffff00; padding: 10px; border: 2px dashed #ff0000 }"
        + "#big { font-size: 30px }"
        + "</style></head><body bgcolor=\"#00ff00\" text=\"#101010\">"
        + "<h1>Heading</h1><p class=note>note</p><p id=big style=\"text-align: right\">big</p>"
        + "<ul><li>one<li>two</ul><a name=\"far\">far</a></body></html>";

    static Frame frame;
    static StormBase storm;
    static Panel panel;
    /**
     * Collects the value of each title property change that the shared StormBase reports.
     */
    static Vector<String> titles = new Vector<>();

    @BeforeClass
    public static void open() throws Exception
    {
        // The server is started here as well, so this class and Html4InputTest can run without
        // Html4DocumentTest running first.
        Html4DocumentTest.serve();
        frame = new Frame();
        panel = new Panel();
        frame.add(panel);
        frame.setSize(500, 400);
        frame.setVisible(true);
        storm = new StormBase();
        // The toolkit name set here is what makes pages appear with Swing controls and a Swing
        // DocPanel in this class.
        storm.setComponentToolkitName("swing");
        storm.setContainer(panel, "main");
        storm.addPropertyChangeListener((PropertyChangeListener) ev -> {
            if ("title".equals(ev.getPropertyName()))
                titles.add(String.valueOf(ev.getNewValue()));
        }, null);
    }

    @AfterClass
    public static void close()
    {
        frame.dispose();
        Html4DocumentTest.stop();
    }

    static ThePilot show(String path, String html) throws Exception
    {
        // A null page keeps whatever bytes are already stored under the path, so a page can be
        // shown again unchanged.
        if (html != null)
            Html4DocumentTest.pages.put(path, html.getBytes());
        storm.renderContent(Html4DocumentTest.site + path, null, "main");
        return shown(path);
    }

    static ThePilot shown(String path) throws Exception
    {
        // Polls until the main viewport holds an HTML pilot whose boxes have been built, whose
        // location begins with this path and whose state is loaded.
        waitFor(() -> {
            ice.storm.Pilot pilot = storm.findViewportByName("main").getPilot();
            ThePilot p = (pilot instanceof ThePilot) ? (ThePilot) pilot : null;
            if (p == null)
                return false;
            boolean boxes;
            // the boxes are made again under the layout's lock when the document changes
            synchronized (p.getCSSLayout()) {
                // Reading topBox under the layout's lock avoids seeing a half-built set of boxes
                // while the document changes.
                boxes = p.getCSSLayout().topBox != null;
            }
            // The startsWith check lets a fragment or query that follows the path still count as a
            // match.
            return boxes && p.getPilotViewport().getLocation() != null
                && p.getPilotViewport().getLocation().startsWith(Html4DocumentTest.site + path)
                && "loaded".equals(storm.getViewportState("main"));
        });
        return (ThePilot) storm.findViewportByName("main").getPilot();
    }

    static BufferedImage paint(ThePilot p) throws Exception
    {
        // The image is 800 high, taller than the 400-pixel window, so content below the pane also
        // gets painted. The whole area is given as the clip.
        BufferedImage img = new BufferedImage(500, 800, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Graphics g = img.getGraphics();
            g.setClip(0, 0, 500, 800);
            // The layout is painted on the event thread, because it shares its data with Swing
            // painting.
            p.getCSSLayout().paint(g);
        });
        return img;
    }

    /** Sets the window back to 500 by 400, and waits until its panel has that size too. */
    static void restoreSize() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> frame.setSize(500, 400));
        // The panel is smaller than the frame by the frame's insets, so the wait compares against
        // the size minus those insets.
        waitFor(() -> panel.getWidth() == 500 - frame.getInsets().left - frame.getInsets().right
            && panel.getHeight() == 400 - frame.getInsets().top - frame.getInsets().bottom);
    }

    /** The values that the storm's property of this name takes from now on. */
    static Vector<String> values(String property)
    {
        Vector<String> values = new Vector<>();
        // Only values from now on are recorded, since the listener is added at this point.
        storm.addPropertyChangeListener((PropertyChangeListener) ev -> {
            if (property.equals(ev.getPropertyName()))
                values.add(String.valueOf(ev.getNewValue()));
        }, null);
        return values;
    }

    /**
     * Scans the half-open rectangle from (x0, y0) to (x1, y1). Alpha is masked off, so for example
     * 0xff00ff00 matches rgb 0x00ff00.
     */
    static boolean has(BufferedImage img, int rgb, int x0, int y0, int x1, int y1)
    {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb)
                    return true;
        return false;
    }

    /** The pages p's document prints on, each w by h on white. */
    static Vector<BufferedImage> print(ThePilot p, int w, int h)
    {
        ice.storm.StormPrinter printer = p.createPrinter();
        printer.setPageSize(w, h);
        Vector<BufferedImage> pages = new Vector<>();
        // layoutNextPage returns false once no page is left. Each page is filled white first, so
        // unprinted areas read as 0xffffff.
        while (printer.layoutNextPage()) {
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = page.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
            printer.printPage(g);
            pages.add(page);
        }
        return pages;
    }

    /**
     * Gives the box of the element with this id in document coordinates.
     */
    static java.awt.Rectangle bounds(ThePilot p, String id) throws Exception
    {
        java.awt.Rectangle r = new java.awt.Rectangle();
        SwingUtilities.invokeAndWait(() -> {
            DNode n = (DNode) p.getDDocument().getElementById(id);
            CSSBox b = p.getCSSLayout().findCSSBox(n);
            r.setSize(b.width, b.height);
            // Adds each box's offset to its parent's all the way up to the root. For example,
            // offsets of (10, 20) and (8, 8) place the box at (18, 28).
            for (; b != null; b = b.parentBox)
                r.translate(b.ox, b.oy);
        });
        return r;
    }

    @Test
    public void aStyledPageIsShown() throws Exception
    {
        ThePilot p = show("/styled.html", PAGE.replace("<h1>", "<h1 id=h>").replace("class=note", "class=note id=note"));
        // The title element's text reaches StormBase as a title property change.
        assertEquals("Styled page", titles.lastElement());
        BufferedImage img = paint(p);
        // (2, 2) lies inside the body margin, where only the green bgcolor is painted.
        assertEquals(0x00ff00, img.getRGB(2, 2) & 0xffffff);
        java.awt.Rectangle h = bounds(p, "h");
        // The navy text must appear above the heading's 4-pixel bottom border, and the border
        // itself must be blue.
        assertTrue(has(img, 0x000080, h.x, h.y, h.x + h.width, h.y + h.height - 4));
        assertTrue(has(img, 0x0000ff, h.x, h.y + h.height - 4, h.x + h.width, h.y + h.height));
        java.awt.Rectangle note = bounds(p, "note");
        assertTrue(has(img, 0xffff00, note.x, note.y, note.x + note.width, note.y + note.height));
        // The dashed red top border is 2 pixels high, so it is searched for only in the top two
        // rows of the note's box.
        assertTrue(has(img, 0xff0000, note.x, note.y, note.x + note.width, note.y + 2));
        java.awt.Rectangle big = bounds(p, "big");
        assertTrue(big.height >= 30);
        // right aligned: no text in the left half
        assertFalse(has(img, 0x101010, big.x, big.y, big.x + big.width / 2, big.y + big.height));
        assertTrue(has(img, 0x101010, big.x + big.width / 2, big.y, big.x + big.width, big.y + big.height));
    }

    @Test
    public void reflowScrollAndZoom() throws Exception
    {
        // The 200 words make one paragraph that wraps over many lines, and 60 more paragraphs make
        // the page scrollable.
        StringBuffer sb = new StringBuffer("<body><p id=text>");
        for (int i = 0; i < 200; i++)
            sb.append("word").append(i).append(' ');
        for (int i = 0; i < 60; i++)
            sb.append("<p>paragraph ").append(i);
        sb.append("<p id=last>end</body>");
        ThePilot p = show("/long.html", sb.toString());
        waitFor(() -> p.getCSSLayout().getWidth() > 0);
        int narrow = bounds(p, "text").height;
        SwingUtilities.invokeAndWait(() -> frame.setSize(900, 400));
        // A wider frame fits more words on each line, so the paragraph becomes shorter.
        waitFor(() -> bounds(p, "text").height < narrow);
        assertTrue(p.getDocPane().getScrollMaxY() > 0);
        SwingUtilities.invokeAndWait(() -> p.getDocPane().setScrollPosition(0, 100));
        assertEquals(100, p.getDocPane().getScrollY());

        int height = bounds(p, "last").height;
        SwingUtilities.invokeAndWait(() -> p.setZoom(512));
        // Zoom 512 is twice the base of 256. Checking for more than half as tall again allows for
        // fonts that do not scale exactly.
        waitFor(() -> bounds(p, "last").height > height * 3 / 2);
        SwingUtilities.invokeAndWait(() -> p.setZoom(256));
        // Zoom and window size go back, because later tests depend on both.
        restoreSize();
    }

    @Test
    public void anchorsScrollTheirPage() throws Exception
    {
        StringBuffer sb = new StringBuffer("<body>");
        for (int i = 0; i < 100; i++)
            sb.append("<p>line ").append(i);
        sb.append("<p><a name=there id=there>there</a><p>after");
        for (int i = 0; i < 50; i++)
            sb.append("<p>more ").append(i);
        Html4DocumentTest.pages.put("/anchors.html", sb.toString().getBytes());
        int requests = Html4DocumentTest.requests.size();
        // Loading with the #there fragment scrolls the pane to that anchor once the page has been
        // laid out.
        ThePilot p = show("/anchors.html#there", sb.toString());
        waitFor(() -> p.getDocPane().getScrollY() > 0);
        int y = p.getDocPane().getScrollY();
        // The scroll position must be within 20 pixels of the anchor's top.
        assertEquals(bounds(p, "there").y, y, 20);

        SwingUtilities.invokeAndWait(() -> p.getDocPane().setScrollPosition(0, 0));
        int before = Html4DocumentTest.requests.size();
        storm.renderContent(Html4DocumentTest.site + "/anchors.html#there", null, "main");
        // Rendering the same page with only a fragment changes the scroll at once, with no new
        // request to the server, so no wait is needed.
        assertEquals(y, p.getDocPane().getScrollY());
        assertEquals(before, Html4DocumentTest.requests.size());
    }

    static void dispatch(Component c, java.awt.AWTEvent e) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(e));
    }

    @Test
    public void mouseAndKeysOnEveryPageAndHistoryKeepsEachScrollPosition() throws Exception
    {
        // the pilot keeps the scroll position of pages with form values
        StringBuffer sb = new StringBuffer("<body><form><input type=hidden name=h value=1></form>");
        for (int i = 0; i < 80; i++)
            sb.append("<p>line ").append(i);
        String lines = sb.toString();
        Html4DocumentTest.pages.put("/b.html", lines.getBytes());
        show("/before.html", "<body>an earlier page</body>");
        // The earlier page gives goBack a history entry behind /a.html. The hidden form value on
        // both pages is what makes the pilot keep their scroll positions.
        ThePilot a = show("/a.html", lines + "<p><a id=link href=\"b.html\">to b</a>" + lines);
        java.awt.Rectangle link = bounds(a, "link");
        SwingUtilities.invokeAndWait(() -> a.getDocPane().setScrollPosition(0, link.y - 100));
        int ay = a.getDocPane().getScrollY();
        // The deepest component at (10, 10) of the panel is the pane that receives the events.
        Component pane = SwingUtilities.getDeepestComponentAt(panel, 10, 10);
        long now = System.currentTimeMillis();
        for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
            dispatch(pane, new java.awt.event.MouseEvent(pane, id, now, java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
                link.x + 3, link.y - ay + link.height / 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
        ThePilot b = shown("/b.html");

        dispatch(pane, new java.awt.event.KeyEvent(pane, java.awt.event.KeyEvent.KEY_PRESSED, now, 0,
            java.awt.event.KeyEvent.VK_PAGE_DOWN, java.awt.event.KeyEvent.CHAR_UNDEFINED));
        waitFor(() -> b.getDocPane().getScrollY() > 0);
        SwingUtilities.invokeAndWait(() -> b.getDocPane().setScrollPosition(0, ay + 200));
        storm.goBack("main");
        ThePilot back = shown("/a.html");
        // Going back must return /a.html to the scroll position it had before the link was
        // followed, not to the position set on b.
        waitFor(() -> back.getDocPane().getScrollY() == ay);
    }

    @Test
    public void documentChangesAreLaidOutAgain() throws Exception
    {
        ThePilot p = show("/change.html", "<body><p id=a>first</p></body>");
        DElement a = (DElement) p.getDDocument().getElementById("a");
        int h = bounds(p, "a").height;
        // A style change made through the DOM makes the layout rebuild its boxes, so the paragraph
        // grows taller.
        SwingUtilities.invokeAndWait(() -> a.setAttribute("style", "font-size: 40px; color: #ff0000"));
        waitFor(() -> bounds(p, "a").height > h);
        assertTrue(has(paint(p), 0xff0000, 0, 0, 500, 200));

        SwingUtilities.invokeAndWait(() -> {
            org.w3c.dom.Element q = p.getDDocument().createElement("p");
            q.setAttribute("id", "b");
            q.appendChild(p.getDDocument().createTextNode("second"));
            p.getDDocument().getDBody().appendChild(q);
        });
        // The new paragraph needs a box of its own, and that box must sit below the first
        // paragraph.
        waitFor(() -> p.getCSSLayout().findCSSBox((DNode) p.getDDocument().getElementById("b")) != null
            && bounds(p, "b").y > bounds(p, "a").y);
    }

    /** An image file of this format, w by h, of colour c with a black top half when striped. */
    static byte[] image(String path, String format, int w, int h, int rgb, boolean striped) throws Exception
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, (striped && y < h / 2) ? 0 : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        Html4DocumentTest.pages.put(path, out.toByteArray());
        // Registering the content type makes the server send the image as image/png, image/gif or
        // image/jpeg.
        Html4DocumentTest.types.put(path, "image/" + format);
        return out.toByteArray();
    }

    /** The place of the element with this id in the document, as the view finds it. */
    static Rectangle place(ThePilot p, String id) throws Exception
    {
        Rectangle r = new Rectangle();
        SwingUtilities.invokeAndWait(() -> p.getView().findBoundingBox((DNode) p.getDDocument().getElementById(id), r));
        return r;
    }

    /** The place of the object of the replaced element with this id. */
    static Rectangle object(ThePilot p, String id) throws Exception
    {
        Rectangle r = new Rectangle();
        SwingUtilities.invokeAndWait(() -> {
            InlineBox b = (InlineBox) p.getCSSLayout().findCSSBox((DNode) p.getDDocument().getElementById(id));
            // The replaced content, such as an image or a frame holding alt text, is the inline
            // box's first child. When there is none the rectangle stays empty, which lets callers
            // poll until the width has been set.
            if (b != null && b.first != null)
                b.first.findBoundingBox(r);
        });
        return r;
    }

    /** The panel that shows the document, with the components over it. */
    public static Component docPanel(Container c)
    {
        // The pane is recognised by its class's simple name, searching depth first, and null comes
        // back when nothing matches.
        for (Component k : c.getComponents()) {
            if (k.getClass().getSimpleName().equals("DocPanel"))
                return k;
            Component found = (k instanceof Container) ? docPanel((Container) k) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** The pane painted as it shows, scrolled to y. */
    static BufferedImage pane(ThePilot p, int y) throws Exception
    {
        Component d = docPanel(panel);
        BufferedImage img = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Scrolling and painting run in one event-thread task, so the image shows the pane at
        // scroll y.
        SwingUtilities.invokeAndWait(() -> {
            p.getDocPane().setScrollPosition(0, y);
            d.paint(img.getGraphics());
        });
        return img;
    }

    @Test
    public void tablesAreGridsOfColumns() throws Exception
    {
        ThePilot p = show("/table.html", "<body><table id=t border=2 cellspacing=4 cellpadding=3 width='80%' bgcolor='#eeeeee'>"
            + "<tr><td id=wide colspan=2 bgcolor='#ff0000'>wide</td><td id=tall rowspan=2 valign=bottom bgcolor='#0000ff'>tall</td></tr>"
            + "<tr bgcolor='#ffcccc'><td id=a align=right>right</td><td id=b>a longer cell with more words</td></tr>"
            + "<tr><td>a much longer first column</td><td id=n><table id=inner border=1><tr><td>n1<td>n2</table></td><td>c</td></tr></table>");
        Rectangle t = bounds(p, "t"), wide = bounds(p, "wide"), a = bounds(p, "a"), b = bounds(p, "b"), tall = bounds(p, "tall");
        // The table is 80 percent of the width left after the 8-pixel body margins on both sides.
        // For example, a width of 484 gives (484 - 16) * 80 / 100 = 374.
        assertEquals((p.getCSSLayout().getWidth() - 16) * 80 / 100, t.width);
        // a row's cells level, spaced; a colspan over both columns, a rowspan over both rows
        assertEquals(a.y, b.y);
        assertEquals(a.height, b.height);
        // Between two cells of a row lies exactly the cell spacing of 4.
        assertEquals(a.x + a.width + 4, b.x);
        // The colspan cell starts at the left of a and ends at the right of b. The rowspan cell
        // starts at the top of the first row and ends at the bottom of the second.
        assertEquals(new Rectangle(a.x, wide.y, b.x + b.width - a.x, wide.height), wide);
        assertEquals(wide.y, tall.y);
        assertEquals(a.y + a.height, tall.y + tall.height);
        assertTrue(bounds(p, "n").contains(bounds(p, "inner")));
        BufferedImage img = paint(p);
        assertTrue(has(img, 0xff0000, wide.x, wide.y, wide.x + wide.width, wide.y + wide.height));
        assertTrue(has(img, 0xeeeeee, t.x, t.y, t.x + t.width, t.y + t.height));
        // a row's background lies under the cell that spans into it from the row above
        assertTrue(has(img, 0xffcccc, a.x, a.y, a.x + a.width, a.y + a.height));
        assertFalse(has(img, 0xffcccc, tall.x, tall.y, tall.x + tall.width, tall.y + tall.height));
        // aligned right and at the bottom
        assertFalse(has(img, 0x000000, a.x + 3, a.y + 3, a.x + a.width / 2, a.y + a.height - 3));
        assertFalse(has(img, 0x000000, tall.x + 3, tall.y + 3, tall.x + tall.width - 3, tall.y + tall.height / 2));
    }

    @Test
    public void floatingImagesWithTextBetweenAndClear() throws Exception
    {
        image("/left.png", "png", 60, 40, 0xff0000, false);
        image("/right.gif", "gif", 50, 50, 0x0000ff, false);
        ThePilot p = show("/floats.html", "<body><p><img id=l src=left.png align=left><img id=r src=right.gif align=right>"
            + "<span id=s>text flowing between the floating images, long enough to wrap beside them</span>"
            + "<br clear=all><span id=after>after</span>");
        // Waiting for the images' real widths keeps the check from seeing a layout made before
        // they loaded.
        waitFor(() -> place(p, "l").width == 60 && place(p, "r").width == 50);
        Rectangle l = place(p, "l"), r = place(p, "r"), s = place(p, "s");
        int right = p.getCSSLayout().getWidth() - 8;
        // The left float sits at the 8-pixel body margin, and the right float ends 8 pixels before
        // the layout's right edge.
        assertEquals(new Rectangle(8, l.y, 60, 40), l);
        assertEquals(right, r.x + r.width);
        assertEquals(l.y, r.y);
        BufferedImage img = paint(p);
        // the text runs between them, and does not cover them
        assertTrue(has(img, 0x000000, l.x + l.width, l.y, r.x, l.y + 20));
        assertFalse(has(img, 0x000000, l.x, l.y, l.x + l.width, l.y + l.height));
        assertFalse(has(img, 0x000000, r.x, r.y, r.x + r.width, r.y + r.height));
        assertTrue(s.y < r.y + r.height);
        // br clear=all moves the following text below the taller of the two floats.
        assertTrue(place(p, "after").y >= r.y + r.height);
    }

    @Test
    public void positionedBoxesAndAFixedOneThatStaysWhenScrolled() throws Exception
    {
        StringBuffer sb = new StringBuffer("<body><p id=flow style='margin:0'>flow</p>"
            + "<div id=rel style='position:relative;left:30px;top:10px;width:100px'>relative</div>"
            + "<div id=abs style='position:absolute;left:300px;top:50px;width:80px;height:40px'></div>"
            + "<div id=fix style='position:fixed;right:10px;bottom:10px;width:40px;height:30px;background:#00ff00'></div>");
        for (int i = 0; i < 80; i++)
            sb.append("<p>line ").append(i);
        ThePilot p = show("/positioned.html", sb.toString());
        Rectangle flow = place(p, "flow");
        // The relative div stays in the flow, right below the paragraph, and is moved by its own
        // left and top of 30 and 10. The absolute one sits exactly where its left, top, width and
        // height put it.
        assertEquals(new Point(8 + 30, flow.y + flow.height + 10), place(p, "rel").getLocation());
        assertEquals(new Rectangle(300, 50, 80, 40), place(p, "abs"));
        BufferedImage top = pane(p, 0), scrolled = pane(p, 300);
        // The fixed box covers x from W - 50 to W - 10 and y from H - 40 to H - 10. The point 30
        // from the right and 25 from the bottom lies inside it, and must stay green even when
        // scrolled by 300.
        int x = top.getWidth() - 30, y = top.getHeight() - 25;
        assertEquals(0x00ff00, top.getRGB(x, y) & 0xffffff);
        assertEquals(0x00ff00, scrolled.getRGB(x, y) & 0xffffff);
        // The scroll goes back to the top, since the pane is shared with later tests.
        SwingUtilities.invokeAndWait(() -> p.getDocPane().setScrollPosition(0, 0));
    }

    @Test
    public void aBoxWithOverflowScrollScrollsItsContent() throws Exception
    {
        StringBuffer sb = new StringBuffer("<body><div id=s style='overflow: scroll; height: 80px; width: 250px; border: 1px solid black'>");
        for (int i = 0; i < 10; i++)
            sb.append("<p id=p").append(i).append(">scroll line ").append(i);
        ThePilot p = show("/scroll.html", sb.append("<div style='width:600px'>END</div></div><p>after").toString());
        ScrollBox[] found = new ScrollBox[1];
        waitFor(() -> {
            SwingUtilities.invokeAndWait(() -> {
                CSSBox b = p.getCSSLayout().findCSSBox((DNode) p.getDDocument().getElementById("s"));
                // The ScrollBox is the parent of the div's own box. The lookup runs on the event
                // thread and is polled until the boxes exist.
                found[0] = (b == null) ? null : (ScrollBox) b.parentBox;
            });
            return found[0] != null;
        });
        ScrollBox box = found[0];
        // The 80-pixel height plus a 1-pixel border above and below gives 82.
        assertEquals(82, box.height);
        Container scroller = (Container) box.getObjectBox().getObjectPainter();
        waitFor(() -> scroller.isShowing() && box.getScrollableHeight() > 80);
        JScrollBar bar = null, hbar = null;
        for (Component c : scroller.getComponents())
            if (c instanceof JScrollBar && ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL)
                bar = (JScrollBar) c;
            else if (c instanceof JScrollBar)
                hbar = (JScrollBar) c;
        // the wide content scrolls sideways to its end
        assertEquals(600, hbar.getMaximum());
        Point at = new Point();
        box.findAbsolutePosition(at);
        int p0 = p.getCSSLayout().findCSSBox((DNode) p.getDDocument().getElementById("p0")).oy;
        int p3 = p.getCSSLayout().findCSSBox((DNode) p.getDDocument().getElementById("p3")).oy;
        // The point is 5 pixels in from the box's left, and 1 for the border plus p0's offset plus
        // 2 pixels down, which lands inside the first paragraph's text.
        at.translate(5, 1 + p0 + 2);
        DNode first = p.getCSSLayout().getBoxAt(at.x, at.y, new Point()).getDomNode();
        JScrollBar vbar = bar;
        // Scrolling by the distance from p0 to p3 brings p3 under the same point, so the same hit
        // test now finds p3's text.
        SwingUtilities.invokeAndWait(() -> vbar.setValue(p3 - p0));
        DNode later = p.getCSSLayout().getBoxAt(at.x, at.y, new Point()).getDomNode();
        assertSame(p.getDDocument().getElementById("p0"), first.parent);
        assertSame(p.getDDocument().getElementById("p3"), later.parent);
    }

    @Test
    public void imagesAndBackgroundImages() throws Exception
    {
        image("/i.png", "png", 60, 40, 0xff0000, false);
        image("/i.gif", "gif", 30, 20, 0x0000ff, false);
        image("/i.jpg", "jpeg", 40, 30, 0x00ff00, false);
        image("/tile.png", "png", 10, 10, 0xff00ff, true);
        image("/stripes.png", "png", 40, 40, 0xffffff, true);
        ThePilot p = show("/images.html", "<body style='background: url(stripes.png) fixed'>"
            + "<img id=png src=i.png><img id=gif src=i.gif><img id=jpg src=i.jpg width=80><img id=gone src=gone.png alt='no image here'>"
            + "<div id=tiled style='background-image: url(tile.png); width: 100px; height: 100px'></div>");
        // The width attribute of 80 scales the 40 by 30 JPEG in proportion, so its height becomes
        // 30 * 80 / 40 = 60.
        waitFor(() -> object(p, "png").width == 60 && object(p, "gif").width == 30 && object(p, "jpg").height == 60);
        assertEquals(40, object(p, "png").height);
        assertEquals(20, object(p, "gif").height);
        // the alt text in a frame where the image is missing
        assertTrue(object(p, "gone").width > 60);
        BufferedImage img = paint(p);
        Rectangle png = object(p, "png"), jpg = object(p, "jpg");
        assertEquals(0xff0000, img.getRGB(png.x + 30, png.y + 20) & 0xffffff);
        // The mask keeps only the top bits of each channel, because JPEG coding may shift pure
        // green slightly.
        assertEquals(0x00e000, img.getRGB(jpg.x + 70, jpg.y + 50) & 0xe0e0e0);
        // the background tiles its image: the stripes repeat every 10 pixels
        waitFor(() -> {
            BufferedImage i = paint(p);
            Rectangle t = place(p, "tiled");
            // The tile is 10 pixels high with a black top half. At row 2, 2 mod 10 is below 5, so
            // the pixel is black, while at row 77, 77 mod 10 = 7, which falls in the magenta half.
            return (i.getRGB(t.x + 2, t.y + 2) & 0xffffff) == 0 && (i.getRGB(t.x + 52, t.y + 77) & 0xffffff) == 0xff00ff;
        });
        // a fixed background stays where it is in the pane
        waitFor(() -> (pane(p, 0).getRGB(400, 225) & 0xffffff) == (pane(p, 15).getRGB(400, 225) & 0xffffff));
    }

    @Test
    public void aMarqueeMovesItsText() throws Exception
    {
        ThePilot p = show("/marquee.html", "<body><marquee id=m>moving marquee text</marquee>");
        Rectangle m = place(p, "m");
        BufferedImage before = pane(p, 0);
        // A changed pixel anywhere in the marquee's place, 400 ms apart, shows that its text has
        // moved.
        Thread.sleep(400);
        BufferedImage after = pane(p, 0);
        boolean moved = false;
        for (int x = m.x; x < m.x + m.width && !moved; x++)
            for (int y = m.y; y < m.y + m.height; y++)
                moved |= before.getRGB(x, y) != after.getRGB(x, y);
        assertTrue(moved);
    }

    @Test
    public void anIframeAndAnObjectShowTheirDocuments() throws Exception
    {
        Html4DocumentTest.pages.put("/inner.html", "<body>inner page".getBytes());
        Html4DocumentTest.pages.put("/note.txt", "plain note".getBytes());
        Html4DocumentTest.types.put("/note.txt", "text/plain");
        ThePilot p = show("/embedding.html", "<body><iframe id=f src=inner.html width=300 height=150></iframe>"
            + "<object id=o type='text/plain' data='note.txt' width=200 height=60></object>");
        DElement f = (DElement) p.getDDocument().getElementById("f"), o = (DElement) p.getDDocument().getElementById("o");
        // Each of the two child viewports must exist and have finished loading before its content
        // is read.
        waitFor(() -> f.getChildViewport() != null && "loaded".equals(storm.getViewportState(f.getChildViewport().getId()))
            && o.getChildViewport() != null && "loaded".equals(storm.getViewportState(o.getChildViewport().getId())));
        assertEquals("inner page", ((ThePilot) f.getChildViewport().getPilot()).getDDocument().getDBody().getTextContent());
        Component text = o.getChildViewport().getContainer().getComponent(0);
        // The plain-text pilot shows its text either in an AWT TextArea or in a JTextArea inside a
        // JScrollPane, so both are handled.
        String shown = (text instanceof java.awt.TextArea) ? ((java.awt.TextArea) text).getText()
            : ((javax.swing.JTextArea) ((javax.swing.JScrollPane) text).getViewport().getView()).getText();
        assertEquals("plain note", shown.trim());
        Component holder = o.getChildViewport().getContainer().getParent();
        Rectangle place = place(p, "o");
        waitFor(() -> holder.isShowing());
        // The object's holder, converted into DocPanel coordinates, must sit at the element's
        // place with the 200 by 60 size from its attributes.
        assertEquals(new Rectangle(place.x, place.y, 200, 60), SwingUtilities.convertRectangle(holder.getParent(), holder.getBounds(), docPanel(panel)));
    }

    /** The bounds of the pane of the frame named name, in the top viewport's container. */
    static Rectangle frame(String name)
    {
        ice.storm.Viewport v = storm.findViewportByName(name);
        // Returns an empty rectangle until the frame's viewport holds an HTML pilot with a pane,
        // so callers can keep polling.
        ThePilot p = (v == null || !(v.getPilot() instanceof ThePilot)) ? null : (ThePilot) v.getPilot();
        return (p == null || p.getCSSLayout().docPane == null) ? new Rectangle() : p.getCSSLayout().docPane.getPaneComponent().getBounds();
    }

    @Test
    public void framesetsPlaceTheirFramesAndTargetsLoadIntoThem() throws Exception
    {
        Html4DocumentTest.pages.put("/f1.html", "<body><a id=to href=f4.html target=right>to right</a>".getBytes());
        Html4DocumentTest.pages.put("/f2.html", "<body>two".getBytes());
        Html4DocumentTest.pages.put("/f3.html", "<body>three".getBytes());
        Html4DocumentTest.pages.put("/f4.html", "<body>four".getBytes());
        // The outer frameset splits the width 30 percent and the rest. Its left column is a nested
        // frameset split into 100 pixels and the rest of the height.
        Html4DocumentTest.pages.put("/frames.html", ("<frameset cols='30%,*'>\n <frameset rows='100,*'>\n  <frame src=f1.html name=l1>\n"
            + "  <frame src=f2.html name=l2>\n </frameset>\n <frame src=f3.html name=right>\n <noframes>none</noframes>\n</frameset>").getBytes());
        Vector<String> loaded = new Vector<>();
        ((ThePilot) storm.findViewportByName("main").getPilot()).addPersistentDOMEventListener("load", ev -> {
            // The listener sits on the current main pilot and is persistent, so it still hears the
            // loads of the frameset page rendered next. Only loads whose target has this tag id
            // are recorded.
            if (((DElement) ev.getTarget()).tagId == 34)
                loaded.add(storm.findViewportByName("l1").getLocation() + " " + storm.findViewportByName("right").getLocation());
        }, false);
        storm.renderContent(Html4DocumentTest.site + "/frames.html", null, "main");
        int w = panel.getWidth(), h = panel.getHeight();
        // A 5-pixel divider lies between frames. For example, a panel 484 wide gives (484 - 5) *
        // 30 / 100 = 143 for the left column, and the right frame then starts at 148.
        int left = (w - 5) * 30 / 100;
        waitFor(() -> frame("l1").equals(new Rectangle(0, 0, left, 100))
            && frame("l2").equals(new Rectangle(0, 105, left, h - 105))
            && frame("right").equals(new Rectangle(left + 5, 0, w - left - 5, h)));

        // the frameset's load comes after its frames'
        waitFor(() -> loaded.size() == 1);
        assertEquals(Html4DocumentTest.site + "/f1.html " + Html4DocumentTest.site + "/f3.html", loaded.get(0));
        ThePilot l1 = (ThePilot) storm.findViewportByName("l1").getPilot();
        waitFor(() -> place(l1, "to").width > 0);
        Rectangle to = place(l1, "to");
        Component pane = docPanel((Container) l1.getCSSLayout().docPane.getPaneComponent());
        for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
            dispatch(pane, new java.awt.event.MouseEvent(pane, id, System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
                to.x + 2, to.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
        // The link's target names the right frame, so f4.html loads there and not in l1.
        waitFor(() -> (Html4DocumentTest.site + "/f4.html").equals(storm.findViewportByName("right").getLocation()));

        // a divider dragged 40 pixels to the right, then a wider window: the columns keep their share
        Component divider = panel.getComponentAt(left + 2, h / 2);
        Point on = divider.getLocationOnScreen();
        for (int[] e : new int[][] { { java.awt.event.MouseEvent.MOUSE_PRESSED, 0 }, { java.awt.event.MouseEvent.MOUSE_DRAGGED, 40 },
            { java.awt.event.MouseEvent.MOUSE_RELEASED, 40 } })
            dispatch(divider, new java.awt.event.MouseEvent(divider, e[0], System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
                2 + e[1], 2, on.x + 2 + e[1], on.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
        waitFor(() -> frame("right").x == left + 40 + 5);
        SwingUtilities.invokeAndWait(() -> frame.setSize(frame.getWidth() + 100, frame.getHeight()));
        // After the drag, the left column keeps its share of the width. The right frame's x is the
        // new width less 5, scaled by (left + 40) / (w - 5), plus the 5-pixel divider.
        waitFor(() -> frame("right").x == (panel.getWidth() - 5) * (left + 40) / (w - 5) + 5);
        restoreSize();
    }

    @Test
    public void aPageAndATextArePrintedPageByPage() throws Exception
    {
        // The red first paragraph, twelve 40-pixel rows of alternating green and blue, a forced
        // page break before the yellow paragraph and twenty lines after it together fill several
        // 420 by 320 pages.
        StringBuffer sb = new StringBuffer("<body style='margin:0 0 30px'><p style='margin:0 0 10px;background:#ff0000;height:100px'>first</p>");
        sb.append("<table cellspacing=0>");
        for (int i = 0; i < 12; i++)
            sb.append("<tr><td style='height:40px;background:").append(i % 2 == 0 ? "#00ff00" : "#0000ff").append("'>row ").append(i);
        sb.append("</table><p style='margin:0;page-break-before:always;background:#ffff00;height:50px'>forced");
        for (int i = 0; i < 20; i++)
            sb.append("<p>line ").append(i);
        Vector<BufferedImage> pages = print(show("/print.html", sb.toString()), 420, 320);
        assertTrue(pages.size() >= 4);
        assertEquals(0xff0000, pages.get(0).getRGB(20, 14) & 0xffffff);
        int forced = -1;
        for (int i = 0; i < pages.size(); i++) {
            // A page that starts with yellow holds the paragraph with page-break-before. It must
            // not be the first page.
            int top = pages.get(i).getRGB(20, 13) & 0xffffff;
            if (top == 0xffff00)
                forced = i;
            // no row is cut between two pages: a page ends where a row ends
            int last = 0;
            // Finds the lowest non-white pixel of the column at x = 20, scanning from y = 12 to
            // 307.
            for (int y = 12; y < 308; y++)
                if ((pages.get(i).getRGB(20, y) & 0xffffff) != 0xffffff)
                    last = y;
            // Rows alternate colours, so when a page's last coloured pixel differs from the next
            // page's first one, the page ended at the end of a row. The red paragraph is exempt
            // from this check.
            if (last > 0 && i + 1 < pages.size() && (pages.get(i).getRGB(20, last) & 0xffffff) != 0xff0000)
                assertNotEquals(pages.get(i).getRGB(20, last), pages.get(i + 1).getRGB(20, 12));
            // no page without content
            assertTrue(has(pages.get(i), 0x000000, 0, 0, 420, 320) || last > 0);
        }
        assertTrue(forced > 0);

        // a text document likewise
        Html4DocumentTest.pages.put("/long.txt", String.join("\n", java.util.Collections.nCopies(200, "a line of text")).getBytes());
        Html4DocumentTest.types.put("/long.txt", "text/plain");
        storm.renderContent(Html4DocumentTest.site + "/long.txt", null, "main");
        // A text/plain response is shown by the text pilot, not by the HTML pilot.
        waitFor(() -> storm.findViewportByName("main").getPilot() instanceof ice.pilots.text.ThePilot
            && "loaded".equals(storm.getViewportState("main")));
        ice.storm.StormPrinter text = storm.findViewportByName("main").getPilot().createPrinter();
        text.setPageSize(420, 320);
        int n = 0;
        while (text.layoutNextPage()) {
            BufferedImage page = new BufferedImage(420, 320, BufferedImage.TYPE_INT_RGB);
            text.printPage(page.getGraphics());
            n++;
        }
        // Two hundred lines at 320 pixels a page must fill at least five pages.
        assertTrue(n >= 5);
    }

    @Test
    public void theAwtToolkitShowsScrollsAndFollowsLinks() throws Exception
    {
        Frame awt = new Frame();
        Panel p = new Panel();
        awt.add(p);
        awt.setSize(400, 300);
        awt.setVisible(true);
        try {
            // No toolkit name is set on this StormBase, and the pane it makes must then come from
            // the ice.pilots.html4.awt package.
            StormBase s = new StormBase();
            s.setContainer(p, "awt");
            StringBuffer sb = new StringBuffer("<body bgcolor='#00ffff'><a id=link href=awt2.html>link</a>");
            for (int i = 0; i < 60; i++)
                sb.append("<p>line ").append(i);
            Html4DocumentTest.pages.put("/awt1.html", sb.toString().getBytes());
            Html4DocumentTest.pages.put("/awt2.html", "<body>second".getBytes());
            s.renderContent(Html4DocumentTest.site + "/awt1.html", null, "awt");
            waitFor(() -> s.findViewportByName("awt").getPilot() instanceof ThePilot
                && ((ThePilot) s.findViewportByName("awt").getPilot()).getCSSLayout().getHeight() > 300);
            ThePilot pilot = (ThePilot) s.findViewportByName("awt").getPilot();
            Component pane = p.getComponent(0).getComponentAt(10, 10);
            assertEquals("DocPanel", pane.getClass().getSimpleName());
            assertEquals("ice.pilots.html4.awt", pane.getClass().getPackage().getName());
            BufferedImage img = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> pane.paint(img.getGraphics()));
            // A pixel near the pane's bottom-right corner shows the cyan body background.
            assertEquals(0x00ffff, img.getRGB(pane.getWidth() - 20, pane.getHeight() - 20) & 0xffffff);
            SwingUtilities.invokeAndWait(() -> pilot.getDocPane().setScrollPosition(0, 200));
            assertEquals(200, pilot.getDocPane().getScrollY());
            SwingUtilities.invokeAndWait(() -> pilot.getDocPane().setScrollPosition(0, 0));
            int width = pilot.getCSSLayout().getWidth();
            SwingUtilities.invokeAndWait(() -> awt.setSize(600, 300));
            // Widening the window reflows the document, which shows in the layout width.
            waitFor(() -> pilot.getCSSLayout().getWidth() > width);
            Rectangle link = place(pilot, "link");
            for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
                dispatch(pane, new java.awt.event.MouseEvent(pane, id, System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
                    link.x + 2, link.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
            // A press and release on the link in the AWT pane loads awt2.html into the awt
            // viewport.
            waitFor(() -> (Html4DocumentTest.site + "/awt2.html").equals(s.findViewportByName("awt").getLocation()));
        } finally {
            // The extra frame is disposed even when a check fails, so it does not stay open for
            // later tests.
            awt.dispose();
        }
    }
}
