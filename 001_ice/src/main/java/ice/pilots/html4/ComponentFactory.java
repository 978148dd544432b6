package ice.pilots.html4;

import ice.util.Defs;

/**
 * Makes the document panes of a widget toolkit (ice.pilots.html4.&lt;toolkit&gt;.TheFactory).
 */
public abstract class ComponentFactory
{
    /**
     * A mouse button setting (such as ice.pilots.html4.selectButton): "left" or "1" gives 0,
     * "right" or "3" gives 1, "none" gives -1; anything else dflt.
     */
    public static int parseButton(String value, int dflt)
    {
        if (value == null)
            return dflt;
        value = value.trim().toLowerCase();
        if (value.equals("left") || value.equals("1"))
            return 0;
        if (value.equals("right") || value.equals("3"))
            return 1;
        if (value.equals("none"))
            return -1;
        return dflt;
    }

    /**
     * The medium the panes show documents on: "screen".
     */
    public String getMedia()
    {
        return "screen";
    }

    public abstract DocPaneXml createDocPane();

    public void dispose()
    {
    }
}
