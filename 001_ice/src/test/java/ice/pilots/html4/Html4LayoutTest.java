package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.Vector;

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
    static Vector<String> titles = new Vector<>();

    @BeforeClass
    public static void open() throws Exception
    {
        Html4JobsTest.serve();
        frame = new Frame();
        panel = new Panel();
        frame.add(panel);
        frame.setSize(500, 400);
        frame.setVisible(true);
        storm = new StormBase();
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
        Html4JobsTest.stop();
    }

    static ThePilot show(String path, String html) throws Exception
    {
        Html4JobsTest.pages.put(path, html.getBytes());
        storm.renderContent(Html4JobsTest.site + path, null, "main");
        return shown(path);
    }

    static ThePilot shown(String path) throws Exception
    {
        Html4JobsTest.waitFor(() -> {
            ThePilot p = (ThePilot) storm.findViewportByName("main").getPilot();
            return p != null && p.getPilotViewport().getLocation() != null
                && p.getPilotViewport().getLocation().startsWith(Html4JobsTest.site + path)
                && "loaded".equals(storm.getViewportState("main")) && p.getCSSLayout().topBox != null;
        });
        return (ThePilot) storm.findViewportByName("main").getPilot();
    }

    static BufferedImage paint(ThePilot p) throws Exception
    {
        BufferedImage img = new BufferedImage(500, 800, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Graphics g = img.getGraphics();
            g.setClip(0, 0, 500, 800);
            p.getCSSLayout().paint(g);
        });
        return img;
    }

    static boolean has(BufferedImage img, int rgb, int x0, int y0, int x1, int y1)
    {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb)
                    return true;
        return false;
    }

    static java.awt.Rectangle bounds(ThePilot p, String id) throws Exception
    {
        java.awt.Rectangle r = new java.awt.Rectangle();
        SwingUtilities.invokeAndWait(() -> {
            DNode n = (DNode) p.getDDocument().getElementById(id);
            CSSBox b = p.getCSSLayout().findCSSBox(n);
            r.setSize(b.width, b.height);
            for (; b != null; b = b.parentBox)
                r.translate(b.ox, b.oy);
        });
        return r;
    }

    @Test
    public void job1AStyledPageIsShown() throws Exception
    {
        ThePilot p = show("/styled.html", PAGE.replace("<h1>", "<h1 id=h>").replace("class=note", "class=note id=note"));
        assertEquals("Styled page", titles.lastElement());
        BufferedImage img = paint(p);
        assertEquals(0x00ff00, img.getRGB(2, 2) & 0xffffff);
        java.awt.Rectangle h = bounds(p, "h");
        assertTrue(has(img, 0x000080, h.x, h.y, h.x + h.width, h.y + h.height - 4));
        assertTrue(has(img, 0x0000ff, h.x, h.y + h.height - 4, h.x + h.width, h.y + h.height));
        java.awt.Rectangle note = bounds(p, "note");
        assertTrue(has(img, 0xffff00, note.x, note.y, note.x + note.width, note.y + note.height));
        assertTrue(has(img, 0xff0000, note.x, note.y, note.x + note.width, note.y + 2));
        java.awt.Rectangle big = bounds(p, "big");
        assertTrue(big.height >= 30);
        // right aligned: no text in the left half
        assertFalse(has(img, 0x101010, big.x, big.y, big.x + big.width / 2, big.y + big.height));
        assertTrue(has(img, 0x101010, big.x + big.width / 2, big.y, big.x + big.width, big.y + big.height));
    }

    @Test
    public void job2ReflowScrollAndZoom() throws Exception
    {
        StringBuffer sb = new StringBuffer("<body><p id=text>");
        for (int i = 0; i < 200; i++)
            sb.append("word").append(i).append(' ');
        for (int i = 0; i < 60; i++)
            sb.append("<p>paragraph ").append(i);
        sb.append("<p id=last>end</body>");
        ThePilot p = show("/long.html", sb.toString());
        Html4JobsTest.waitFor(() -> p.getCSSLayout().getWidth() > 0);
        int narrow = bounds(p, "text").height;
        SwingUtilities.invokeAndWait(() -> frame.setSize(900, 400));
        Html4JobsTest.waitFor(() -> bounds(p, "text").height < narrow);
        assertTrue(p.getDocPane().getScrollMaxY() > 0);
        SwingUtilities.invokeAndWait(() -> p.getDocPane().setScrollPosition(0, 100));
        assertEquals(100, p.getDocPane().getScrollY());

        int height = bounds(p, "last").height;
        SwingUtilities.invokeAndWait(() -> p.setZoom(512));
        Html4JobsTest.waitFor(() -> bounds(p, "last").height > height * 3 / 2);
        SwingUtilities.invokeAndWait(() -> p.setZoom(256));
        SwingUtilities.invokeAndWait(() -> frame.setSize(500, 400));
    }

    @Test
    public void job3AnchorsScrollTheirPage() throws Exception
    {
        StringBuffer sb = new StringBuffer("<body>");
        for (int i = 0; i < 100; i++)
            sb.append("<p>line ").append(i);
        sb.append("<p><a name=there id=there>there</a><p>after");
        for (int i = 0; i < 50; i++)
            sb.append("<p>more ").append(i);
        Html4JobsTest.pages.put("/anchors.html", sb.toString().getBytes());
        int requests = Html4JobsTest.requests.size();
        ThePilot p = show("/anchors.html#there", sb.toString());
        Html4JobsTest.waitFor(() -> p.getDocPane().getScrollY() > 0);
        int y = p.getDocPane().getScrollY();
        assertEquals(bounds(p, "there").y, y, 20);

        SwingUtilities.invokeAndWait(() -> p.getDocPane().setScrollPosition(0, 0));
        int before = Html4JobsTest.requests.size();
        storm.renderContent(Html4JobsTest.site + "/anchors.html#there", null, "main");
        assertEquals(y, p.getDocPane().getScrollY());
        assertEquals(before, Html4JobsTest.requests.size());
    }

    static void dispatch(Component c, java.awt.AWTEvent e) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(e));
    }

    @Test
    public void job5MouseAndKeysOnEveryPageAndHistoryKeepsEachScrollPosition() throws Exception
    {
        // the pilot keeps the scroll position of pages with form values
        StringBuffer sb = new StringBuffer("<body><form><input type=hidden name=h value=1></form>");
        for (int i = 0; i < 80; i++)
            sb.append("<p>line ").append(i);
        String lines = sb.toString();
        Html4JobsTest.pages.put("/b.html", lines.getBytes());
        show("/before.html", "<body>an earlier page</body>");
        ThePilot a = show("/a.html", lines + "<p><a id=link href=\"b.html\">to b</a>" + lines);
        java.awt.Rectangle link = bounds(a, "link");
        SwingUtilities.invokeAndWait(() -> a.getDocPane().setScrollPosition(0, link.y - 100));
        int ay = a.getDocPane().getScrollY();
        Component pane = SwingUtilities.getDeepestComponentAt(panel, 10, 10);
        long now = System.currentTimeMillis();
        for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
            dispatch(pane, new java.awt.event.MouseEvent(pane, id, now, java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
                link.x + 3, link.y - ay + link.height / 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
        ThePilot b = shown("/b.html");

        dispatch(pane, new java.awt.event.KeyEvent(pane, java.awt.event.KeyEvent.KEY_PRESSED, now, 0,
            java.awt.event.KeyEvent.VK_PAGE_DOWN, java.awt.event.KeyEvent.CHAR_UNDEFINED));
        Html4JobsTest.waitFor(() -> b.getDocPane().getScrollY() > 0);
        SwingUtilities.invokeAndWait(() -> b.getDocPane().setScrollPosition(0, ay + 200));
        storm.goBack("main");
        ThePilot back = shown("/a.html");
        Html4JobsTest.waitFor(() -> back.getDocPane().getScrollY() == ay);
    }

    @Test
    public void job4DocumentChangesAreLaidOutAgain() throws Exception
    {
        ThePilot p = show("/change.html", "<body><p id=a>first</p></body>");
        DElement a = (DElement) p.getDDocument().getElementById("a");
        int h = bounds(p, "a").height;
        SwingUtilities.invokeAndWait(() -> a.setAttribute("style", "font-size: 40px; color: #ff0000"));
        Html4JobsTest.waitFor(() -> bounds(p, "a").height > h);
        assertTrue(has(paint(p), 0xff0000, 0, 0, 500, 200));

        SwingUtilities.invokeAndWait(() -> {
            org.w3c.dom.Element q = p.getDDocument().createElement("p");
            q.setAttribute("id", "b");
            q.appendChild(p.getDDocument().createTextNode("second"));
            p.getDDocument().getDBody().appendChild(q);
        });
        Html4JobsTest.waitFor(() -> p.getCSSLayout().findCSSBox((DNode) p.getDDocument().getElementById("b")) != null
            && bounds(p, "b").y > bounds(p, "a").y);
    }
}
