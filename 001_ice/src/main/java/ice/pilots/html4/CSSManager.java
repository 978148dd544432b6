package ice.pilots.html4;

/**
 * The style sheets that are not a document's own.
 */
class CSSManager
{
    /**
     * The user's style sheet of a StormBase, applied to every document it shows.
     */
    static DStyleSheet getUserStyle(StormData sdata)
    {
        synchronized (sdata) {
            if (sdata.userStyle == null)
                sdata.userStyle = new DStyleSheet(null);
            return sdata.userStyle;
        }
    }
}
