/*
 * Shows an element's linked list of attributes as a DOM NamedNodeMap. Lookups and changes go to
 * the element, indexed access walks the list from its head, and the namespace variants ignore the
 * namespace.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;

/**
 * The attributes of an element, as a NamedNodeMap.
 */
class DAttrMap implements NamedNodeMap
{
    private final DElement element;

    DAttrMap(DElement element)
    {
        this.element = element;
    }

    public Node getNamedItem(String name)
    {
        return element.getAttributeNode(name);
    }

    public Node setNamedItem(Node arg)
    {
        if (!(arg instanceof DAttr))
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not an attribute of this document");
        return element.setAttributeNode((DAttr) arg);
    }

    public Node removeNamedItem(String name)
    {
        // Removing a name that is not present throws NOT_FOUND_ERR instead of returning null.
        DAttr a = (DAttr) element.getAttributeNode(name);
        if (a == null)
            throw new DOMException(DOMException.NOT_FOUND_ERR, name);
        return element.removeAttributeNode(a);
    }

    public Node item(int index)
    {
        // Follows index links from the head; past the end the walk stops at null, and a negative
        // index skips the walk and gives null.
        DAttr a = element.getDAttrListHead();
        for (int i = 0; a != null && i < index; i++)
            a = a.next;
        return (index < 0) ? null : a;
    }

    public int getLength()
    {
        // Walks the whole list on every call, so a loop over item(i) up to getLength takes time
        // quadratic in the attribute count.
        int n = 0;
        for (DAttr a = element.getDAttrListHead(); a != null; a = a.next)
            n++;
        return n;
    }

    public Node getNamedItemNS(String namespaceURI, String localName)
    {
        return getNamedItem(localName);
    }

    public Node setNamedItemNS(Node arg)
    {
        return setNamedItem(arg);
    }

    public Node removeNamedItemNS(String namespaceURI, String localName)
    {
        return removeNamedItem(localName);
    }
}
