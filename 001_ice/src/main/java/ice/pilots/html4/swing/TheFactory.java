/*
 * Supplies the Swing document pane: each createDocPane call returns a new DocView built with this
 * factory.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * The Swing document panes.
 */
public class TheFactory extends ComponentFactory
{
    public DocPaneXml createDocPane()
    {
        return new DocView(this);
    }
}
