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
}
