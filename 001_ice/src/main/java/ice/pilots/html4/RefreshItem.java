package ice.pilots.html4;

/**
 * A meta refresh: loads url into the document's viewport, unless another document came first.
 */
class RefreshItem extends DocAction
{
    private final String url;

    RefreshItem(DDocument doc, String url, int millis)
    {
        super(doc);
        this.url = url;
    }

    protected void doit(DDocument doc)
    {
        doc.getPilot().renderContent(url, null, null);
    }
}
