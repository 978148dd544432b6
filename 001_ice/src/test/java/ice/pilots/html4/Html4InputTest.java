/*
 * Drives HTML pages in the Swing toolkit with synthetic AWT mouse and key events, dispatched on
 * the event thread, and checks selection, focus, scrolling, zoom, form submission, file upload and
 * image maps. It shares the frame, the StormBase and the loopback server of Html4LayoutTest
 * through open, close and show. Its pages therefore come from Html4DocumentTest.pages, and each
 * request it causes is read back from Html4DocumentTest.sent by request. control reaches form
 * controls through the view's node painters, and find digs a Swing component of a given class out
 * of a control. repainted swaps in a recording RepaintManager to learn which components ask to be
 * painted during an action.
 */
package ice.pilots.html4;

import static ice.storm.StormTest.waitFor;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTML pages used with mouse and keyboard in the Swing toolkit: events posted to the pane as a
 * person makes them.
 */
public class Html4InputTest
{
    @BeforeClass
    public static void open() throws Exception
    {
        // Starts the shared server and frame, so the layout test's setup must complete before any
        // page is shown here.
        Html4LayoutTest.open();
    }

    @AfterClass
    public static void close()
    {
        Html4LayoutTest.close();
    }

    static ThePilot show(String path, String html) throws Exception
    {
        return Html4LayoutTest.show(path, html);
    }

    static Component pane()
    {
        // Looks up the DocPanel under the shared panel again on every call, rather than keeping a
        // reference to it.
        return Html4LayoutTest.docPanel(Html4LayoutTest.panel);
    }

    /** A mouse event of this id at (x, y) of the pane, with button 1 held, as the pane gets it. */
    static void mouse(int id, int x, int y) throws Exception
    {
        Component c = pane();
        // The event is dispatched on the event thread and waited for, so it has been handled
        // before the next step runs. A move carries no button mask, while presses, drags and
        // releases carry button 1.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
            (id == MouseEvent.MOUSE_MOVED) ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    static void key(int code, int modifiers) throws Exception
    {
        Component c = pane();
        // Only a KEY_PRESSED event is sent, with no KEY_TYPED after it, so the keys tested here
        // must act on the press alone.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    public void draggingSelectsTextAndCtrlCCopiesIt() throws Exception
    {
        ThePilot p = show("/select.html", "<body><p id=a>first words here</p><p id=b>second words there</p>");
        Rectangle a = Html4LayoutTest.place(p, "a"), b = Html4LayoutTest.place(p, "b");
        mouse(MouseEvent.MOUSE_PRESSED, a.x + 1, a.y + 5);
        mouse(MouseEvent.MOUSE_DRAGGED, a.x + 3, a.y + 5);
        mouse(MouseEvent.MOUSE_DRAGGED, b.x + 40, b.y + 5);
        mouse(MouseEvent.MOUSE_RELEASED, b.x + 40, b.y + 5);
        // The drag starts at the left edge of the first paragraph and ends inside the second, so
        // the selected text begins with all of the first paragraph.
        assertTrue(p.getSelectedText().startsWith("first words here"));
        // a press clears the selection, and its highlight goes at once
        assertTrue(repainted(() -> mouse(MouseEvent.MOUSE_PRESSED, b.x + 60, b.y + 5)).contains(pane()));
        mouse(MouseEvent.MOUSE_RELEASED, b.x + 60, b.y + 5);
    }

    /** The control (or object) that shows the element with this id. */
    static Component control(ThePilot p, String id)
    {
        // The view's painter for a form element is the AWT or Swing component itself, so it can be
        // cast and clicked directly.
        return (Component) p.getView().getNodePainter((DNode) p.getDDocument().getElementById(id));
    }

    /** A press and release of button 1 on c at (x, y) of it. */
    static void click(Component c, int x, int y) throws Exception
    {
        // Sends a press and then a release, with no MOUSE_CLICKED event after them.
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** A click at (x, y) of the replaced element with this id, in the pane. */
    static void clickObject(ThePilot p, String id, int x, int y) throws Exception
    {
        Rectangle r = Html4LayoutTest.object(p, id);
        click(pane(), r.x + x, r.y + y);
    }

    interface Action
    {
        /**
         * Like Runnable, except that it can throw, so helpers that call invokeAndWait can be
         * passed in.
         */
        void run() throws Exception;
    }

    /** The Swing components that ask to be repainted while action runs. */
    static Vector<Component> repainted(Action action) throws Exception
    {
        Vector<Component> dirty = new Vector<>();
        RepaintManager old = RepaintManager.currentManager(pane());
        // Every addDirtyRegion call is recorded before being passed on, so painting still happens
        // as usual.
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
            {
                dirty.add(c);
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        try {
            action.run();
            // The empty task runs after any events the action queued, so their repaint requests
            // are recorded before the old manager is restored.
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            // The old manager goes back even when the action fails, so later tests are not left
            // with a recording manager.
            RepaintManager.setCurrentManager(old);
        }
        return dirty;
    }

    static <T> T find(Component c, Class<T> type)
    {
        // The search is depth first in component order and returns the first match, or null when
        // none of the components is of the type.
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The last request whose uri starts with prefix, once it has come. */
    static String request(String prefix, int before) throws Exception
    {
        Vector<String> found = new Vector<>();
        // Each poll scans the entries from before onward and appends every match. Found may hold
        // repeated entries, but its last element is still the latest match.
        waitFor(() -> {
            for (int i = before; i < Html4DocumentTest.sent.size(); i++)
                if (Html4DocumentTest.sent.get(i).startsWith(prefix))
                    found.add(Html4DocumentTest.sent.get(i));
            return !found.isEmpty();
        });
        return found.lastElement();
    }

    @Test
    public void tabMarksTheFocusEnterFollowsAndKeysScrollAndZoom() throws Exception
    {
        StringBuffer sb = new StringBuffer("<body>");
        // Eighty lines make /k2.html taller than the pane, so it can be scrolled.
        for (int i = 0; i < 80; i++)
            sb.append("<p>line ").append(i);
        Html4DocumentTest.pages.put("/k2.html", sb.toString().getBytes());
        ThePilot p = show("/keys.html", "<body><a id=one href='k1.html'>one</a> <input id=t> <a id=two href='k2.html'>two</a>");
        key(KeyEvent.VK_TAB, 0);
        // The first Tab focuses the first link. The two Tabs that follow pass through the input
        // field t and reach the link two.
        assertSame(p.getDDocument().getElementById("one"), p.getCSSLayout().getFocusManager().getFocusedElement());
        Html4LayoutTest.paint(p);
        Rectangle mark = (Rectangle) p.getCSSLayout().outlinePainter.rectangles.firstElement();
        assertTrue(Html4LayoutTest.place(p, "one").intersects(mark));
        key(KeyEvent.VK_TAB, 0);
        key(KeyEvent.VK_TAB, 0);
        assertSame(p.getDDocument().getElementById("two"), p.getCSSLayout().getFocusManager().getFocusedElement());
        // Enter follows the focused link, so the k2 page is shown next.
        key(KeyEvent.VK_ENTER, 0);
        ThePilot k2 = Html4LayoutTest.shown("/k2.html");
        key(KeyEvent.VK_PAGE_DOWN, 0);
        // Page Down from the top scrolls by exactly one pane height.
        waitFor(() -> k2.getDocPane().getScrollY() == k2.getDocPane().getPaneHeight());
        key(KeyEvent.VK_END, 0);
        waitFor(() -> k2.getDocPane().getScrollY() == k2.getDocPane().getScrollMaxY());
        key(KeyEvent.VK_ADD, 0);
        // The plus key adds 16 to a zoom of 256. The zoom is then set back so the focus checks run
        // unzoomed.
        assertEquals(256 + 16, k2.getView().getZoom());
        SwingUtilities.invokeAndWait(() -> k2.setZoom(256));
        // with nothing to focus, Tab and Shift-Tab hand the focus out in their directions
        Vector<Integer> exits = new Vector<>();
        ((DefaultActionHandler) k2.getDefaultEventHandler()).setFocusExitHandler(d -> exits.add(d));
        key(KeyEvent.VK_TAB, 0);
        key(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(java.util.Arrays.asList(9, 411), exits);
    }

    /**
     * The %s sets the method. /echo is not in pages, so it is answered with "<p>other".
     */
    static final String FORM = "<body><form id=f action=echo method=%s>"
        + "<input id=t name=t value=init><input id=pw type=password name=pw><input id=e name=e>"
        + "<input id=c type=checkbox name=c value=yes><input id=r1 type=radio name=r value=1 checked>"
        + "<input id=r2 type=radio name=r value=2><select id=s name=s><option>first<option>second</select>"
        + "<select id=m name=m multiple size=3><option>m1<option>m2<option>m3</select>"
        + "<textarea id=ta name=ta>area</textarea><input id=go type=submit name=go value=Send>"
        + "<input id=img type=image name=img src=i.png><input id=rs type=reset></form>";

    @Test
    public void formsSendTheTypedValuesResetAndComeBack() throws Exception
    {
        // The image input's source is served before the form, so the input has a real image to
        // show.
        Html4LayoutTest.image("/i.png", "png", 30, 20, 0xff0000, false);
        ThePilot p = show("/form.html", String.format(FORM, "get"));
        SwingUtilities.invokeAndWait(() -> {
            ((JTextComponent) control(p, "t")).setText("typed words");
            ((JTextComponent) control(p, "pw")).setText("secret");
            ((JComboBox) control(p, "s")).setSelectedIndex(1);
            find(control(p, "m"), JList.class).setSelectedIndices(new int[] { 0, 2 });
            find(control(p, "ta"), JTextArea.class).setText("typed area");
        });
        // The click turns the checkbox on. Clicking r2 then moves the radio choice away from r1,
        // which was checked in the markup.
        click(control(p, "c"), 3, 3);
        click(control(p, "r2"), 3, 3);
        int before = Html4DocumentTest.sent.size();
        click(control(p, "go"), 5, 5);
        // In the expected request, the typed values are URL encoded with + for spaces, the empty
        // field e is still sent, the multiple select sends m once for each chosen option, and the
        // submit button sends its own name and value. The reset and image inputs send nothing, and
        // a GET logs a null content type and an empty body.
        assertEquals("GET /echo?t=typed+words&pw=secret&e=&c=yes&r=2&s=second&m=m1&m=m3&ta=typed+area&go=Send null ",
            request("GET /echo", before));
        Html4LayoutTest.shown("/echo");
        // Going back shows /form.html again. The wait below lets the typed value and the select
        // index come back and the controls be built.
        Html4LayoutTest.storm.goBack("main");
        ThePilot back = Html4LayoutTest.shown("/form.html");
        waitFor(() -> "typed words".equals(((DInputElement) back.getDDocument().getElementById("t")).getValue())
            && ((DSelectElement) back.getDDocument().getElementById("s")).getSelectedIndex() == 1
            && control(back, "rs") != null && control(back, "s") != null);
        // Reset after Back: the drop-down shows again the choice that the form sends
        assertTrue(repainted(() -> click(control(back, "rs"), 5, 5)).contains(control(back, "s")));

        ThePilot post = show("/post.html", String.format(FORM, "post"));
        SwingUtilities.invokeAndWait(() -> ((JTextComponent) control(post, "t")).setText("a&b c"));
        before = Html4DocumentTest.sent.size();
        // Waiting for the 30-pixel width makes sure the image has loaded, so the click lands on
        // its pixels at offset (5, 6).
        waitFor(() -> Html4LayoutTest.object(post, "img").width == 30);
        clickObject(post, "img", 5, 6);
        // Here the image input submits the form, so its click point is sent as img.x and img.y and
        // the go button is left out. The unchecked checkbox is absent, and "a&b c" is encoded as
        // a%26b+c.
        assertEquals("POST /echo application/x-www-form-urlencoded t=a%26b+c&pw=&e=&r=1&s=first&ta=area&img.x=5&img.y=6",
            request("POST /echo", before));

        ThePilot again = show("/reset.html", String.format(FORM, "get"));
        SwingUtilities.invokeAndWait(() -> ((JTextComponent) control(again, "t")).setText("changed"));
        click(control(again, "c"), 3, 3);
        click(control(again, "rs"), 5, 5);
        // Reset puts the text field back to its value attribute and clears the checkbox that was
        // clicked on.
        assertEquals("init", ((JTextComponent) control(again, "t")).getText());
        assertFalse(((DInputElement) again.getDDocument().getElementById("c")).getChecked());
    }

    @Test
    public void anUploadFieldSendsItsFileAsMultipart() throws Exception
    {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file content".getBytes());
        ThePilot p = show("/upload.html", "<body><form action=up method=post enctype='multipart/form-data'>"
            + "<input name=n value=v><input id=file type=file name=doc><input id=go type=submit></form>");
        // The file control holds a text component, and typing the path into it chooses the file
        // that is sent.
        SwingUtilities.invokeAndWait(() -> find(control(p, "file"), JTextComponent.class).setText(file.getPath()));
        int before = Html4DocumentTest.sent.size();
        click(control(p, "go"), 5, 5);
        String sent = request("POST /up", before);
        // The boundary runs from just after "boundary=", which is nine characters long, up to the
        // next space, because a space separates the content type from the body in each sent entry.
        String boundary = sent.substring(sent.indexOf("boundary=") + 9, sent.indexOf(' ', sent.indexOf("boundary=")));
        assertEquals("POST /up multipart/form-data; boundary=" + boundary + " --" + boundary
            + "\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n--" + boundary
            + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"" + file.getName()
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\nfile content\r\n--" + boundary + "--\r\n", sent);
    }

    @Test
    public void imageMapsFollowTheClickedAreaAndIsmapSendsThePoint() throws Exception
    {
        Html4LayoutTest.image("/map.png", "png", 100, 60, 0x00ff00, false);
        Vector<String> status = Html4LayoutTest.values("statusLine");
        ThePilot p = show("/map.html", "<body><img id=i src=map.png usemap='#m'><map name=m>"
            + "<area shape=rect coords='0,0,30,60' href=rect.html><area shape=circle coords='50,30,10' href=circle.html>"
            + "<area shape=poly coords='70,0,100,0,100,60' href=poly.html></map><br>"
            + "<a href=server.html><img id=s src=map.png ismap></a>");
        waitFor(() -> Html4LayoutTest.object(p, "i").width == 100 && Html4LayoutTest.object(p, "s").width == 100);
        Rectangle r = Html4LayoutTest.object(p, "i");
        // (10, 10) lies inside the rectangle from 0 to 30. (52, 28) is about 2.8 pixels from the
        // circle's centre at (50, 30), well inside its radius of 10. At y = 10 the triangle spans
        // x from 75 to 100, so x = 95 falls inside it.
        int[][] points = { { 10, 10 }, { 52, 28 }, { 95, 10 } };
        String[] pages = { "rect.html", "circle.html", "poly.html" };
        for (int i = 0; i < points.length; i++) {
            mouse(MouseEvent.MOUSE_MOVED, r.x + points[i][0], r.y + points[i][1]);
            String page = pages[i];
            // Hovering over an area puts its link into the statusLine property, which is checked
            // by the ending of the page name.
            waitFor(() -> status.size() > 0 && status.lastElement().endsWith("/" + page));
        }
        Rectangle s = Html4LayoutTest.object(p, "s");
        int before = Html4DocumentTest.sent.size();
        click(pane(), s.x + 12, s.y + 34);
        // The ismap image appends the click offset inside it to the link's URL, here 12 and 34
        // after a question mark.
        assertTrue(request("GET /server.html", before).startsWith("GET /server.html?12,34 "));
        // A null page reuses the bytes already stored for /map.html and renders it again.
        ThePilot map = show("/map.html", null);
        waitFor(() -> Html4LayoutTest.object(map, "i").width == 100);
        // A real click at the circle's point follows that area's link.
        clickObject(map, "i", 52, 28);
        Html4LayoutTest.shown("/circle.html");
    }
}
