package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * The Swing document panes.
 */
public class TheFactory extends ComponentFactory
{
    public TheFactory()
    {
    }

    public String getMedia()
    {
        return "screen";
    }

    public DocPaneXml createDocPane()
    {
        return new DocView(this);
    }
}
