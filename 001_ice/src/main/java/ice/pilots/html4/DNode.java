/*
 * Keeps one node of the document tree and its links. Children form a singly linked list (first,
 * then next) with a parent pointer and no back or last pointers, so reaching a previous sibling or
 * the last child means walking the list. Attributes form another singly linked list through
 * DAttr.next, and listeners are an array that DNodeListeners replaces on each change. Tree changes
 * go through insertDChildBefore and removeDChild, and notifying attribute changes go through
 * attrChanged; each ends with doc.mutate() when the node has a document. The org.w3c.dom.Node
 * methods and the script slot innerText are built on these.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A node of the document tree: its document, its name id (tagId: the element, attribute or
 * #text id of Names), its place in the tree, its attributes and its event listeners.
 */
public abstract class DNode extends DynamicObject implements Node, EventTarget, Cloneable
{
    DDocument doc;
    int tagId;
    DNode parent;
    /**
     * First child, or null when there are none; the rest follow through each child's next.
     */
    DNode first;
    DNode next;

    /** the attribute list, linked through DAttr.next */
    private DAttr attrs;

    /** the listeners of this node, in DNodeListeners form */
    Object[] listeners;

    protected DNode(DDocument doc, int tag)
    {
        this.doc = doc;
        this.tagId = tag;
    }

    int getNameId()
    {
        return tagId;
    }

// tree
    DNode getFirstDChild()
    {
        return first;
    }

    DNode getNextDSibling()
    {
        return next;
    }

    DNode getParentDNode()
    {
        return parent;
    }

    DNode getDParent()
    {
        return parent;
    }

    /**
     * Walks from first to the end of the sibling chain, so it costs one step per child; null for a
     * node without children.
     */
    DNode getLastDChild()
    {
        DNode n = first;
        if (n != null) {
            while (n.next != null)
                n = n.next;
        }
        return n;
    }

    DNode getPreviousDSibling()
    {
        // A node without a parent, or the first child, has no previous sibling; otherwise the
        // parent's children are scanned until one points at this node.
        if (parent == null || parent.first == this)
            return null;
        DNode n = parent.first;
        while (n.next != this)
            n = n.next;
        return n;
    }

    /**
     * Inserts n before ref, or at the end when ref is null. A node that has a parent is moved.
     */
    void insertDChildBefore(DNode n, DNode ref)
    {
        // Unlinking from the old parent comes first so n is never in two sibling chains, and so
        // the previous sibling of ref below is found in the list as it stands after the move.
        if (n.parent != null)
            n.parent.removeDChild(n);
        n.parent = this;
        // A null ref appends, e.g. children A, B become A, B, n.
        if (ref == null) {
            DNode last = getLastDChild();
            n.next = null;
            if (last == null)
                first = n;
            else
                last.next = n;
        } else {
            // ref must already be a child of this node, because its predecessor is looked up
            // through ref.parent.
            DNode prev = ref.getPreviousDSibling();
            n.next = ref;
            if (prev == null)
                first = n;
            else
                prev.next = n;
        }
        // A node created without a document changes without any notification.
        if (doc != null)
            doc.mutate();
    }

    void removeDChild(DNode n)
    {
        // A node that is not a child here is ignored without error.
        if (n.parent != this)
            return;
        DNode prev = n.getPreviousDSibling();
        if (prev == null)
            first = n.next;
        else
            prev.next = n.next;
        n.parent = null;
        n.next = null;
        if (doc != null)
            doc.mutate();
    }

    /**
     * The text of n and all below it.
     */
    static void inner_text_r(DNode n, StringBuffer sb)
    {
        // A text node adds its data and stops there; other nodes add their children's text in
        // order, so p holding "a", b("b"), "c" gives "abc".
        if (n instanceof DTextNode) {
            sb.append(((DTextNode) n).getData());
            return;
        }
        for (DNode c = n.first; c != null; c = c.next)
            inner_text_r(c, sb);
    }

    String getInnerText()
    {
        StringBuffer sb = new StringBuffer();
        inner_text_r(this, sb);
        return sb.toString();
    }

    public String getTextContent()
    {
        return getInnerText();
    }

    public void setTextContent(String text)
    {
        // Each removal calls doc.mutate() on its own, and null or empty text leaves the node with
        // no children.
        while (first != null)
            removeDChild(first);
        if (text != null && text.length() > 0)
            insertDChildBefore(doc.createDTextNode(text), null);
    }

    ThePilot getPilot()
    {
        return doc.pilot;
    }

    /**
     * The node after n in document order, within root (null for the whole tree), or null;
     * skipChildren passes over n's children.
     */
    static DNode following(DNode root, DNode n, boolean skipChildren)
    {
        // Goes down to the first child unless skipChildren is set; otherwise climbs until an
        // ancestor with a next sibling is found, without passing root. For root R with children A
        // (child A1) and B: A gives A1, A1 climbs to A and gives B, and B climbs to R, which gives
        // null.
        if (!skipChildren && n.first != null)
            return n.first;
        while (n != null && n != root && n.next == null)
            n = n.parent;
        return (n == null || n == root) ? null : n.next;
    }

// cloning
    public Node cloneNode(boolean deep)
    {
        DNode copy = (DNode) clone(deep);
        // Only the top copy gets afterClone, because clone(true) copies the children without going
        // through cloneNode.
        copy.afterClone(deep);
        return copy;
    }

    /**
     * A copy with copies of the attributes, and of the children when deep; it has no parent and
     * no listeners.
     */
    Object clone(boolean deep)
    {
        DNode copy;
        try {
            // Object.clone copies the fields shallowly, so the copy would share the tree links,
            // listeners and attribute list until they are reset below; doc and tagId stay shared.
            copy = (DNode) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen in practice, since DNode implements Cloneable.
            throw new IllegalStateException(e.toString());
        }
        copy.parent = null;
        copy.next = null;
        copy.first = null;
        copy.listeners = null;
        copy.attrs = null;
        // setDAttr puts each attribute at the head, so the copy's attribute list comes out in
        // reverse order; notify is false, so no change hooks run.
        for (DAttr a = attrs; a != null; a = a.next)
            copy.setDAttr((DAttr) a.clone(true), false);
        if (deep) {
            // Children are appended in order, each through insertDChildBefore, which calls
            // doc.mutate() when the copy has a document.
            for (DNode c = first; c != null; c = c.next)
                copy.insertDChildBefore((DNode) c.clone(true), null);
        }
        return copy;
    }

    protected void afterClone(boolean deep)
    {
    }

// attributes
    DAttr getDAttrListHead()
    {
        return attrs;
    }

    DAttr getDAttr(int id)
    {
        // A negative id matches no attribute.
        if (id < 0)
            return null;
        for (DAttr a = attrs; a != null; a = a.next) {
            if (a.tagId == id)
                return a;
        }
        return null;
    }

    /**
     * Sets the value of attribute id (a String, or a handler object that a script set).
     */
    DAttr setDAttr(int id, Object value, boolean notify)
    {
        // An existing attribute keeps its place in the list and only its value changes; a new one
        // goes to the head with this node as owner.
        DAttr a = getDAttr(id);
        if (a == null) {
            a = new DAttr(doc, id);
            a.owner = this;
            a.next = attrs;
            attrs = a;
        }
        a.value = value;
        if (notify)
            attrChanged(a);
        return a;
    }

    /**
     * @return the attribute of the same name that a replaced, or null
     */
    DAttr setDAttr(DAttr a, boolean notify)
    {
        // Any attribute with the same id is unlinked first, so each id appears at most once; the
        // given one then becomes the head.
        DAttr old = getDAttr(a.tagId);
        if (old != null)
            unlink(old);
        a.owner = this;
        a.next = attrs;
        attrs = a;
        if (notify)
            attrChanged(a);
        return old;
    }

    DAttr removeDAttr(int id, boolean notify)
    {
        DAttr a = getDAttr(id);
        if (a != null)
            removeDAttr(a, notify);
        return a;
    }

    DAttr removeDAttr(DAttr a, boolean notify)
    {
        // An attribute that is not in this node's list is left as it is and gives null, with no
        // notification.
        if (!unlink(a))
            return null;
        a.owner = null;
        if (notify)
            attrChanged(a);
        return a;
    }

    private boolean unlink(DAttr a)
    {
        // The head is a special case; otherwise the predecessor is searched for so it can be
        // linked past a, and a.next is cleared afterwards.
        if (attrs == a) {
            attrs = a.next;
        } else {
            DAttr p = attrs;
            while (p != null && p.next != a)
                p = p.next;
            if (p == null)
                return false;
            p.next = a.next;
        }
        a.next = null;
        return true;
    }

    private void attrChanged(DAttr a)
    {
        // The node's own hook sees the change before the document is told of it.
        onDAttrValueChange(a);
        if (doc != null)
            doc.mutate();
    }

    /**
     * Called when the value of an attribute of this node changes.
     */
    protected void onDAttrValueChange(DAttr attr)
    {
    }

    public boolean hasAttributes()
    {
        return attrs != null;
    }

    public NamedNodeMap getAttributes()
    {
        return null;
    }

// script access
    /**
     * The value a script reads as name, or NOT_FOUND.
     */
    Object getSlot(String name, DynEnv env)
    {
        return getDynamicValue(name, env);
    }

    public String toString()
    {
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    /**
     * innerText: the node's text; setting it replaces the children with that text.
     */
    public Object getDynamicValue(String name, DynEnv env)
    {
        // Reading innerText gives the text of all descendant text nodes; other names go to
        // DynamicObject.
        if (name.equals("innerText"))
            return getInnerText();
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if (name.equals("innerText")) {
            // The script value is converted with env.toStr; returning 1 reports the name as
            // handled.
            setTextContent(env.toStr(value));
            return 1;
        }
        return super.setDynamicValue(name, value, env);
    }

// events
    public void addEventListener(String type, EventListener listener, boolean useCapture)
    {
        // The field is replaced by the array DNodeListeners returns, which is unchanged when the
        // same type, phase and listener are already registered.
        listeners = DNodeListeners.addEventListener(listeners, type, useCapture, listener);
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture)
    {
        listeners = DNodeListeners.removeEventListener(listeners, type, useCapture, listener);
    }

    /**
     * @return false when a listener prevented the default action
     */
    public boolean dispatchEvent(Event evt)
    {
        // Only DOMEvent objects are accepted; the event's target becomes this node before the
        // document processes it.
        DOMEvent ev = (DOMEvent) evt;
        ev.target = this;
        doc.processEvent(ev);
        return !ev.isDefaultCancelled();
    }

// org.w3c.dom.Node
    public String getNodeValue()
    {
        return null;
    }

    public void setNodeValue(String value)
    {
    }

    public Node getParentNode()
    {
        return parent;
    }

    public NodeList getChildNodes()
    {
        return new DNodeList(this);
    }

    public Node getFirstChild()
    {
        return first;
    }

    public Node getLastChild()
    {
        return getLastDChild();
    }

    public Node getPreviousSibling()
    {
        return getPreviousDSibling();
    }

    public Node getNextSibling()
    {
        return next;
    }

    public Document getOwnerDocument()
    {
        return doc;
    }

    public Node insertBefore(Node newChild, Node refChild)
    {
        // A refChild that is not a DNode fails the cast here, and one belonging to another parent
        // raises NOT_FOUND_ERR before anything moves.
        if (refChild != null && ((DNode) refChild).parent != this)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
        checkChild(newChild);
        insertDChildBefore((DNode) newChild, (DNode) refChild);
        return newChild;
    }

    public Node replaceChild(Node newChild, Node oldChild)
    {
        // insertBefore raises NOT_FOUND_ERR when oldChild is not a child, so nothing changes in
        // that case.
        insertBefore(newChild, oldChild);
        removeChild(oldChild);
        return oldChild;
    }

    public Node removeChild(Node oldChild)
    {
        if (!(oldChild instanceof DNode) || ((DNode) oldChild).parent != this)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
        removeDChild((DNode) oldChild);
        return oldChild;
    }

    public Node appendChild(Node newChild)
    {
        checkChild(newChild);
        insertDChildBefore((DNode) newChild, null);
        return newChild;
    }

    private void checkChild(Node n)
    {
        // Rejects attributes, documents, nodes from other DOM implementations, and this node or
        // any ancestor, since inserting one would make the tree a cycle.
        if (!(n instanceof DNode) || n instanceof DAttr || n instanceof DDocument)
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "not a child node");
        for (DNode p = this; p != null; p = p.parent) {
            if (p == n)
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "an ancestor");
        }
    }

    public boolean hasChildNodes()
    {
        return first != null;
    }

    public void normalize()
    {
        DNode n = first;
        while (n != null) {
            DNode following = n.next;
            // After a merge the loop stays on n, so a run of text nodes "a", "b", "c" becomes one
            // node "abc"; empty text nodes are not removed.
            if (n instanceof DTextNode && following instanceof DTextNode) {
                ((DTextNode) n).appendData(((DTextNode) following).getData());
                removeDChild(following);
                continue;
            }
            // Nodes that were not merged are normalized below before moving on.
            n.normalize();
            n = following;
        }
    }

    public boolean isSupported(String feature, String version)
    {
        return false;
    }

    public String getNamespaceURI()
    {
        return null;
    }

    public String getPrefix()
    {
        return null;
    }

    public void setPrefix(String prefix)
    {
        throw new DOMException(DOMException.NAMESPACE_ERR, "HTML has no prefixes");
    }

    public String getLocalName()
    {
        return null;
    }

    public String getBaseURI()
    {
        return doc.getBaseUrl();
    }

    public short compareDocumentPosition(Node other)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
    }

    public boolean isSameNode(Node other)
    {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI)
    {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        // A null namespace counts as the default, since HTML nodes here have no namespace.
        return namespaceURI == null;
    }

    public String lookupNamespaceURI(String prefix)
    {
        return null;
    }

    public boolean isEqualNode(Node other)
    {
        // Equality here is identity only, the same as isSameNode.
        return this == other;
    }

    public Object getFeature(String feature, String version)
    {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setUserData");
    }

    public Object getUserData(String key)
    {
        return null;
    }

// the org.w3c.dom.Element methods that DElement leaves to its base
    public void setIdAttribute(String name, boolean isId)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }
}
