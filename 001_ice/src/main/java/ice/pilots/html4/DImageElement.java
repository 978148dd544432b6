package ice.pilots.html4;

/**
 * An img element.
 */
public class DImageElement extends DElement
{
    DImageElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    /**
     * A server-side image map: clicks send their coordinates.
     */
    boolean getIsMap()
    {
        return getDAttr(51) != null;
    }

    /**
     * The first area of the image's client-side map (usemap="#name") that holds (x, y) of the
     * image, or null.
     */
    DAreaElement getArea(int x, int y)
    {
        String use = getAttribute(112);
        if (use == null)
            return null;
        use = use.substring(use.indexOf('#') + 1);
        DNode map = null;
        for (DNode n = doc; n != null && map == null; n = DNode.following(doc, n, false)) {
            if (n instanceof DElement && ((DElement) n).tagId == 55
                && (use.equals(((DElement) n).getAttribute(63)) || use.equals(((DElement) n).getAttribute(50))))
                map = n;
        }
        for (DNode n = map; n != null; n = DNode.following(map, n, false)) {
            if (n instanceof DAreaElement && ((DAreaElement) n).contains(x, y))
                return (DAreaElement) n;
        }
        return null;
    }
}
