/*
 * Maps content types to pilot class names and script names to scripter classes, and makes
 * instances of them by reflection. Lookups walk the registration vectors in order, so the first
 * entry that matches wins. createPilot gets a class name from pilotClassName, which falls back to
 * the not-supported pilot. If that class cannot be made, createPilot tries the not-supported pilot
 * once more, so it returns null only when that class also fails. Nothing is registered until
 * loadDefaultResources or addPilot is called.
 */
package ice.storm;

import ice.debug.Debug;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The pilots and scripters of the engine, found by content type or name. A type that no pilot
 * shows, and a pilot class that cannot be loaded, get the not-supported pilot.
 */
public class DefaultFactory implements PilotFactory, URLClassLoaderFactory
{
    static final String NOT_SUPPORTED = "ice.pilots.notsupported.ThePilot";

    private final Vector pilots = new Vector();
    private final Vector scripters = new Vector();
    /**
     * Starts as NOT_SUPPORTED; setNotSupportedPilot replaces it for both the lookup fallback and
     * the fallback after a failed load.
     */
    private String notSupportedPilot = NOT_SUPPORTED;

    public DefaultFactory()
    {
    }

    /**
     * The engine's own pilots.
     */
    public void loadDefaultResources()
    {
        // PilotInfo lowercases the asked type and drops its parameters, so "Text/HTML; charset=x"
        // matches this lowercase entry.
        addPilot(new String[] { "text/html" }, "ice.pilots.html4.ThePilot");
        addPilot(new String[] { "text/plain" }, "ice.pilots.text.ThePilot");
        addPilot(new String[] { "application/pdf" }, "ice.pilots.pdf.ThePilot");
        addPilot(new String[] { "application/x-java-applet" }, "ice.pilots.applet.ThePilot");
        // the names of javascript: URLs, of handlers, and of the language and type of script
        // elements
        scripters.addElement(new ScripterInfo(new String[] { "javascript", "ecmascript", "jscript",
            "livescript", "javascript1.1", "javascript1.2", "javascript1.3", "javascript1.4", "javascript1.5" },
            "ice.scripters.JavaScripter"));
    }

    /**
     * The pilot of content that no other pilot shows, and of turned-off types.
     */
    public void setNotSupportedPilot(String className)
    {
        notSupportedPilot = className;
    }

    void addPilot(String[] contentTypes, String className)
    {
        pilots.addElement(new PilotInfo(contentTypes, className));
    }

    private String pilotClassName(String contentType)
    {
        // The first registered pilot that takes the type wins, so a later addPilot for the same
        // type is never chosen.
        for (int i = 0; i < pilots.size(); i++) {
            PilotInfo pi = (PilotInfo) pilots.elementAt(i);
            if (pi.isSupportedContentType(contentType))
                return pi.className;
        }
        // A null type also ends here, since isSupportedContentType is false for null.
        return notSupportedPilot;
    }

    private static Pilot newPilot(String className)
    {
        try {
            // Catching Throwable turns a missing class, a missing no-arg constructor or a class
            // that is not a Pilot into null.
            return (Pilot) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            if (Debug.trace)
                Debug.trace("No pilot " + className + ": " + t);
            return null;
        }
    }

    public Enumeration getAllPilotInfos()
    {
        return pilots.elements();
    }

    public boolean isContentTypeSupported(Pilot current, ContentLoader cl, String type)
    {
        // A given loader's type takes the place of the type argument.
        if (cl != null)
            type = cl.getContentType();
        // Compares class names, so for an unknown type such as "image/png" the lookup yields the
        // not-supported name, and a current not-supported pilot is reported as supporting it.
        return current.getClass().getName().equals(pilotClassName(type));
    }

    public Pilot createPilot(String contentType)
    {
        Pilot p = newPilot(pilotClassName(contentType));
        return (p != null) ? p : newPilot(notSupportedPilot);
    }

    public Pilot createPilot(ContentLoader cl)
    {
        return createPilot(cl.getContentType());
    }

    public ScripterInfo getScripterInfo(String name)
    {
        for (int i = 0; i < scripters.size(); i++) {
            ScripterInfo si = (ScripterInfo) scripters.elementAt(i);
            // The first scripter with the name decides; when it is disabled, the result is null
            // even if a later one has the name.
            if (si.hasName(name))
                return si.isEnabled() ? si : null;
        }
        return null;
    }

    public Scripter createScripter(String name)
    {
        ScripterInfo si = getScripterInfo(name);
        if (si == null)
            return null;
        try {
            return (Scripter) Class.forName(si.className).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            if (Debug.trace)
                Debug.trace("No scripter " + si.className + ": " + t);
            return null;
        }
    }

    public Enumeration getAllScripterInfos()
    {
        return scripters.elements();
    }

    public ClassLoader createURLClassLoader(URL[] urls)
    {
        // The parent is the loader of this class, so by the usual parent-first delegation, classes
        // it can load are found before the urls.
        return new URLClassLoader(urls, getClass().getClassLoader());
    }
}
