package ice.pilots.applet;

import java.net.URL;

/**
 * An event of an applet's queue: its kind, and the document to show with its target frame.
 */
class AppletEvent
{
    final int id;
    URL url;
    String targetFrame;
    AppletEvent next;

    AppletEvent(int id)
    {
        this.id = id;
    }

    AppletEvent(int id, URL url, String target)
    {
        this.id = id;
        this.url = url;
        this.targetFrame = target;
    }
}
