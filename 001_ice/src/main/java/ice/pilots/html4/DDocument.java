/*
 * Holds the node tree of a shown page, together with its per-response state (HTTP properties,
 * cookies, charset, base target), and reaches the pilot for layout, URLs and scripting. Elements
 * are created by tag id, each in the subclass that serves it. Events go through processEvent in a
 * fixed order: DOM capture, target and bubble listeners, then handler attributes through the
 * pilot's scripter, then the pilot's default handler, and last its persistent listeners. Most DOM
 * Document calls map onto these methods, and the parts this tree does not keep throw
 * NOT_SUPPORTED_ERR.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.util.net.CookieSet;

import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document a pilot shows: the root of its tree, its HTTP properties and cookies, and the
 * dispatch of its events.
 */
public class DDocument extends DNode implements Document, DocumentView
{
    final ThePilot pilot;
    /**
     * Maps tag and attribute names to the numeric ids that nodes store; DAttr and
     * createElement(String) resolve names through it.
     */
    final Names names = new Names();
    private final DOM dom;
    boolean isFrameset;
    CookieSet cookieSet;
    /** 0: no bidirectional text processing */
    int charsetId;
    /**
     * Overwritten by the constructor, and clear leaves it unchanged.
     */
    private boolean htmlMode = true;
    private String charset;
    private String baseTarget;
    private Hashtable httpProperties = new Hashtable();

    DDocument(DOM dom, ThePilot pilot, boolean htmlMode)
    {
        // The document cannot pass itself to the super constructor, so doc is null there and is
        // set to this on the next line.
        super(null, 0);
        doc = this;
        this.dom = dom;
        this.pilot = pilot;
        this.htmlMode = htmlMode;
    }

    DOM getDom()
    {
        return dom;
    }

    /**
     * Empties the document for a new one.
     */
    void clear()
    {
        // Drops the tree, listeners and per-response state. htmlMode, cookieSet and charsetId are
        // kept for the next document.
        first = null;
        listeners = null;
        isFrameset = false;
        baseTarget = null;
        charset = null;
        httpProperties = new Hashtable();
    }

    /**
     * The document changed: it is styled and laid out again, unless it is being parsed.
     */
    void mutate()
    {
        // noLayoutUpdate is a counter; the layout refreshes only when it is zero, so changes made
        // while it is raised cause no relayout.
        if (pilot != null && pilot.noLayoutUpdate == 0) {
            CSSLayout layout = pilot.getCSSLayout();
            if (layout != null)
                layout.refresh();
        }
    }

    void setHtmlMode(boolean html)
    {
        htmlMode = html;
    }

    boolean isHtmlMode()
    {
        return htmlMode;
    }

    void setDefaultCharset(String charset)
    {
        this.charset = charset;
    }

    String getHttpProperty(String name)
    {
        return (String) httpProperties.get(name);
    }

    void setHttpProperty(String name, String value)
    {
        httpProperties.put(name, value);
    }

    /**
     * A Set-Cookie header of the document's response.
     */
    void setCookie(String value)
    {
        String loc = getLocation();
        // The cookie is dropped without an error when there is no cookie set or no location to
        // scope it to.
        if (cookieSet != null && loc != null)
            cookieSet.addCookie(loc, value);
    }

    private String getLocation()
    {
        return (pilot == null || pilot.getPilotViewport() == null) ? null
            : pilot.getPilotViewport().getLocation();
    }

    /**
     * The base of the document's relative locations: its base href, else its location.
     */
    String getBaseUrl()
    {
        return (pilot == null || pilot.getPilotViewport() == null) ? null
            : pilot.getPilotViewport().getBaseUrl();
    }

    /**
     * s against the base; s itself when a scripter runs it (javascript:...); null when it makes no
     * URL.
     */
    String resolveUrl(String s)
    {
        String base = getBaseUrl();
        try {
            URL u = (base == null) ? new URL(s) : new URL(new URL(base), s);
            return u.toExternalForm();
        } catch (java.net.MalformedURLException e) {
            // Text that makes no URL is kept as it is only when the storm has a scripter for it;
            // otherwise the result is null.
            return (pilot != null && pilot.getStorm() != null && pilot.getStorm().getScripterForCodeLocation(s) != null) ? s : null;
        }
    }

    String getBaseTarget()
    {
        return baseTarget;
    }

    void setBaseTarget(String target)
    {
        baseTarget = target;
    }

// structure
    DElement getDocumentDElement()
    {
        // Returns the first element child, skipping any leading text nodes.
        for (DNode n = first; n != null; n = n.next) {
            if (n instanceof DElement)
                return (DElement) n;
        }
        return null;
    }

    /**
     * The child of the html element with this tag id, or null.
     */
    DElement child(int tagId)
    {
        DElement html = getDocumentDElement();
        if (html == null)
            return null;
        // Looks only at direct children of the document element, and the first child with the id
        // wins.
        for (DNode n = html.first; n != null; n = n.next) {
            if (n.tagId == tagId)
                return (DElement) n;
        }
        return null;
    }

    DElement getDBody()
    {
        return child(13);
    }

    DElement getHead()
    {
        return child(41);
    }

    boolean isRTL()
    {
        DElement body = getDBody();
        String dir = (body != null) ? body.getAttribute(37) : null;
        // The body's dir attribute comes first, then the document element's. A missing value, or
        // any value other than "rtl" in any case, gives left-to-right.
        if (dir == null && getDocumentDElement() != null)
            dir = getDocumentDElement().getAttribute(37);
        return "rtl".equalsIgnoreCase(dir);
    }

    /**
     * The element of a tag id, of the class that serves its tag.
     */
    DElement createElement(int tagId)
    {
        // Only the tag ids listed here get a subclass with their own behaviour; every other id
        // becomes a plain DElement.
        switch (tagId) {
        case 15:
        case 47:
            return new DInputElement(this, tagId);
        case 82:
            return new DTextAreaElement(this, tagId);
        case 71:
            return new DSelectElement(this, tagId);
        case 63:
            return new DOptionElement(this, tagId);
        case 32:
            return new DFormElement(this, tagId);
        case 46:
            return new DImageElement(this, tagId);
        case 1:
            return new DHrefElement(this, tagId);
        case 6:
            return new DAreaElement(this, tagId);
        case 5:
            return new DAppletElement(this, tagId);
        default:
            return new DElement(this, tagId);
        }
    }

    DTextNode createDTextNode(String data)
    {
        return new DTextNode(this, data, false);
    }

    /**
     * Parses html into the children of parent, as markup inside it.
     */
    void parseHtmlSubtree(DNode parent, String html)
    {
        // The builder is rooted at parent, so the parsed nodes are added under it and not at the
        // document root.
        DOMBuilder b = new DOMBuilder(this, pilot, parent);
        Lex2 lex = new Lex2(b);
        lex.appendGeneratedContent(html);
        try {
            lex.parse(true, true);
        } catch (java.io.IOException e) {
            // Read failures come back to DOM callers as SYNTAX_ERR instead of a checked exception.
            throw new DOMException(DOMException.SYNTAX_ERR, e.toString());
        }
    }

    /**
     * document.write: during the parse the text goes in at the parser's place, after it a new
     * document begins.
     */
    public void write(String text)
    {
        pilot.do_document_write(text);
    }

    public void close()
    {
        pilot.do_document_close();
    }

    public Object getDynamicValue(String name, DynEnv env)
    {
        // Scripts see write, writeln and close as callable methods; the calls themselves arrive in
        // execDynamicMethod.
        if (name.equals("write") || name.equals("writeln") || name.equals("close"))
            return env.wrapMethod(this, name);
        if (name.equals("body"))
            return getDBody();
        return super.getDynamicValue(name, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        if (name.equals("write") || name.equals("writeln")) {
            StringBuffer sb = new StringBuffer();
            // Arguments are joined with no separator, so write("a", 1) writes "a1"; writeln adds
            // one newline at the end.
            for (int i = 0; i < args.length; i++)
                sb.append(env.toStr(args, i));
            if (name.equals("writeln"))
                sb.append('\n');
            write(sb.toString());
            return env.wrapVoid();
        }
        if (name.equals("close")) {
            close();
            return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }

// events
    DOMEvent createDOMEvent(int typeId)
    {
        return createDOMEvent(typeId, null);
    }

    /**
     * Mouse, key, focus, blur and help events are DOMUIEvents.
     */
    DOMEvent createDOMEvent(int typeId, DNode target)
    {
        // Type ids 1 to 10 and 21 to 23 get a DOMUIEvent, and all others a plain DOMEvent.
        if ((typeId >= 1 && typeId <= 10) || (typeId >= 21 && typeId <= 23))
            return new DOMUIEvent(typeId, target);
        return new DOMEvent(typeId, target);
    }

    /**
     * The node after n on the way of ev up to the document, or null.
     */
    static Node getEventChainParent(DNode n, DOMEvent ev)
    {
        // The parent chain alone defines the route; ev is not consulted.
        return n.parent;
    }

    void processEvent(int typeId, DNode target)
    {
        processEvent(createDOMEvent(typeId, target));
    }

    /**
     * Dispatches ev from the document down to its target and back up: the capture listeners,
     * the target's listeners, the bubbling listeners. Then the handler attributes (onclick...)
     * of the target and, for a bubbling event, its ancestors run through the pilot's scripter;
     * then, unless prevented, the pilot's default handler; last the pilot's persistent
     * listeners.
     */
    void processEvent(DOMEvent ev)
    {
        // An event without a target is aimed at the document itself.
        DNode target = (ev.target != null) ? ev.target : this;
        ev.target = target;
        java.util.Vector path = new java.util.Vector();
        // path[0] is the target and the last entry is the topmost ancestor, the document for an
        // attached node or the detached root otherwise.
        for (Node n = target; n != null; n = getEventChainParent((DNode) n, ev))
            path.addElement(n);

        ev.phase = org.w3c.dom.events.Event.CAPTURING_PHASE;
        // Capture runs from the top down to the target's parent; index 0, the target, is left for
        // the at-target step.
        for (int i = path.size() - 1; i > 0 && !ev.stopped; i--)
            fire((DNode) path.elementAt(i), ev, true);
        ev.phase = org.w3c.dom.events.Event.AT_TARGET;
        if (!ev.stopped) {
            // At the target, capture listeners fire and then non-capture listeners, both only if
            // nothing stopped the event earlier.
            fire(target, ev, true);
            fire(target, ev, false);
        }
        ev.phase = org.w3c.dom.events.Event.BUBBLING_PHASE;
        // Bubbling starts at the parent (index 1) and ends early for a non-bubbling event or once
        // propagation is stopped.
        for (int i = 1; i < path.size() && ev.getBubbles() && !ev.stopped; i++)
            fire((DNode) path.elementAt(i), ev, false);

        // Type ids outside the table, or zero, map to handler 0, and then no handler attributes
        // run.
        int handler = (ev.typeId > 0 && ev.typeId < Names.HANDLER_ATTRIBUTES.length)
            ? Names.HANDLER_ATTRIBUTES[ev.typeId] : 0;
        if (handler != 0 && pilot != null) {
            for (int i = 0; i < path.size(); i++) {
                DNode n = (DNode) path.elementAt(i);
                DAttr a = n.getDAttr(handler);
                if (a != null)
                    pilot.evalScriptHandlerListeners(n, ev, a.value);
                // A non-bubbling event stops after the target's own handler attribute. This loop
                // does not check the stopped flag.
                if (!ev.getBubbles())
                    break;
            }
        }
        // Cleared so the default handler and persistent listeners do not see the last listener
        // node as currentTarget.
        ev.currentTarget = null;
        if (pilot != null) {
            DefaultEventHandler h = pilot.defaultEventHandler;
            if (h != null && !ev.isDefaultCancelled())
                h.handleEvent(ev);
            // Persistent listeners run whenever a pilot exists, even after cancellation or stopped
            // propagation.
            DNodeListeners.fire(pilot.persistentDomListeners, ev, false);
        }
    }

    private static void fire(DNode n, DOMEvent ev, boolean capture)
    {
        // Nodes without listeners are skipped and keep currentTarget from pointing at them.
        if (n.listeners == null)
            return;
        ev.currentTarget = n;
        DNodeListeners.fire(n.listeners, ev, capture);
    }

    /**
     * Dispatches ev on the event thread after delay milliseconds.
     */
    void processEventLater(final DOMEvent ev, long delay)
    {
        // The event is dispatched later through the storm, so this needs a pilot with a storm.
        pilot.getStorm().runOnEventThreadLater(new Runnable() {
            public void run()
            {
                processEvent(ev);
            }
        }, delay);
    }

// org.w3c.dom.Document
    public String getNodeName()
    {
        return "#document";
    }

    public short getNodeType()
    {
        return Node.DOCUMENT_NODE;
    }

    public Document getOwnerDocument()
    {
        return null;
    }

    public DocumentType getDoctype()
    {
        return null;
    }

    public DOMImplementation getImplementation()
    {
        return dom;
    }

    public Element getDocumentElement()
    {
        return getDocumentDElement();
    }

    public Element createElement(String tagName)
    {
        // The name is mapped to a tag id first, so element classes are chosen by id as in
        // createElement(int).
        return createElement(names.getTagId(tagName));
    }

    public DocumentFragment createDocumentFragment()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "document fragments");
    }

    public Text createTextNode(String data)
    {
        return createDTextNode(data);
    }

    public Comment createComment(String data)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "comments");
    }

    public CDATASection createCDATASection(String data)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "CDATA sections");
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "processing instructions");
    }

    public Attr createAttribute(String name)
    {
        // The new attribute has no owner, so setValue stores the value directly until the
        // attribute is attached to an element.
        return new DAttr(this, names.getAttrId(0, name));
    }

    public EntityReference createEntityReference(String name)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "entity references");
    }

    public NodeList getElementsByTagName(String tagname)
    {
        return new DNodeList(this, tagname);
    }

    public Node importNode(Node importedNode, boolean deep)
    {
        // Only nodes of this tree implementation can be imported; other DOM nodes and whole
        // documents are refused.
        if (!(importedNode instanceof DNode) || importedNode instanceof DDocument)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "import of foreign nodes");
        DNode copy = (DNode) importedNode.cloneNode(deep);
        // The clone still refers to the source document, so the node, its attributes and all its
        // descendants are pointed at this one.
        setDocument(copy);
        return copy;
    }

    private void setDocument(DNode n)
    {
        n.doc = this;
        for (DAttr a = n.getDAttrListHead(); a != null; a = a.next)
            a.doc = this;
        for (DNode c = n.first; c != null; c = c.next)
            setDocument(c);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName)
    {
        return createElement(qualifiedName);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
    {
        return createAttribute(qualifiedName);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
    {
        return getElementsByTagName(localName);
    }

    public Element getElementById(String elementId)
    {
        return byId(this, elementId);
    }

    private static DElement byId(DNode n, String id)
    {
        for (DNode c = n.first; c != null; c = c.next) {
            // The search is depth-first in document order, so with duplicate ids the first element
            // wins. Attribute 50 is the one DAttr.isId treats as the id.
            if (c instanceof DElement && id.equals(((DElement) c).getAttribute(50)))
                return (DElement) c;
            DElement found = byId(c, id);
            if (found != null)
                return found;
        }
        return null;
    }

    public String getInputEncoding()
    {
        // Returns the value given to setDefaultCharset; clear resets it to null.
        return charset;
    }

    public String getXmlEncoding()
    {
        return null;
    }

    public boolean getXmlStandalone()
    {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "XML");
    }

    public String getXmlVersion()
    {
        return null;
    }

    public void setXmlVersion(String xmlVersion)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "XML");
    }

    public boolean getStrictErrorChecking()
    {
        return false;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking)
    {
    }

    public String getDocumentURI()
    {
        // The viewport's current location, or null without a pilot or viewport.
        return getLocation();
    }

    public void setDocumentURI(String documentURI)
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "documentURI");
    }

    public Node adoptNode(Node source)
    {
        // Goes through importNode, so the result is a deep copy, and non-DNode sources throw the
        // same exception.
        return importNode(source, true);
    }

    public DOMConfiguration getDomConfig()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "DOMConfiguration");
    }

    public void normalizeDocument()
    {
        normalize();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
    }

// org.w3c.dom.views.DocumentView
    public AbstractView getDefaultView()
    {
        // Null when there is no pilot.
        return (pilot == null) ? null : pilot.getView();
    }
}
