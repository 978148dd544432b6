/*
 * Checks engine rules that need no page loaded: how DefaultFactory picks a pilot class from a
 * content type and when it falls back to the not-supported pilot, how UrlMaster resolves addresses
 * against a base, and how viewports in a tree are found by id or by name.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.io.File;

import ice.util.alg.Session;

import org.junit.Test;

/**
 * The rules under the engine: the content-type table, URL resolution and viewport names.
 */
public class StormRulesTest
{
    @Test
    public void contentTypesChooseThePilotAndFallBack()
    {
        DefaultFactory f = new DefaultFactory();
        // Fills the content-type table; createPilot is only called after this.
        f.loadDefaultResources();
        // Case and parameters such as charset do not affect the lookup, so 'Text/Plain;
        // charset=UTF-8' picks the text pilot.
        Pilot text = f.createPilot("Text/Plain; charset=UTF-8");
        assertEquals("ice.pilots.text.ThePilot", text.getClass().getName());
        assertEquals("ice.pilots.notsupported.ThePilot", f.createPilot("application/x-unknown").getClass().getName());
        // application/disabled falls back just as an unknown type does.
        assertEquals("ice.pilots.notsupported.ThePilot", f.createPilot("application/disabled").getClass().getName());
        // a pilot class that is not there
        f.addPilot(new String[] { "text/x-missing" }, "ice.pilots.missing.ThePilot");
        // A registered class that cannot be loaded also falls back, without throwing.
        assertEquals("ice.pilots.notsupported.ThePilot", f.createPilot("text/x-missing").getClass().getName());

        assertTrue(f.isContentTypeSupported(text, null, "text/plain"));
        assertFalse(f.isContentTypeSupported(text, null, "image/png"));
        StormBase storm = new StormBase();
        // A new StormBase reports text/plain enabled and image/png not, and disabling text/plain
        // takes effect at once.
        assertTrue(storm.isMimeTypeEnabled("text/plain"));
        assertFalse(storm.isMimeTypeEnabled("image/png"));
        storm.setMimeTypeEnabled("text/plain", false);
        assertFalse(storm.isMimeTypeEnabled("text/plain"));
    }

    @Test
    public void locationsResolveAgainstTheBase() throws Exception
    {
        Session session = new Session();
        UrlMaster m = UrlMaster.get(session);
        // get returns one UrlMaster per session.
        assertSame(m, UrlMaster.get(session));
        // A relative name replaces the last path segment, a leading slash replaces the whole path,
        // a bare fragment keeps the base, and an absolute address ignores the base.
        assertEquals("http://h/a/c.txt", m.resolve("http://h/a/b.txt", "c.txt"));
        assertEquals("http://h/c.txt", m.resolve("http://h/a/b.txt", "/c.txt"));
        assertEquals("http://h/a/b.txt#top", m.resolve("http://h/a/b.txt", "#top"));
        assertEquals("ftp://x/y", m.resolve("http://h/a/b.txt", "ftp://x/y"));
        assertEquals("http://www.example.com", m.resolve(null, "www.example.com"));
        File f = File.createTempFile("resolve", ".txt");
        assertEquals(f.toURI().toURL().toExternalForm(), m.resolve(null, f.getPath()));
        // newURL returns null rather than throwing for text with no scheme and no base.
        assertNull(m.newURL(null, "no scheme"));
    }

    @Test
    public void viewportsAreFoundByIdOrName()
    {
        StormBase storm = new StormBase();
        Viewport top = new Viewport(storm, "top");
        Viewport frame = new Viewport(storm, null);
        Viewport inner = new Viewport(storm, "inner");
        top.addChild(frame);
        frame.addChild(inner);
        // An unnamed viewport reports an empty name but has an id of its own, and
        // findViewportByName also finds it by that id.
        assertEquals("", frame.getName());
        assertNotEquals(top.getId(), frame.getId());
        // The search from top reaches nested children; inner sits two levels down.
        assertSame(inner, top.findViewportByName("inner"));
        assertSame(frame, top.findViewportByName(frame.getId()));
        assertNull(top.findViewportByName(null));
        assertSame(top, inner.getTopParent());
        assertNull(frame.getNextSibling());
    }
}
