package ice.pilots.applet.jdk12;

import ice.pilots.applet.AppletViewer;

import java.util.Iterator;

/**
 * The applet viewer on a JDK whose AppletContext lists its stream keys.
 */
public class AppletViewer_jdk12 extends AppletViewer
{
    public AppletViewer_jdk12()
    {
    }

    public Iterator<String> getStreamKeys()
    {
        return getStreams().keySet().iterator();
    }
}
