package ice.pilots.html4;

/**
 * The text selected in a document: from startOffset in startContainer to endOffset in
 * endContainer, both text nodes in document order.
 */
class Selection
{
    DNode startContainer, endContainer;
    int startOffset, endOffset;

    /**
     * true when n lies within the selection.
     */
    boolean isInside(DNode n)
    {
        if (startContainer == null)
            return false;
        boolean inside = false;
        for (DNode c = startContainer; c != null; c = DNode.following(null, c, false)) {
            if (c == startContainer)
                inside = true;
            if (c == n)
                return inside;
            if (c == endContainer)
                return false;
        }
        return false;
    }

    /**
     * The selected text.
     */
    public String toString()
    {
        if (startContainer == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (DNode c = startContainer; c != null; c = DNode.following(null, c, false)) {
            if (c instanceof DTextNode) {
                String s = ((DTextNode) c).getData();
                int from = (c == startContainer) ? Math.min(startOffset, s.length()) : 0;
                int to = (c == endContainer) ? Math.min(endOffset, s.length()) : s.length();
                if (from < to)
                    sb.append(s, from, to);
            }
            if (c == endContainer)
                break;
        }
        return sb.toString();
    }
}
