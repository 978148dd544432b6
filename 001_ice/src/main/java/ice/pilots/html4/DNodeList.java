package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A live list: the children of a node, or the elements below a node with a tag name ("*" for
 * all), in document order.
 */
class DNodeList implements NodeList
{
    private final DNode root;
    private final String tagName;

    /**
     * The children of parent.
     */
    DNodeList(DNode parent)
    {
        root = parent;
        tagName = null;
    }

    DNodeList(DNode root, String tagName)
    {
        this.root = root;
        this.tagName = tagName;
    }

    private Vector nodes()
    {
        Vector v = new Vector();
        if (tagName == null) {
            for (DNode n = root.first; n != null; n = n.next)
                v.addElement(n);
        } else {
            collect(root, v);
        }
        return v;
    }

    private void collect(DNode n, Vector v)
    {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DElement
                && (tagName.equals("*") || tagName.equalsIgnoreCase(((DElement) c).getTagName())))
                v.addElement(c);
            collect(c, v);
        }
    }

    public Node item(int index)
    {
        Vector v = nodes();
        return (index >= 0 && index < v.size()) ? (Node) v.elementAt(index) : null;
    }

    public int getLength()
    {
        return nodes().size();
    }
}
