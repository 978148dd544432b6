/*
 * Runs the engine as a host would, against a local HTTP server that answers every path with two
 * lines of plain text, or with an attachment for paths ending in .bin. Recorder serves as both the
 * viewport callback and a property-change listener, so a test can count finished loads in its
 * messages and wait on that count with waitFor, since loads finish on threads other than the
 * test's. The tests cover text shown through AWT and Swing, the not-supported pilot with its save
 * dialog, history, viewport naming and closing, zoom and printing, and the low-memory check, each
 * on a StormBase of its own.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine as an embedding program runs it: new StormBase(), a place for the documents, then
 * renderContent.
 */
public class StormTest
{
    /**
     * Started once for the class on a free loopback port; base is its address with no trailing
     * slash.
     */
    static HttpServer server;
    static String base;

    @BeforeClass
    public static void serve() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Paths ending in .bin are sent as binary with an attachment file name, which becomes
            // the save dialog's default name; every other path is sent as text/plain.
            String type = path.endsWith(".bin") ? "application/octet-stream" : "text/plain";
            byte[] body = ("text of " + path + "\nsecond line\n").getBytes();
            if (path.endsWith(".bin"))
                x.getResponseHeaders().set("Content-Disposition", "attachment; filename=data.bin");
            x.getResponseHeaders().set("Content-Type", type);
            // The length goes out with the headers before the body is written, so it must equal
            // body.length.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    /**
     * Polls c every 50 ms up to 100 times, about 5 seconds, then asserts one last call, so a
     * condition that never turns true fails the test; it is public because the HTML tests use it
     * too.
     */
    public static void waitFor(Callable<Boolean> c) throws Exception
    {
        for (int i = 0; i < 100 && !c.call(); i++)
            Thread.sleep(50);
        assertTrue(c.call());
    }

    /**
     * Whether a thread other than the event thread waits in a dialog's modal loop: a modal dialog
     * hidden before its loop begins leaves the thread that shows it blocked.
     */
    public static boolean inModalLoop()
    {
        // Looks for a thread whose stack passes through WaitDispatchSupport.enter and whose top
        // frame is wait, which is how a thread parked in a modal dialog's loop appears.
        for (StackTraceElement[] s : Thread.getAllStackTraces().values())
            for (StackTraceElement e : s)
                if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter")
                    && s[0].getMethodName().equals("wait"))
                    return true;
        return false;
    }

    /** Records the viewport messages, as the host and as a listener. */
    static class Recorder extends CallbackAdapter implements PropertyChangeListener
    {
        /**
         * Vectors, so appends from the callbacks and the copies taken when reading are
         * synchronized; messages holds name=value in arrival order.
         */
        final Vector<String> messages = new Vector<>();
        final Vector<String> heard = new Vector<>();
        final Vector<Viewport> opened = new Vector<>();
        final Vector<PropertyChangeEvent> events = new Vector<>();

        public Container createTopLevelContainer(Viewport view)
        {
            // Each new top-level viewport gets a 300 by 200 Panel and is recorded in opened.
            opened.add(view);
            Panel p = new Panel();
            p.setSize(300, 200);
            return p;
        }

        public void processViewportMessage(Viewport view, String name, Object addArg, Object value)
        {
            messages.add(name + "=" + value);
        }

        public void propertyChange(PropertyChangeEvent ev)
        {
            heard.add(ev.getPropertyName() + "=" + ev.getNewValue());
            events.add(ev);
        }

        boolean ended(int n)
        {
            // Counts finished loads, whether they ended or failed, over a copy of messages so that
            // a concurrent append cannot break the loop; the count covers every load since the
            // recorder was made, so tests pass a running total.
            int count = 0;
            for (String m : new Vector<>(messages))
                if (m.equals("contentLoading=end") || m.equals("contentLoading=error"))
                    count++;
            return count >= n;
        }
    }

    static String text(Component c)
    {
        // The AWT toolkit shows text in a TextArea, while Swing puts a JTextArea inside a
        // JScrollPane, whose viewport view holds the text.
        if (c instanceof java.awt.TextArea)
            return ((java.awt.TextArea) c).getText();
        return ((javax.swing.JTextArea) ((javax.swing.JScrollPane) c).getViewport().getView()).getText();
    }

    @Test
    public void textInAwtAndSwingWithItsMessages() throws Exception
    {
        StormBase storm = new StormBase();
        Recorder r = new Recorder();
        storm.setViewportCallback(r);
        storm.renderContent(base + "/a.txt", null, "main");
        // The listener is added after the load starts, yet the title change must still reach it.
        storm.addPropertyChangeListener(r, null);
        waitFor(() -> r.ended(1));
        Viewport v = storm.findViewportByName("main");
        Component c = v.getContainer().getComponent(0);
        assertTrue(c instanceof java.awt.TextArea);
        assertEquals("text of /a.txt\nsecond line\n", text(c));
        String url = base + "/a.txt";
        // The expected list leaves out viewport=ready; the rest must arrive in exactly this order,
        // from stop through request, connect and pilot load to the content load, with location and
        // title both set to the address.
        r.messages.remove("viewport=ready");
        assertEquals("[contentLoading=stop, contentLoading=request, contentLoading=connect, pilotLoading=begin, "
            + "pilotLoading=end, contentLoading=begin, location=" + url + ", title=" + url
            + ", contentLoading=end]", r.messages.toString());
        assertTrue(r.heard.contains("title=" + url));

        File f = File.createTempFile("storm", ".txt");
        Files.write(f.toPath(), "from a file".getBytes());
        StormBase swing = new StormBase();
        // The second engine uses the Swing toolkit and draws into a container the host hands over
        // under the name embedded.
        swing.setComponentToolkitName("swing");
        Panel panel = new Panel();
        swing.setContainer(panel, "embedded");
        Recorder l = new Recorder();
        swing.addPropertyChangeListener(l, "embedded");
        swing.renderContent(f.toURI().toString(), null, "embedded");
        // This engine has no callback, so the end of loading is seen through the listener as a
        // contentLoading property change.
        waitFor(() -> l.heard.contains("contentLoading=end"));
        assertTrue(panel.getComponent(0) instanceof javax.swing.JScrollPane);
        // The shown text ends with a newline that the file does not have.
        assertEquals("from a file\n", text(panel.getComponent(0)));
    }

    static void clickSave(Component c)
    {
        // Clicks once at (20, 65) in the component, with no popup trigger; the test counts on the
        // save control being at that point.
        c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED,
            0, 0, 20, 65, 1, false));
    }

    @Test
    public void unsupportedTypeIsShownWithSaveAndDisabledTypes() throws Exception
    {
        StormBase storm = new StormBase();
        Recorder r = new Recorder();
        storm.setViewportCallback(r);
        storm.addPropertyChangeListener(r, null);
        storm.renderContent(base + "/data.bin?v=2", null, "main");
        waitFor(() -> r.ended(1));
        Viewport v = storm.findViewportByName("main");
        assertEquals("ice.pilots.notsupported.ThePilot", v.getPilot().getClass().getName());
        Hint hint = null;
        // If several hints arrive, the last one is kept.
        for (PropertyChangeEvent e : r.events)
            if (e.getPropertyName().equals("hint"))
                hint = (Hint) e.getNewValue();
        assertEquals("The content of type \"application/octet-stream\" is not supported", hint.getDescription());

        File dir = Files.createTempDirectory("saved").toFile();
        Component c = v.getContainer().getComponent(0);
        // The click runs on its own thread because showing the modal file dialog blocks the thread
        // that shows it until the dialog is hidden.
        Thread click = new Thread(() -> clickSave(c));
        click.start();
        java.awt.FileDialog[] d = new java.awt.FileDialog[1];
        // Waits until a FileDialog is showing and a thread has entered its modal loop, so it is
        // not hidden too early.
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof java.awt.FileDialog && w.isShowing())
                    d[0] = (java.awt.FileDialog) w;
            return d[0] != null && inModalLoop();
        });
        // The default file name comes from the attachment header.
        assertEquals("data.bin", d[0].getFile());
        // Setting the directory and file and then hiding the dialog acts as accepting it, and the
        // pilot writes the content to dir/out.bin.
        d[0].setDirectory(dir.getPath() + File.separator);
        d[0].setFile("out.bin");
        d[0].setVisible(false);
        // Waits up to 5 seconds for the clicking thread to return after the dialog closes.
        click.join(5000);
        assertEquals("text of /data.bin\nsecond line\n", new String(Files.readAllBytes(new File(dir, "out.bin").toPath())));

        // With text/plain disabled, the text the server sends is given to the not-supported pilot.
        storm.setMimeTypeEnabled("text/plain", false);
        storm.renderContent(base + "/a.txt", null, "other");
        waitFor(() -> r.ended(2));
        assertEquals("ice.pilots.notsupported.ThePilot", storm.findViewportByName("other").getPilot().getClass().getName());

        // content that no pilot shows ends its load with an error
        ((DefaultFactory) storm.getPilotFactory()).setNotSupportedPilot("no.such.Pilot");
        // With the fallback pilot class missing, the load still finishes, counted by ended(3)
        // through contentLoading=error.
        storm.renderContent(base + "/data.bin?v=3", null, "third");
        waitFor(() -> r.ended(3));
        assertTrue(r.messages.contains("contentLoading=error"));
    }

    static Component shown(StormBase storm, String name)
    {
        return storm.findViewportByName(name).getContainer().getComponent(0);
    }

    @Test
    public void history() throws Exception
    {
        StormBase storm = new StormBase();
        Recorder r = new Recorder();
        storm.setViewportCallback(r);
        storm.renderContent(base + "/a.txt", null, "main");
        waitFor(() -> r.ended(1));
        // After a single load there is no earlier entry to go back to.
        assertFalse(storm.canGoBack("main"));
        // b.txt is relative and resolves against the viewport's current address, base/a.txt.
        storm.renderContent("b.txt", null, "main");
        waitFor(() -> r.ended(2));
        assertEquals("text of /b.txt\nsecond line\n", text(shown(storm, "main")));
        assertTrue(storm.canGoBack("main"));
        assertFalse(storm.canGoForward("main"));

        storm.goBack("main");
        waitFor(() -> r.ended(3));
        assertEquals("text of /a.txt\nsecond line\n", text(shown(storm, "main")));
        assertFalse(storm.canGoBack("main"));
        assertTrue(storm.canGoForward("main"));

        storm.goForward("main");
        waitFor(() -> r.ended(4));
        assertEquals(base + "/b.txt", storm.findViewportByName("main").getLocation());
        // The reload counts as a load of its own, the fifth end, and leaves the location at b.txt.
        storm.reload("main");
        waitFor(() -> r.ended(5));
        assertEquals(base + "/b.txt", storm.findViewportByName("main").getLocation());
        assertFalse(storm.canGoForward("main"));

        // a new load after going back drops the forward entries
        storm.goBack("main");
        waitFor(() -> r.ended(6));
        storm.renderContent("c.txt", null, "main");
        waitFor(() -> r.ended(7));
        assertFalse(storm.canGoForward("main"));
        storm.goBack("main");
        waitFor(() -> r.ended(8));
        // Back from c.txt lands on a.txt, so c.txt took the place of b.txt after a.txt.
        assertEquals(base + "/a.txt", storm.findViewportByName("main").getLocation());
    }

    static StormBase probeStorm(Recorder r)
    {
        StormBase storm = new StormBase();
        // The default table plus text/x-probe mapped to ProbePilot; tests ask for that type in
        // renderContent in place of the server's text/plain.
        DefaultFactory f = new DefaultFactory();
        f.loadDefaultResources();
        f.addPilot(new String[] { "text/x-probe" }, ProbePilot.class.getName());
        storm.setPilotFactory(f);
        storm.setViewportCallback(r);
        return storm;
    }

    @Test
    public void viewportsStopCloseAndAnchors() throws Exception
    {
        Recorder r = new Recorder();
        StormBase storm = probeStorm(r);
        storm.renderContent(base + "/a.txt", "text/x-probe", "main");
        waitFor(() -> r.ended(1));
        assertEquals("loaded", storm.getViewportState("main"));
        ProbePilot p = (ProbePilot) storm.findViewportByName("main").getPilot();

        // A fragment the pilot reports as existing goes straight to gotoRef on the same pilot and
        // adds a history entry, but starts no new content load, so contentLoading=begin still
        // appears only once.
        storm.renderContent("#top", "text/x-probe", "main");
        assertEquals("top", p.gotRef);
        assertTrue(storm.canGoBack("main"));
        assertEquals(1, new Vector<>(r.messages).stream().filter(m -> m.equals("contentLoading=begin")).count());

        // _blank opens a new unnamed viewport and other opens one named other; both go through
        // createTopLevelContainer, so opened then holds main, the blank one and other.
        storm.renderContent(base + "/b.txt", null, "_blank");
        storm.renderContent(base + "/c.txt", null, "other");
        waitFor(() -> r.ended(3));
        assertEquals(3, r.opened.size());
        assertEquals("", r.opened.get(1).getName());
        assertSame(r.opened.get(2), storm.findViewportByName("other"));
        // The unnamed viewport is still found by its id.
        assertSame(r.opened.get(1), storm.findViewportByName(r.opened.get(1).getId()));
        Vector<Viewport> all = new Vector<>();
        storm.getAllViewports(all);
        assertEquals(3, all.size());

        r.messages.clear();
        // Stopping a viewport whose load has already ended sends only a stop message.
        storm.stopLoading("other");
        assertEquals("[contentLoading=stop]", r.messages.toString());

        // Closing one viewport by id and one by name leaves only main.
        storm.closeViewport(r.opened.get(1).getId());
        storm.closeViewport("other");
        assertNull(storm.findViewportByName("other"));
        all.clear();
        storm.getAllViewports(all);
        assertEquals(1, all.size());
    }

    @Test
    public void textZoomAndPrinting() throws Exception
    {
        StormBase storm = new StormBase();
        Recorder r = new Recorder();
        storm.setViewportCallback(r);
        storm.renderContent(base + "/a.txt", null, "main");
        waitFor(() -> r.ended(1));
        ice.pilots.text.ThePilot p = (ice.pilots.text.ThePilot) storm.findViewportByName("main").getPilot();
        java.awt.TextArea area = (java.awt.TextArea) shown(storm, "main");
        // The font follows the zoom in proportion: 512 gives size 24 and 256 gives size 12.
        p.setZoom(512);
        assertEquals(24, area.getFont().getSize());
        p.setZoom(256);
        assertEquals(12, area.getFont().getSize());
        // Zoom goes back to 512 before printing, while the page height below is measured with the
        // default font.
        p.setZoom(512);

        StormPrinter printer = p.createPrinter();
        int line = area.getFontMetrics(ice.pilots.text.ThePilot.getDefaultFont()).getHeight();
        // Each page is 400 wide and one line of the default font plus 10 pixels high; the two-line
        // text takes two pages.
        printer.setPageSize(400, 10 + line);
        BufferedImage page = new BufferedImage(400, 10 + line, BufferedImage.TYPE_INT_RGB);
        int pages = 0;
        // layoutNextPage comes before each printPage and returns false once nothing is left to
        // print.
        while (printer.layoutNextPage()) {
            java.awt.Graphics g = page.getGraphics();
            g.setColor(java.awt.Color.white);
            // The page is cleared to white before each print, so the ink check sees only the last
            // page.
            g.fillRect(0, 0, 400, 10 + line);
            printer.printPage(g);
            pages++;
        }
        assertEquals(2, pages);
        boolean ink = false;
        // Scans the top line band of the last printed page for a pure black pixel, which shows
        // that text was drawn.
        for (int x = 0; x < 400 && !ink; x++)
            for (int y = 0; y < line && !ink; y++)
                ink = page.getRGB(x, y) == 0xff000000;
        assertTrue(ink);
    }

    @Test
    public void lowMemoryThreadCallsThePilots() throws Exception
    {
        Recorder r = new Recorder();
        // Set only while probeStorm builds the engine and cleared in finally, so the 20 ms period
        // applies to this engine and not to those of other tests.
        System.setProperty("ice.browser.memoryCheck.period", "20");
        StormBase storm;
        try {
            storm = probeStorm(r);
        } finally {
            System.clearProperty("ice.browser.memoryCheck.period");
        }
        storm.renderContent(base + "/a.txt", "text/x-probe", "main");
        waitFor(() -> r.ended(1));
        // lowMemoryCalls is static and shared by every ProbePilot, so the test compares it with
        // its value before the pressure.
        int before = ProbePilot.lowMemoryCalls;
        Vector<byte[]> hog = new Vector<>();
        ice.util.memory.MemoryManager mm = ice.util.memory.MemoryManager.getInstance();
        // Allocates 1 MiB blocks until the memory manager reports low memory; hog keeps them
        // reachable.
        while (!mm.isLowMemory())
            hog.add(new byte[1 << 20]);
        // The engine's check must then call onLowMemory on the probe pilot.
        waitFor(() -> ProbePilot.lowMemoryCalls > before);
        // Dropping the blocks lets them be collected, so later tests have memory again.
        hog.clear();
    }
}
