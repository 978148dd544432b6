package ice.pilots.html4;

/**
 * An element that links with its href: a and area.
 */
public class DHrefElement extends DElement
{
    DHrefElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }
}
