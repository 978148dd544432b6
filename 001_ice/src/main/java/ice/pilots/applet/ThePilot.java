package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

/**
 * Shows an applet: the loader's location is the applet's class, its parameters the values of the
 * element that embeds it (codebase, archive, docbase and the params). The viewer loads the class,
 * and starts the applet in the pilot's panel; it is stopped and destroyed with the pilot.
 */
public class ThePilot extends Pilot
{
    private static AudioClipCallback audioClipCallback;

    AppletViewer viewer;
    private final Panel panel = new Panel(new BorderLayout());

    public ThePilot()
    {
    }

    /**
     * Where the applets' audio clips come from; null for the viewer's own.
     */
    public static AudioClipCallback getAudioClipCallback()
    {
        return audioClipCallback;
    }

    public static void setAudioClipCallback(AudioClipCallback callback)
    {
        audioClipCallback = callback;
    }

    public Component createComponent()
    {
        return panel;
    }

    public void clear(String contentType)
    {
    }

    public void parse(ContentLoader cl)
    {
        if (viewer != null)
            viewer.doStop();
        viewer = AppletViewer.create();
        viewer.init(this, panel);
        viewer.loadApplet(cl);
        viewer.doStart();
    }

    /**
     * The running applet, or null.
     */
    Applet getApplet()
    {
        return (viewer == null) ? null : viewer.getAppletComponent();
    }

    public void dispose()
    {
        if (viewer != null)
            viewer.doStop();
        super.dispose();
    }
}
