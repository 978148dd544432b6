package ice.pilots.html4;

/**
 * A search for text in a document and its layout.
 */
public class Search
{
    private final DDocument doc;
    private final CSSLayout cssLayout;

    Search(DDocument doc, CSSLayout cssLayout)
    {
        this.doc = doc;
        this.cssLayout = cssLayout;
    }
}
