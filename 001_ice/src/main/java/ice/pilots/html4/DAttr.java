package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * An attribute: its name id (the tagId), its value and the element it belongs to. The value is a
 * String, or a handler object that a script set.
 */
public class DAttr extends DNode implements Attr
{
    /** the next attribute of the same element */
    DAttr next;
    Object value;
    DNode owner;

    DAttr(DDocument doc, int nameId)
    {
        super(doc, nameId);
    }

    Object clone(boolean deep)
    {
        DAttr copy = (DAttr) super.clone(deep);
        copy.next = null;
        copy.owner = null;
        return copy;
    }

    public String getName()
    {
        return doc.names.getAttrName(tagId);
    }

    public String getNodeName()
    {
        return getName();
    }

    public String getLocalName()
    {
        return getName();
    }

    public short getNodeType()
    {
        return Node.ATTRIBUTE_NODE;
    }

    public String getValue()
    {
        return (value == null) ? null : value.toString();
    }

    public void setValue(String v)
    {
        if (owner != null)
            owner.setDAttr(tagId, v, true);
        else
            value = v;
    }

    public String getNodeValue()
    {
        return getValue();
    }

    public void setNodeValue(String v)
    {
        setValue(v);
    }

    public String getTextContent()
    {
        return getValue();
    }

    public boolean getSpecified()
    {
        return true;
    }

    public Element getOwnerElement()
    {
        return (owner instanceof Element) ? (Element) owner : null;
    }

    public Node getParentNode()
    {
        return null;
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    public boolean isId()
    {
        return tagId == 50;
    }
}
