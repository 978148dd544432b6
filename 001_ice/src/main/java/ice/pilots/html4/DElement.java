/*
 * Implements the element node of this HTML DOM: it exposes attributes through the DOM Element
 * calls and through a script object model, creates an inline style declaration on first use,
 * reports geometry by asking the document's view, and edits its subtree by parsing HTML strings.
 * Script access enters through getDynamicValue, setDynamicValue and execDynamicMethod, which first
 * map a property name to an int with toDynamicId; positive values are fields, negative values are
 * methods, and zero hands the name to the DNode superclass. Attribute reads and writes go through
 * getDAttr, setDAttr and removeDAttr, keyed by ids from the document's name table. The HTML
 * mutators parse into a shallow clone and then move the parsed children into place. Every numeric
 * geometry getter returns 0 when the document has no default view.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.alg.CharKit;

import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.html.HTMLElement;

/**
 * Element node that backs both the W3C DOM interfaces and the script-visible object. Attribute and
 * tag names are handled as int ids resolved through doc.names.
 */
public class DElement extends DNode
	implements Element, HTMLElement, ElementCSSInlineStyle
{
	/**
	 * Identity key stored on a Viewport to mark which element holds an embedded view. Lookups
	 * compare against this one object, so no other code can collide with it by accident.
	 */
	private static final Object EMBEDDED_HOLDER_PROPERTY = new Object();

	/**
	 * Turns on the detailed script_toString output only when Debug.extra is set and the named
	 * property, as read by Defs.booleanProperty, is true.
	 */
	private static final boolean verbose_DElement_toString = Debug.extra &&
		Defs.booleanProperty("ice.debug.verbose_DElement_toString");

	/**
	 * When set, getTagName and getPrefix use this string instead of the name-table lookup by
	 * tagId.
	 */
	String qname = null; // full qualified tag name ("prefix:local"), or null

	private boolean synthetic; // not part of the spec

	/**
	 * Exposed to scripts read-only as sourceIndex; the constructor and afterClone reset it to 0.
	 */
	int sourceIndex;

	/**
	 * Created lazily by getStyle and cleared by afterClone, so a clone never shares the original's
	 * declaration.
	 */
	DStyleDeclaration inlineStyle;

	CSSBox hack_box; // links back to box tree

	protected DElement(DDocument doc, int tag)
	{
		super(doc, tag);
		synthetic = false;
		sourceIndex = 0;
		inlineStyle = null;
	}

	/**
	 * Resets the per-instance state after cloning, so a copy starts unsynthetic, with source index
	 * 0 and no inline style of its own.
	 */
	protected void afterClone(boolean deep)
	{
		super.afterClone(deep);
		synthetic = false;
		sourceIndex = 0;
		inlineStyle = null;
	}

	/**
	 * Called when the value of an attribute changes in this element.
	 *
	 * @param attr the attribute that changed
	 */
	protected void onDAttrValueChange(DAttr attr)
	{
		// Returns early when the element has no document or the document has no pilot, because
		// there is then no object pool to find a painter in.
		DDocument doc_ref = doc;
		if (doc_ref == null || doc_ref.pilot == null) return;

		// Only elements that have a painter in the pool are told about the change; all others
		// ignore it.
		ObjectPainter painter = doc_ref.pilot.objectPool.getNodePainter(this);
		if (painter != null) {
			painter.onElementAttrChange(this, attr);
		}
	}

	void copyAttrsFrom(DElement from)
	{
		copyAttrsFrom(from, true);
	}

	/**
	 * With replace false, only attributes missing here are copied, so existing values win. Each
	 * copied attribute is a deep clone, which keeps the source element's attribute list separate
	 * from this one.
	 */
	void copyAttrsFrom(DElement from, boolean replace)
	{
		for (DAttr cursor = from.getDAttrListHead(); cursor != null; cursor = cursor.next) {
			if (replace || getDAttr(cursor.getNameId()) == null) {
				DAttr cloned = (DAttr) cursor.clone(true);
				setDAttr(cloned, false);
			}
		}
	}

	/**
	 * Walks the arrays from index num-1 down to 0, so num 3 applies entries 2, 1 and 0 in that
	 * order, and num 0 applies none. The arrays must hold at least num entries. The false flag
	 * differs from the true passed by the public setters.
	 */
	void setAttributes(int[] names, String[] values, int num)
	{
		while (num-- != 0) setDAttr(names[num], values[num], false);
	}

	/**
	 * Returns null both when the attribute is absent and when getValue itself yields null.
	 */
	public final String getAttribute(int attrNameId)
	{
		DAttr attr = getDAttr(attrNameId);
		return attr != null ? attr.getValue() : null;
	}

	/**
	 * Sets an attribute by its id and triggers change notification.
	 *
	 * @param attr_id_0 the id of the attribute
	 * @param attr_value the new (String) value for the attribute
	 */
	protected void setAttribute(int attr_id_0, String attr_value)
	{
		setDAttr(attr_id_0, attr_value, true);
	}

	public short getNodeType()
	{
		return Node.ELEMENT_NODE;
	}

	public String getNodeName()
	{
		return getTagName();
	}

	/**
	 * The qualified name takes precedence; otherwise the name comes from the document's tag table.
	 */
	public String getTagName() // part of org.w3c.dom.Element interface
	{
		if (qname != null) return qname;
		return doc.names.getTagName(tagId);
	}

	/**
	 * Lowercases the name unless the script asks for case-sensitive lookup, so with false, "ID"
	 * and "id" resolve to the same attribute.
	 */
	private String script_getAttribute(String name, boolean case_sensitive)
	{
		if (!case_sensitive) name = name.toLowerCase();
		return getAttribute(name);
	}

	private void script_setAttribute(String name, String value, boolean case_sensitive)
	{
		if (!case_sensitive) name = name.toLowerCase();
		setAttribute(name, value);
	}

	private int script_getSourceIndex() // not an official part of the org.w3c.dom.Element interface
	{
		return sourceIndex;
	}

	/**
	 * Resolves the name within the namespace of this element's tag, so the same string can map to
	 * different ids for elements of different namespaces.
	 */
	protected int attrNameToId(String name)
	{
		Names names = doc.names;
		return names.getAttrId(names.getTagNamespaceId(tagId), name);
	}

	public String getAttribute(String name) // part of org.w3c.dom.Element interface
	{
		return getAttribute(attrNameToId(name));
	}

	public void setAttribute(String name, String value) // part of org.w3c.dom.Element interface
	{
		setDAttr(attrNameToId(name), value, true);
	}

	public void removeAttribute(String name) // part of org.w3c.dom.Element interface
	{
		removeDAttr(attrNameToId(name), true);
	}

	public Attr getAttributeNode(String name) // part of org.w3c.dom.Element interface
	{
		return getDAttr(attrNameToId(name));
	}

	/**
	 * Only this DOM's own DAttr nodes are accepted; any other Attr implementation gets null and
	 * changes nothing.
	 */
	public Attr setAttributeNode(Attr newAttr) // part of org.w3c.dom.Element interface
	{
		if (newAttr instanceof DAttr) {
			return setDAttr((DAttr) newAttr, true);
		}
		return null; // throw exception?
	}

	public Attr removeAttributeNode(Attr oldAttr) // part of org.w3c.dom.Element interface
	{
		if (oldAttr instanceof DAttr) {
			return removeDAttr((DAttr) oldAttr, true);
		}
		return null; // throw exception?
	}

	/**
	 * Builds a new DNodeList rooted at this element on every call.
	 */
	public NodeList getElementsByTagName(String name) // part of org.w3c.dom.Element interface
	{
		return new DNodeList(this, name);
	}

	/**
	 * Returns a fresh DAttrMap wrapper over this element on every call.
	 */
	public NamedNodeMap getAttributes() // part of org.w3c.dom.Element interface
	{
		return new DAttrMap(this);
	}

	//**************************************************************
	// part of org.w3c.dom.Node interface

	public String getLocalName()
	{
		return doc.names.getTagName(tagId);
	}

	/**
	 * Relies on qname containing a colon: "a:b" yields "a". Without a qualified name the prefix is
	 * null.
	 */
	public String getPrefix()
	{
		return qname != null ? qname.substring(0, qname.indexOf(':')) : null;
	}

	public String getNamespaceURI()
	{
		String namespace = doc.names.getTagNamespaceURI(tagId);
		// The name table reports "no namespace" as an empty string, which the DOM API expects as
		// null.
		return "".equals(namespace) ? null : namespace;
	}

	//**************************************************************
	// part of org.w3c.dom.html.HTMLElement interface

	public String getBgColor()
	{
		return getAttribute(12);
	}

	/**
	 * Writes the attribute and also mirrors the value into the inline style, so the presentational
	 * attribute and the CSS property stay in step. The same pattern is used by setColor.
	 */
	public void setBgColor(String value)
	{
		setAttribute(12, value);
		getStyle().setProperty("background-color", value, "");
	}

	public String getColor()
	{
		return getAttribute(27);
	}

	public void setColor(String value)
	{
		setAttribute(27, value);
		getStyle().setProperty("color", value, "");
	}

	public String getId()
	{
		return getAttribute(50);
	}

	/**
	 * Scripts see "" for a missing id instead of null.
	 */
	private Object script_getId()
	{
		// convert null id to empty string
		Object result = getId();
		if (result == null) result = "";
		return result;
	}

	public void setId(String value)
	{
		setAttribute(50, value);
	}

	public void setRows(String value){
		setAttribute(92, value);
	}

	public void setCols(String value){
		setAttribute(28, value);
	}
	public String getName()
	{
		return getAttribute(63);
	}

	/**
	 * A missing name yields DynamicObject.NOT_FOUND rather than null or "", which lets the script
	 * layer treat the property as not present at all.
	 */
	protected Object script_getName()
	{
	    final Object result = getAttribute(63);
	    if (result == null) {
	        return DynamicObject.NOT_FOUND;
	    }
		return result;
	}

	public void setName(String value)
	{
		setAttribute(63, value);
	}

	/**
	 * Prefers the name attribute and falls back to id; getIdOrName below uses the opposite order.
	 * Both return null when neither is set.
	 */
	String getNameOrId()
	{
		String result = getName();
		if (result == null) result = getId();
		return result;
	}

	String getIdOrName()
	{
		String result = getId();
		if (result == null) result = getName();
		return result;
	}

	public String getClassName()
	{
		return getAttribute(21);
	}

	/**
	 * Scripts see "" for a missing class attribute, matching script_getId.
	 */
	private String script_getClassName()
	{
		String result = getClassName();
		if (result == null) result = "";
		return result;
	}

	/**
	 * Besides writing the attribute, it calls doc.mutate(), which none of the other attribute
	 * setters here do.
	 */
	public void setClassName(String value)
	{
		setAttribute(21, value);
		doc.mutate();
	}

	public String getTitle()
	{
		return getAttribute(110);
	}

	public void setTitle(String value)
	{
		setAttribute(110, value);
	}

	public String getLang()
	{
		return getAttribute(53);
	}

	public void setLang(String value)
	{
		setAttribute(53, value);
	}

	public String getDir()
	{
		return getAttribute(37);
	}

	public void setDir(String value)
	{
		setAttribute(37, value);
	}

	//**************************************************************
	// part of org.w3c.dom.css.ElementCSSInlineStyle interface
	public CSSStyleDeclaration getStyle()
	{
		if (inlineStyle == null) {
			inlineStyle = doc.getDom().createDStyleDeclaration(null, this);
		}
		return inlineStyle;
	}

	//**************************************************************
	// other stuff

	private DynamicObject script_getFilters(DynEnv env)
	{
		class HackList extends DynamicList
		{
			protected int getLength() { return 0; }

			protected Object script_item(int index, DynEnv env)
			{
				return new DynamicObject();
			}

			protected Object script_namedItem(String name, DynEnv env)
			{
				return new DynamicObject();
			}
		}
		return new HackList();
	}

	/**
	 * Scripts normally see the constant "[object]"; the detailed toString text is shown only when
	 * the debug flag is on.
	 */
	public String script_toString(DynEnv env)
	{
		String result = "[object]";
		if (verbose_DElement_toString) result = toString();
		return result;
	}

	/**
	 * Produces the superclass text followed by the tag id and name and any class, id and name
	 * attributes, for example "...[12 div class=a id=b]". Absent attributes are left out.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append ('[');
		sb.append (tagId);
		sb.append (' ');
		sb.append (getTagName());

		String className = getClassName();
		if (className != null) {
			sb.append(" class="); sb.append(className);
		}

		String id = getId();
		if (id != null) {
			sb.append(" id="); sb.append(id);
		}

		String name = getAttribute(63);
		if (name != null) {
			sb.append(" name="); sb.append(name);
		}
		sb.append(']');
		return sb.toString();
	}

	public boolean getSynthetic()
	{
		return synthetic;
	}

	void setSynthetic(boolean flag)
	{
		synthetic = flag;
	}

	/**
	 * Base elements are never form controls; subclasses can override this, which changes
	 * isReplacedElement.
	 */
	boolean isFormControl()
	{
		return false;
	}

	/**
	 * True for five specific tag ids, or for an element whose isFormControl says true, unless its
	 * tag id is 15.
	 */
	boolean isReplacedElement()
	{
		return tagId == 46 ||
		       tagId == 5 ||
		       tagId == 60 ||
		       tagId == 93 ||
		       tagId == 45 ||
		       (tagId != 15 && isFormControl());
	}

	/**
	 * Tag 47 is focusable unless attribute 111 equals "hidden" in any case. Tag 1 is focusable
	 * only when attribute 46 is present, whatever its value. Tags 15, 82 and 71 always are, and
	 * every other tag never is.
	 */
	boolean isFocusable()
	{
	    if (tagId == 47) {
	        String s = getAttribute(111);
	        if (s != null && s.equalsIgnoreCase("hidden")) {
	            return false;
	        }
	        return true;
	    } else if (tagId == 1) {
	        String s = getAttribute(46);
	        if (s != null) {
	            return true;
	        }
	    } else if (tagId == 15) {
	        return true;
	    } else if (tagId == 82) {
	        return true;
	    } else if (tagId == 71) {
	        return true;
	    }
	    return false;
	}

	/**
	 * A missing attribute and a negative parse result both give -1, so callers cannot tell the two
	 * apart; a non-negative long is narrowed to int.
	 */
	public int getAttributeAsInt(String name)
	{
		String s = getAttribute(name);
		if (s != null) {
			long value = CharKit.parseInt(s, 0, s.length());
			if (value >= 0) return (int) value;
		}
		return -1;
	}

	/**
	 * Returns null, not an empty table, when the element has no attributes. If two attributes
	 * report the same name, the later one in the list overwrites the earlier.
	 */
	Hashtable getAttributesAsHashtable()
	{
		DAttr attr_cursor = getDAttrListHead();
		if (attr_cursor == null) return null;
		Hashtable hash = new Hashtable();
		do {
			hash.put(attr_cursor.getName(), attr_cursor.getValue());
			attr_cursor = attr_cursor.next;
		} while (attr_cursor != null);
		return hash;
	}

	// not supported yet
	public String getAttributeNS(String namespaceURI, String localName) { return null; }
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {}
	public void removeAttributeNS(String namespaceURI, String localName) {}
	public Attr getAttributeNodeNS(String namespaceURI, String localName) { return null; }
	public Attr setAttributeNodeNS(Attr newAttr) { return null; }
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) { return null; }

	// always reports the attribute as present
	public boolean hasAttribute(String name)
	{
		return true;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName)
	{
		return true;
	}

	//**************************************************************

	public int getClientTop()
	{
		TheView view = (TheView)doc.getDefaultView();
		if ((view == null) || (view.getDocPane() == null))
			return 0;
		return view.getDocPane().getScrollY();
	}

	public int getClientLeft()
	{
		TheView view = (TheView)doc.getDefaultView();
		if ((view == null) || (view.getDocPane() == null))
			return 0;
		return view.getDocPane().getScrollX();
	}

	/**
	 * For tag 13 the width is the document pane's width; for every other tag it is the width of
	 * the element's bounding box, taken from getScrollWidth.
	 */
	public int getClientWidth()
	{
		if (tagId == 13) {
			TheView view = (TheView)doc.getDefaultView();
			if (view != null) return view.getDocPane().getPaneWidth();
			return 0;
		}
		return getScrollWidth();
	}

	/**
	 * Same split as getClientWidth: pane height for tag 13, otherwise the bounding box height from
	 * getScrollHeight.
	 */
	private int getClientHeight()
	{
		if (tagId == 13) {
			TheView view = (TheView)doc.getDefaultView();
			if (view != null) return view.getDocPane().getPaneHeight();
			return 0;
		}
		return getScrollHeight();
	}

	/**
	 * The view decides the offset parent; without a view the result is null.
	 */
	private DElement getOffsetParent()
	{
		TheView view = (TheView)doc.getDefaultView();
		return view != null ? view.getOffsetParent(this) : null;
	}

	int getOffsetLeft()
	{
		TheView view = (TheView)doc.getDefaultView();
		return view != null ? view.getOffsetLeft(this) : 0;
	}

	int getOffsetTop()
	{
		TheView view = (TheView)doc.getDefaultView();
		return view != null ? view.getOffsetTop(this) : 0;
	}

	/**
	 * Offset size is not computed separately; it reuses the client size, which in turn comes from
	 * the pane or from the bounding box.
	 */
	private int getOffsetWidth()
	{
		return getClientWidth();
	}

	private int getOffsetHeight()
	{
		return getClientHeight();
	}

	/**
	 * Scroll offsets reuse the client offsets, so both read the document pane's scroll position.
	 */
	private int getScrollLeft()
	{
		return getClientLeft();
	}

	private int getScrollTop()
	{
		return getClientTop();
	}

	/**
	 * For tag 13 it uses the view's width, or the pane width when the view reports 0. Any other
	 * tag gets the width of the rectangle findBoundingBox2 fills in for this element.
	 */
	private int getScrollWidth()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			Rectangle r = new Rectangle();
			if (tagId == 13) {
				// width of the view as a whole, falling back to the pane width
				r.width = view.getWidth();
				if (r.width == 0) {
					r.width = view.getDocPane().getPaneWidth();
				}
			} else {
				view.findBoundingBox2(this, r);
			}
			return r.width;
		}
		return 0;
	}

	private int getScrollHeight()
	{
		TheView view = (TheView)doc.getDefaultView();
		if (view != null) {
			// For tag 13 the larger of the document height and the visible pane height is
			// returned. For example, a view height of 300 with a pane height of 500 gives 500.
			if (tagId == 13) {
				int dh = view.getHeight();
				int vh = view.getDocPane().getPaneHeight();
				if (dh < vh) dh = vh;  // cover all visible space
				return dh;
			} else {
				Rectangle r = new Rectangle();
				view.findBoundingBox2(this, r);
				return r.height;
			}
		}
		return 0;
	}

	//**************************************************************

	private Object addBehavior(Object[] args, DynEnv env)
	{
		return null;
	}

	private boolean isHomePage(String s)
	{
		return false;
	}

	/**
	 * Parses the HTML into a childless shallow clone of the parent, so parsing sees the parent's
	 * element type, then moves each parsed node in front of this element, in order. The next
	 * sibling is read before each move because the insert relinks n. The element must have a
	 * parent.
	 */
	private void do_subtreeParsing(String s)
	{
		DNode dummy = (DNode) parent.cloneNode(false);
		doc.parseHtmlSubtree(dummy, s);
		DNode nextNode;
		for (DNode n = dummy.getFirstDChild(); n != null; n = nextNode){
			nextNode = n.getNextDSibling();
			parent.insertDChildBefore(n, this);
		}
	}

	/**
	 * The position keyword is lowercased, so "BeforeBegin" works; a keyword matching none of the
	 * four cases changes nothing.
	 */
	public void insertAdjacentHTML(String where, String what)
	{
		where = where.toLowerCase();
		if (where.equals("beforebegin")) {

			do_subtreeParsing(what);

		} else if (where.equals("afterbegin")) {

			// Parses into a shallow clone of this element. The old first child is captured once,
			// before the loop, so every parsed node is inserted ahead of it and the parsed nodes
			// keep their order.
			DNode dummy = (DNode) cloneNode(false);
			doc.parseHtmlSubtree(dummy, what);
			DNode f = getFirstDChild();
			DNode nextNode;
			for (DNode n = dummy.getFirstDChild(); n != null; n = nextNode){
				nextNode = n.getNextDSibling();
				insertDChildBefore(n, f);
			}

		} else if (where.equals("beforeend")) {

			// Appending at the end needs no staging node, so the parser writes straight into this
			// element.
			doc.parseHtmlSubtree(this, what);

		} else if (where.equals("afterend")) {

			// Like beforebegin, but the nodes go before this element's next sibling, which is
			// captured before any insertion so that the parsed nodes land directly after this
			// element in order.
			DNode dummy = (DNode) parent.cloneNode(false);
			doc.parseHtmlSubtree(dummy, what);
			DNode after = getNextDSibling();
			DNode nextNode;
			for (DNode n = dummy.getFirstDChild(); n != null; n = nextNode){
				nextNode = n.getNextDSibling();
				parent.insertDChildBefore(n, after);
			}

		}
	}

	/**
	 * Removes the current children one by one by always taking the first, then parses the new
	 * markup in as children.
	 */
	public void setInnerHTML(String html)
	{
		while (first != null) {
			removeDChild(first);
		}
		doc.parseHtmlSubtree(this, html);
	}

	/**
	 * Serializes each child in turn; an element with no children yields "".
	 */
	public String getInnerHTML()
	{
		if (first != null) {
			StringBuffer sb = new StringBuffer();
			for (DNode n = first; n != null; n = n.next) {
				do_getInner_OuterHTML(n, sb);
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * The new nodes are inserted first, while this element still marks the position, and only then
	 * is this element removed from its parent.
	 */
	public void setOuterHTML(String html)
	{
		do_subtreeParsing(html);
		parent.removeDChild(this);
	}

	public String getOuterHTML()
	{
		StringBuffer sb = new StringBuffer();
		do_getInner_OuterHTML(this, sb);
		return sb.toString();
	}

	/**
	 * Recursively writes an element as an open tag, its non-null attributes, its serialized
	 * children and an explicit closing tag, even when it has no children; for example, class a
	 * with text hi becomes <p class="a">hi</p>. Every non-element node is written through
	 * DNode.inner_text_r.
	 */
	private static void do_getInner_OuterHTML(DNode n, StringBuffer sb)
	{
		if (n instanceof DElement) {
			DElement theOne = (DElement) n;
			sb.append("<");
			sb.append(theOne.getTagName());

			for (DAttr attr_cursor = theOne.getDAttrListHead(); attr_cursor != null;
			     attr_cursor = attr_cursor.next) {
				String tmp = attr_cursor.getValue();
				if (tmp != null) {
					sb.append(" ");
					sb.append(attr_cursor.getName());
					sb.append("=\"");
					appendAttrValue(tmp, sb);
					sb.append("\"");
				}
			}
			sb.append(">");
			for (DNode dNode = n.first; dNode != null; dNode = dNode.next) {
				do_getInner_OuterHTML(dNode, sb);
			}
			sb.append("</");
			sb.append(theOne.getTagName());
			sb.append(">");
		} else {
			DNode.inner_text_r(n, sb);
		}
	}

	/**
	 * Escapes the characters that would end or confuse a double-quoted attribute value. For
	 * example, a"b<c becomes a&quot;b&lt;c.
	 */
	private static void appendAttrValue(String value, StringBuffer sb)
	{
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default:  sb.append(c); break;
			}
		}
	}

	/**
	 * With detachChildren true, each element child removes its own subtree recursively and then
	 * detaches itself from this element, while other children are removed directly. The next
	 * sibling is read before each removal. Finally this element leaves its parent, which must
	 * exist, and is returned.
	 */
	public Node removeNode(boolean detachChildren)
	{
		if (detachChildren) {
			DNode nextNode;
			for (DNode n = getFirstDChild(); n != null; n = nextNode){
				nextNode = n.getNextDSibling();
				if (n instanceof DElement) {
					((DElement) n).removeNode(detachChildren);
				} else {
					removeDChild(n);
				}
			}
		}

		parent.removeDChild(this);
		return this;
	} //removeNode

	/**
	 * Non-DNode arguments give null and change nothing.
	 */
	public final Node swapNode(Node other)
	{
		if (other instanceof DNode) {
			return swapDNode((DNode) other);
		}
		return null;
	} //swapNode

	/**
	 * Works only on siblings: swapping with itself or with a node under another parent returns
	 * null. A deep clone is placed before other, other is moved before this element, and this
	 * element is detached. The caller gets back the clone that now stands in for this element, not
	 * this object.
	 */
	protected DNode swapDNode(DNode other)
	{
		if (other == this || other.getParentDNode() != parent) return null;
		DElement clone = (DElement) cloneNode(true);
		parent.insertDChildBefore(clone, other);
		parent.insertDChildBefore(other, this);
		parent.removeDChild(this);

		return clone;
	} //swapDNode

	/**
	 * Reverse of setAsEmbeddedViewHolder: reads the element stored on the viewport under the
	 * shared key. It returns null when the key was never set, provided getProperty gives null for
	 * a missing key.
	 */
	public static DElement getEmbeddedViewHolder(Viewport view)
	{
		return (DElement) view.getProperty(EMBEDDED_HOLDER_PROPERTY);
	}

	void setAsEmbeddedViewHolder(Viewport view)
	{
		view.setProperty(EMBEDDED_HOLDER_PROPERTY, this);
	}

	/**
	 * Returns the <code>Viewport</code> contained in this element.
	 *
	 * @return the <code>Viewport</code> contained in this element
	 */
	public Viewport getChildViewport()
	{
		Viewport result = null;
		Viewport parentView = doc.pilot.getPilotViewport();
		if (parentView != null) {
			result = parentView.getImmediateChildWithProperty(EMBEDDED_HOLDER_PROPERTY, this);
		}
		return result;
	}

	/** Returns the embedded doc's object. */
	protected DynamicObject getEmbeddedDocument()
	{
		DynamicObject result = null;
		Viewport view = getChildViewport();
		if (view != null) {
			result = view.getDocumentObject();
		}
		return result;
	}

	//**************************************************************
	// ice.storm.Dom-based OM stuff

	public Object getDynamicValue(String name, DynEnv env)
	{
		int id = toDynamicId(name);
		if (id < 0) return env.wrapMethod(this, name);
		if (id > 0) return getDynamicValue(id, env);
		return super.getDynamicValue(name, env);
	}

	/**
	 * Method names cannot be assigned and return the same code 2 used for unhandled ids. Unknown
	 * names fall through to DNode.
	 */
	public int setDynamicValue(String name, Object value, DynEnv env)
	{
		int id = toDynamicId(name);
		if (id < 0) return 2;
		if (id > 0) return setDynamicValue(id, value, env);
		return super.setDynamicValue(name, value, env);
	}

	/**
	 * Only negative ids are methods handled here; field names and unknown names both go to the
	 * superclass.
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv env)
	{
		int id = toDynamicId(name);
		if (id < 0) return execDynamicMethod(id, args, env);
		return super.execDynamicMethod(name, args, env);
	}

	/**
	 * Int results are wrapped through env; ids with no case here, such as rows and cols, read as
	 * null.
	 */
	private Object getDynamicValue(int key_id, DynEnv env)
	{
		switch(key_id){
			case Field_bgColor:        return getBgColor();
			case Field_color:          return getColor();
			case Field_id:             return script_getId();
			case Field_name:           return script_getName();
			case Field_className:      return script_getClassName();
			case Field_synthetic:      return env.wrapBoolean(getSynthetic());
			case Field_sourceIndex:    return env.wrapInt(script_getSourceIndex());
			case Field_attributes:     return getAttributes();
			case Field_tagName:        return getTagName();
			case Field_title:          return getTitle();
			case Field_lang:           return getLang();
			case Field_dir:            return getDir();
			case Field_innerHTML:      return getInnerHTML();
			case Field_outerHTML:      return getOuterHTML();
			case Field_clientHeight:   return env.wrapInt(getClientHeight());
			case Field_clientWidth:    return env.wrapInt(getClientWidth());
			case Field_clientLeft:     return env.wrapInt(getClientLeft());
			case Field_clientTop:      return env.wrapInt(getClientTop());
			case Field_scrollHeight:   return env.wrapInt(getScrollHeight());
			case Field_scrollWidth:    return env.wrapInt(getScrollWidth());
			case Field_scrollTop:      return env.wrapInt(getScrollTop());
			case Field_scrollLeft:     return env.wrapInt(getScrollLeft());
			case Field_offsetParent:   return getOffsetParent();
			case Field_offsetLeft:     return env.wrapInt(getOffsetLeft());
			case Field_offsetTop:      return env.wrapInt(getOffsetTop());
			case Field_offsetWidth:    return env.wrapInt(getOffsetWidth());
			case Field_offsetHeight:   return env.wrapInt(getOffsetHeight());
			case Field_style:          return getStyle();
			case Field_filters:        return script_getFilters(env);
		case Field___ice_childWindow:{
				// window of the embedded child viewport
				Viewport v = getChildViewport();
				return v == null ? null : v.getWindowObj();
			}
		}
		return null;
	}

	/**
	 * Returns 1 when a writable field was set and 2 for every id without a case, which covers
	 * read-only fields like tagName, style and the geometry values.
	 */
	private int setDynamicValue(int key_id, Object value, DynEnv env)
	{
		switch(key_id){
			case Field_bgColor:        setBgColor(env.toStr(value));
			                           break;
			case Field_color:          setColor(env.toStr(value));
			                           break;
			case Field_id:             setId(env.toStr(value));
			                           break;
			case Field_name:           setName(env.toStr(value));
			                           break;
			case Field_className:      setClassName(env.toStr(value));
			                           break;
			case Field_synthetic:      setSynthetic(env.toBoolean(value));
			                           break;
			case Field_title:          setTitle(env.toStr(value));
			                           break;
			case Field_lang:           setLang(env.toStr(value));
			                           break;
			case Field_dir:            setDir(env.toStr(value));
			                           break;
			case Field_innerHTML:      setInnerHTML(env.toStr(value));
			                           break;
			case Field_outerHTML:      setOuterHTML(env.toStr(value));
			                           break;
			case Field_rows  :         setRows(env.toStr(value));
									   break;
			case Field_cols  :         setCols(env.toStr(value));
									   break;
			default:                   return 2;
		}
		return 1;
	}

	private Object execDynamicMethod(int key_id, Object[] args, DynEnv env)
	{
		// Optional script arguments are detected by args.length. getAttribute with a second
		// argument and setAttribute with a third use it as the case-sensitivity flag. Calls with
		// no return value break out and end with env.wrapVoid().
		switch(key_id){
			case Method_addBehavior:          return addBehavior(args, env);
			case Method_getAttribute:{
					String name = env.toStr(args, 0);
					Object result;
					if (args.length == 1) {
						result = getAttribute(name);
					} else {
						boolean case_sensitive = env.toBoolean(args, 1);
						result = script_getAttribute(name, case_sensitive);
					}
					return result;
				}
			case Method_getAttributeAsInt:{
					String name = env.toStr(args, 0);
					return env.wrapInt(getAttributeAsInt(name));
				}
			case Method_getAttributeNode:       return getAttributeNode(env.toStr(args, 0));
			case Method_getAttributeNodeNS:     return getAttributeNodeNS(env.toStr(args, 0), env.toStr(args, 1));
			case Method_getAttributeNS:         return getAttributeNS(env.toStr(args, 0), env.toStr(args, 1));
			case Method_getElementsByTagName:   return getElementsByTagName(env.toStr(args, 0));
			case Method_getElementsByTagNameNS: return getElementsByTagNameNS(env.toStr(args, 0), env.toStr(args, 1));
			case Method_hasAttribute:           return env.wrapBoolean(hasAttribute(env.toStr(args, 0)));
			case Method_hasAttributeNS:         return env.wrapBoolean(hasAttributeNS(env.toStr(args, 0), env.toStr(args, 1)));
			case Method_insertAdjacentHTML:     insertAdjacentHTML(env.toStr(args, 0), env.toStr(args, 1));
				                                break;
			case Method_isHomePage:             return env.wrapBoolean(isHomePage(env.toStr(args, 0)));
			case Method_removeAttribute:        removeAttribute(env.toStr(args, 0));
			                                    break;
			case Method_removeAttributeNode:    return removeAttributeNode((Attr) env.toNative(args, 0));
			case Method_removeAttributeNS:      removeAttributeNS(env.toStr(args, 0), env.toStr(args, 1));
			                                    break;
			case Method_removeNode:{
					boolean detachChildren = env.toBoolean(args, 0);
					return removeNode(detachChildren);
				}
			case Method_setAttribute:{
					String name = env.toStr(args, 0);
					String value = env.toStr(args, 1);
					if (args.length == 2) {
						setAttribute(name, value);
					} else {
						boolean case_sensitive = env.toBoolean(args, 2);
						script_setAttribute(name, value, case_sensitive);
					}
				}
				break;
			case Method_setAttributeNode:       return setAttributeNode((Attr) env.toNative(args, 0));
			case Method_setAttributeNodeNS:     return setAttributeNodeNS((Attr) env.toNative(args, 0));
			case Method_setAttributeNS:{
				String namespaceURI = env.toStr(args, 0);
				String qualifiedName = env.toStr(args, 1);
				String value = env.toStr(args, 2);
				setAttributeNS(namespaceURI, qualifiedName, value);
				}
				break;
			case Method_swapNode:               return swapNode((Node) env.toNative(args, 0));
		}
		return env.wrapVoid();
	}

	/**
	 * Field ids are positive and method ids negative; toDynamicId returns 0 for anything else, and
	 * the callers branch on that sign.
	 */
	private static final int
Field_attributes  = 1, Field_bgColor         = 2, Field_className    = 3, Field_clientHeight  = 4,
Field_clientLeft  = 5, Field_clientTop       = 6, Field_clientWidth  = 7, Field_color         = 8,
Field_dir         = 9, Field_filters         = 10,Field_id           = 11,Field_innerHTML     = 12,
Field_lang        = 13,Field_name            = 14,Field_outerHTML    = 15,Field_offsetParent  = 16,
Field_offsetLeft  = 17,Field_offsetTop       = 18,Field_offsetWidth  = 19,Field_offsetHeight  = 20,
Field_scrollWidth = 21,Field_scrollHeight    = 22,Field_scrollLeft   = 23,Field_scrollTop     = 24,
Field_sourceIndex = 25,Field_style           = 26,Field_synthetic    = 27,Field_tagName       = 28,
Field_title       = 29,
Field___ice_childWindow = 30;

	private static final int
Field_rows  = 31, Field_cols  = 32;
	private static final int
Method_addBehavior           = -1, Method_getAttribute             = -2, Method_getAttributeAsInt      = -3,
Method_getAttributeNode      = -4, Method_getAttributeNodeNS       = -5, Method_getAttributeNS         = -6,
Method_getElementsByTagName  = -7, Method_getElementsByTagNameNS   = -8, Method_hasAttribute           = -9,
Method_hasAttributeNS        = -10,Method_insertAdjacentHTML       = -11,Method_isHomePage             = -12,
Method_load                  = -13,Method_removeAttribute          = -14,Method_removeAttributeNode    = -15,
Method_removeAttributeNS     = -16,Method_removeNode               = -17,Method_setAttribute           = -18,
Method_setAttributeNode      = -19,Method_setAttributeNodeNS       = -20,Method_setAttributeNS         = -21,
Method_swapNode              = -22;

	/**
	 * Shares the value 14 with Field_name, so the script name "NAME" reads and writes the same
	 * name attribute as "name".
	 */
	private static final int Field_NAME  = 14;

	/**
	 * Picks a candidate by the length of s and at most two character positions, then confirms with
	 * a full comparison. For example, "title" has length 5 and starts with 't', giving candidate
	 * "title" and id 29. "tilde" reaches the same candidate, fails the comparison and returns 0.
	 */
	private static int toDynamicId(String s)
	{
	    int id = 0;
	    String X = null;

		switch(s.length()){
			case  3:                    X="dir";                    id=Field_dir; break;
			case  2:                    X="id";                     id=Field_id; break;
			case  4: switch(s.charAt(2)){
					case 'M':           X="NAME";                   id=Field_NAME; break;
					case 'm':           X="name";                   id=Field_name; break;
					case 'a':           X="load";                   id=Method_load; break;
					case 'n':           X="lang";                   id=Field_lang; break;
					case 'w':           X="rows";                   id=Field_rows; break;
					case 'l':           X="cols";                   id=Field_cols; break;
				} break;
			case 15:                    X="removeAttribute";        id=Method_removeAttribute; break;
			case  5: switch(s.charAt(0)){
					case 'c':           X="color";                  id=Field_color; break;
					case 't':           X="title";                  id=Field_title; break;
					case 's':           X="style";                  id=Field_style; break;
				} break;
			case  8:                    X="swapNode";               id=Method_swapNode; break;
			case 12: switch(s.charAt(0)){
					case 'g':           X="getAttribute";           id=Method_getAttribute; break;
					case 'h':           X="hasAttribute";           id=Method_hasAttribute; break;
					// Both candidates have length 12 and start with 'o'; character 6 is 'H' in
					// "offsetHeight" and 'P' in "offsetParent".
					case 'o':           X="offsetHeight"; switch(s.charAt(6)){
						                case 'H':           X="offsetHeight";   id=Field_offsetHeight; break;
						                case 'P':           X="offsetParent";   id=Field_offsetParent; break;
						                } break;
					// "setAttribute" and "scrollHeight" share length 12 and the first letter 's'.
					// Their last character, 'e' versus 't', separates them.
					case 's':           X="scrollHeight";
						                switch(s.charAt(11)){
						                case 'e':           X="setAttribute";   id=Method_setAttribute; break;
						                case 't':           X="scrollHeight";   id=Field_scrollHeight; break;
						                } break;
					case 'c':           X="clientHeight";           id=Field_clientHeight; break;
				} break;
			case  9: switch(s.charAt(1)){
					case 'y':           X="synthetic";              id=Field_synthetic; break;
					case 'n':           X="innerHTML";              id=Field_innerHTML; break;
					case 'c':           X="scrollTop";              id=Field_scrollTop; break;
					case 'f':           X="offsetTop";              id=Field_offsetTop; break;
					case 'u':           X="outerHTML";              id=Field_outerHTML; break;
					// "className" and "clientTop" both have 'l' at index 1. Index 8, 'e' versus
					// 'p', picks the right one.
					case 'l':           X="className"; switch(s.charAt(8)){
						                case 'e':           X="className";      id=Field_className; break;
						                case 'p':           X="clientTop";      id=Field_clientTop; break;
						                } break;
				} break;
			case  7: switch(s.charAt(0)){
					case 'b':           X="bgColor";                id=Field_bgColor; break;
					case 'f':           X="filters";                id=Field_filters; break;
					case 't':           X="tagName";                id=Field_tagName; break;
				} break;
			case 22:                    X="getElementsByTagNameNS"; id=Method_getElementsByTagNameNS; break;
			case 16: switch(s.charAt(0)){
					case 's':           X="setAttributeNode";       id=Method_setAttributeNode; break;
					case 'g':           X="getAttributeNode";       id=Method_getAttributeNode; break;
				} break;
			case 19:                    X="removeAttributeNode";    id=Method_removeAttributeNode; break;
			case 14:                    X="setAttributeNS";
				                        switch(s.charAt(0)){
				                        case 's':           X="setAttributeNS"; id=Method_setAttributeNS; break;
				                        case 'g':           X="getAttributeNS"; id=Method_getAttributeNS; break;
				                        case 'h':           X="hasAttributeNS"; id=Method_hasAttributeNS; break;
				                        } break;
			case 20:                    X="getElementsByTagName";   id=Method_getElementsByTagName; break;
			case 10: switch(s.charAt(0)){
					case 'o':           X="offsetLeft";             id=Field_offsetLeft; break;
					case 's':           X="scrollLeft";             id=Field_scrollLeft; break;
					case 'c':           X="clientLeft";             id=Field_clientLeft; break;
					case 'a':           X="attributes";             id=Field_attributes; break;
					case 'r':           X="removeNode";             id=Method_removeNode; break;
					case 'i':           X="isHomePage";             id=Method_isHomePage; break;
				} break;
			case 11: switch(s.charAt(1)){
					case 'f':           X="offsetWidth";            id=Field_offsetWidth; break;
					case 'l':           X="clientWidth";            id=Field_clientWidth; break;
					case 'c':           X="scrollWidth";            id=Field_scrollWidth; break;
					case 'o':           X="sourceIndex";            id=Field_sourceIndex; break;
					case 'd':           X="addBehavior";            id=Method_addBehavior; break;
				} break;
			case 18: switch(s.charAt(0)){
					case 's':           X="setAttributeNodeNS";     id=Method_setAttributeNodeNS; break;
					case 'i':           X="insertAdjacentHTML";     id=Method_insertAdjacentHTML; break;
					case 'g':           X="getAttributeNodeNS";     id=Method_getAttributeNodeNS; break;
				} break;
			case 17: switch(s.charAt(0)){
					case 'r':           X="removeAttributeNS";      id=Method_removeAttributeNS; break;
					case 'g':           X="getAttributeAsInt";      id=Method_getAttributeAsInt; break;
					case '_':           X="__ice_childWindow";      id=Field___ice_childWindow; break;
				} break;
		}
		// the switch only narrows the candidate; confirm the full name
		if (X==null || X==s || X.equals(s)) return id;
		return 0;
	}
}
