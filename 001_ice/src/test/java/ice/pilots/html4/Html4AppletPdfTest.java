/*
 * Runs applets and PDF documents in the browser that Html4LayoutTest opens, serving every page
 * from Html4DocumentTest's pages and types tables. open() compiles the Hello applet at runtime and
 * serves its class under /applets/; each applet notes its lifecycle steps in the system property
 * applet.events, which the tests read through events(). Loading happens asynchronously, so tests
 * poll with waitFor instead of asserting at once. The PDF test builds a two-page document in
 * memory, checks painting and zoom, then loads a broken one.
 */
package ice.pilots.html4;

import static ice.storm.StormTest.waitFor;
import static org.junit.Assert.*;

import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Applets in pages and PDF documents, shown in the window of the layout test.
 */
public class Html4AppletPdfTest
{
    /** An applet that notes what happens to it in the system property "applet.events". */
    static final String APPLET = "import java.applet.*;\n"
        + "public class Hello extends Applet {\n"
        + "  static synchronized void note(String s) { System.setProperty(\"applet.events\", System.getProperty(\"applet.events\", \"\") + s + \";\"); }\n"
        + "  public void init() {\n"
        + "    note(getParameter(\"name\") + \" init \" + getParameter(\"TEXT\") + \" \" + getDocumentBase() + \" \" + getCodeBase());\n"
        + "    if (getParameter(\"fail\") != null) throw new RuntimeException(\"init fails\");\n"
        + "  }\n"
        + "  public void start() {\n"
        + "    note(getParameter(\"name\") + \" start\");\n"
        + "    showStatus(\"status of \" + getParameter(\"name\"));\n"
        + "    Applet other = getAppletContext().getApplet(\"one\");\n"
        + "    for (int i = 0; i < 50 && other == null && \"two\".equals(getParameter(\"name\")); i++) {\n"
        + "      try { Thread.sleep(100); } catch (InterruptedException e) {}\n"
        + "      other = getAppletContext().getApplet(\"one\");\n"
        + "    }\n"
        + "    if (other != null && other != this) note(\"two found one \" + (other.getClass().getClassLoader() == getClass().getClassLoader()));\n"
        + "    if (getAudioClip(getCodeBase()) != null) note(getParameter(\"name\") + \" clip\");\n"
        + "    if (getParameter(\"go\") != null) try { getAppletContext().showDocument(new java.net.URL(getDocumentBase(), getParameter(\"go\"))); } catch (Exception e) {}\n"
        + "  }\n"
        + "  public void stop() { note(getParameter(\"name\") + \" stop\"); }\n"
        + "  public void destroy() { note(getParameter(\"name\") + \" destroy\"); }\n"
        + "}\n";

    @BeforeClass
    public static void open() throws Exception
    {
        // The browser must be open before any page is served and rendered.
        Html4LayoutTest.open();
        File dir = Files.createTempDirectory("applet").toFile();
        File source = new File(dir, "Hello.java");
        Files.write(source.toPath(), APPLET.getBytes());
        // --release 8 compiles against an API that still has java.applet; null streams mean the
        // standard ones, and exit code 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn", source.getPath()));
        // With no -d option the class lands beside its source; it is served at the path the
        // codebase applets/ resolves to.
        Html4DocumentTest.pages.put("/applets/Hello.class", Files.readAllBytes(new File(dir, "Hello.class").toPath()));
        Html4DocumentTest.types.put("/applets/Hello.class", "application/octet-stream");
    }

    @AfterClass
    public static void close()
    {
        Html4LayoutTest.close();
    }

    static String events()
    {
        // Empty until some applet has noted something.
        return System.getProperty("applet.events", "");
    }

    @Test
    public void anAppletRunsInItsBoxAndStopsWhenThePageIsLeft() throws Exception
    {
        // Cleared so notes from earlier tests cannot satisfy the waits.
        System.clearProperty("applet.events");
        Vector<String> status = Html4LayoutTest.values("statusLine");
        Html4DocumentTest.pages.put("/after.html", "<body>after".getBytes());
        // The page sets param text while the applet reads TEXT, so the expected note shows names
        // matched ignoring case; codebase applets/ resolves against the page's URL to
        // site/applets/.
        Html4DocumentTest.pages.put("/applet.html", ("<body><applet code=Hello.class codebase=applets/ width=200 height=80>"
            + "<param name=name value=one><param name=text value='the text'><param name=go value=after.html></applet>").getBytes());
        Html4LayoutTest.storm.renderContent(Html4DocumentTest.site + "/applet.html", null, "main");
        String site = Html4DocumentTest.site;
        waitFor(() -> events().contains("one start"));
        String started = "one init the text " + site + "/applet.html " + site + "/applets/;one start;";
        assertTrue(events(), events().contains(started));
        waitFor(() -> status.contains("status of one"));
        // showDocument navigates the page, which stops and destroys the applet
        Html4LayoutTest.shown("/after.html");
        // Searching only after the started note ties the stop and destroy notes to this run.
        waitFor(() -> events().substring(events().indexOf(started)).contains("one stop;one destroy;"));
    }

    @Test
    public void appletsFindEachOtherAndGetAudioClips() throws Exception
    {
        System.clearProperty("applet.events");
        // The codebases applets and applets/ are written differently, yet the note two found one
        // true shows the applets share one class loader; applet two polls up to 50 times, 100 ms
        // apart, for one.
        ThePilot p = Html4LayoutTest.show("/two.html", "<body><applet code=Hello.class codebase=applets width=50 height=50 name=one>"
            + "<param name=name value=one></applet><applet code=Hello.class codebase=applets/ width=50 height=50 name=two>"
            + "<param name=name value=two></applet><applet code=Missing.class width=50 height=50></applet><p id=p>page</p>");
        // two applets of one codebase share their class loader; a missing class leaves the page as it is
        waitFor(() -> events().contains("two found one true") && events().contains("one clip"));
        // Missing.class is not served, yet the page's text is intact.
        assertEquals("page", p.getDDocument().getElementById("p").getTextContent());

        // an applet whose init fails is let go with its page
        Html4DocumentTest.pages.put("/failing.html", "<body><applet code=Hello.class codebase=applets width=50 height=50><param name=name value=bad><param name=fail value=yes></applet>".getBytes());
        Html4LayoutTest.storm.renderContent(Html4DocumentTest.site + "/failing.html", null, "main");
        waitFor(() -> events().contains("bad init"));
        Html4LayoutTest.show("/fine.html", "<body>fine");
        // Leaving the page must end the thread named Hello-handler.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Hello-handler")));
    }

    /**
     * Two 200 by 150 pages, each filled red, saved to bytes; try-with-resources closes the
     * document.
     */
    static byte[] pdf() throws Exception
    {
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(new PDRectangle(200, 150));
                d.addPage(page);
                try (PDPageContentStream c = new PDPageContentStream(d, page)) {
                    c.setNonStrokingColor(1f, 0f, 0f);
                    c.addRect(0, 0, 200, 150);
                    c.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aPdfShowsItsPagesAndZooms() throws Exception
    {
        Html4DocumentTest.pages.put("/doc.pdf", pdf());
        Html4DocumentTest.types.put("/doc.pdf", "application/pdf");
        Html4LayoutTest.storm.renderContent(Html4DocumentTest.site + "/doc.pdf", null, "main");
        Viewport v = Html4LayoutTest.storm.findViewportByName("main");
        // Waits for the PDF pilot to take the viewport and for the viewport to report loaded.
        waitFor(() -> v.getPilot() instanceof ice.pilots.pdf.ThePilot && "loaded".equals(Html4LayoutTest.storm.getViewportState("main")));
        Container viewer = (Container) v.getPilotComponent();
        Component pages = viewer.getComponent(0);
        // Two 150-high pages and 10 for each at the starting zoom.
        waitFor(() -> pages.getPreferredSize().height == 2 * 150 + 2 * 10);
        BufferedImage img = new BufferedImage(200, 320, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> pages.paint(img.getGraphics()));
        // Centres of the two pages; the second starts at 160, after the first page and its 10.
        assertEquals(0xff0000, img.getRGB(100, 75) & 0xffffff);
        assertEquals(0xff0000, img.getRGB(100, 160 + 75) & 0xffffff);
        // 512 makes the pages 400 wide, twice their 200; the zoom is then set to 256.
        SwingUtilities.invokeAndWait(() -> ((ice.pilots.pdf.ThePilot) v.getPilot()).setZoom(512));
        waitFor(() -> pages.getPreferredSize().width == 400);
        SwingUtilities.invokeAndWait(() -> ((ice.pilots.pdf.ThePilot) v.getPilot()).setZoom(256));

        // a broken document is an error, and the next one shows
        Vector<String> loading = Html4LayoutTest.values("contentLoading");
        Html4DocumentTest.pages.put("/broken.pdf", "not a pdf".getBytes());
        Html4DocumentTest.types.put("/broken.pdf", "application/pdf");
        Html4LayoutTest.storm.renderContent(Html4DocumentTest.site + "/broken.pdf", null, "main");
        // The broken bytes make the load end in error.
        waitFor(() -> loading.contains("error"));
        // without the earlier document's pages
        assertEquals(0, pages.getPreferredSize().height);
        Html4LayoutTest.show("/fine.html", "<body>fine");
        // a pilot whose viewer was never made is disposed all the same
        new ice.pilots.pdf.ThePilot().dispose();
    }
}
