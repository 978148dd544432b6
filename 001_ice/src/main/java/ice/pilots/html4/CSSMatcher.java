package ice.pilots.html4;

/**
 * Finds the styles of the elements of a document for a medium ("screen", "print", "none").
 */
class CSSMatcher
{
    final String media;
    final StormData sdata;
    final DDocument doc;

    CSSMatcher(String media, StormData sdata, DDocument doc)
    {
        this.media = media;
        this.sdata = sdata;
        this.doc = doc;
    }
}
