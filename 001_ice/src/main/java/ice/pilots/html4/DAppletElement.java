package ice.pilots.html4;

import java.applet.Applet;

/**
 * An applet element, with the applet that runs in it.
 */
public class DAppletElement extends DElement
{
    private Applet applet;

    DAppletElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    public void setApplet(Applet applet)
    {
        this.applet = applet;
    }
}
