/*
 * Supplies the AWT document pane: each createDocPane call returns a new DocView built with this
 * factory.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * The AWT document panes.
 */
public class TheFactory extends ComponentFactory
{
    public DocPaneXml createDocPane()
    {
        return new DocView(this);
    }
}
