/*
 * Keeps a text node's DOM data as given and, on each change, rebuilds the layout text and its
 * break offsets from it. Every DOM edit (append, insert, delete, replace, split) builds a new
 * whole string and goes through setData, which also calls the document's mutate when the node has
 * a document. Offsets are checked against the raw data, not the layout text.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A run of text. Its layout form is text: the characters as shown (white space collapsed unless
 * the text is preformatted) with breakOffset, where a line may break: after each space, before
 * the character at breakOffset[i]; preformatted text breaks only after its line feeds, which are
 * negative entries: -i for a line feed at index i - 1.
 */
public class DTextNode extends DNode implements Text
{
    /**
     * The string as set; getLength and the offsets of the DOM methods count in it, not in text.
     */
    private String data;
    private boolean preformatted;
    char[] text;
    int numBreaks;
    int[] breakOffset;

    DTextNode(DDocument doc, String data, boolean preformatted)
    {
        super(doc, Names.TEXT_NODE);
        this.preformatted = preformatted;
        setDataInternal(data);
    }

    private void setDataInternal(String s)
    {
        data = s;
        StringBuffer sb = new StringBuffer(s.length());
        // At most one break per input character, so this array always has room.
        int[] breaks = new int[s.length() + 1];
        int n = 0;
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (preformatted) {
                // Carriage returns are dropped, so "a\r\nb" shows as "a\nb" with one break, -2.
                if (c == '\r')
                    continue;
                if (c == '\n') {
                    sb.append(c);
                    breaks[n++] = -sb.length();
                    continue;
                }
                sb.append(c);
            } else if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                // A run of white space of any kind becomes one space followed by one break: "a \t
                // b" gives "a b" and break 2.
                if (!space) {
                    sb.append(' ');
                    breaks[n++] = sb.length();
                    space = true;
                }
            } else {
                sb.append(c);
                // Only another character ends the run; since space starts false, leading white
                // space still yields one space.
                space = false;
            }
        }
        text = sb.toString().toCharArray();
        numBreaks = n;
        breakOffset = breaks;
    }

    /**
     * true when the node shows nothing: no characters, or only one collapsed space.
     */
    boolean isEmpty()
    {
        return text.length == 0 || (!preformatted && text.length == 1 && text[0] == ' ');
    }

    public String getData()
    {
        return data;
    }

    public void setData(String s)
    {
        setDataInternal(s);
        // A node with no document only rebuilds its text.
        if (doc != null)
            doc.mutate();
    }

    public int getLength()
    {
        return data.length();
    }

    public String getNodeName()
    {
        return "#text";
    }

    public short getNodeType()
    {
        return Node.TEXT_NODE;
    }

    public String getNodeValue()
    {
        return data;
    }

    public void setNodeValue(String s)
    {
        setData(s);
    }

    public String substringData(int offset, int count)
    {
        check(offset);
        // count may run past the end; the substring then stops at the end of the data.
        return data.substring(offset, Math.min(data.length(), offset + count));
    }

    public void appendData(String s)
    {
        setData(data + s);
    }

    public void insertData(int offset, String s)
    {
        check(offset);
        setData(data.substring(0, offset) + s + data.substring(offset));
    }

    public void deleteData(int offset, int count)
    {
        replaceData(offset, count, "");
    }

    public void replaceData(int offset, int count, String s)
    {
        check(offset);
        setData(data.substring(0, offset) + s + data.substring(Math.min(data.length(), offset + count)));
    }

    private void check(int offset)
    {
        // An offset equal to the length is allowed, as an insert at the end or an empty split.
        if (offset < 0 || offset > data.length())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "offset " + offset);
    }

    public Text splitText(int offset)
    {
        check(offset);
        // rest is made from the whole data before setData cuts this node down, and it keeps the
        // same preformatted setting.
        DTextNode rest = new DTextNode(doc, data.substring(offset), preformatted);
        setData(data.substring(0, offset));
        // Inserting before this node's next sibling puts rest right after it; with no parent, rest
        // stays detached.
        if (parent != null)
            parent.insertDChildBefore(rest, next);
        return rest;
    }

    public boolean isElementContentWhitespace()
    {
        return data.trim().length() == 0;
    }

    public String getWholeText()
    {
        return data;
    }

    public Text replaceWholeText(String content)
    {
        setData(content);
        return this;
    }
}
