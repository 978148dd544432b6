package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The ids of element, attribute and event names. The HTML 4.01 elements and attributes are
 * numbered in alphabetical order from 1 (a = 1, abbr = 1); names outside HTML 4.01 get ids above
 * those, the first time they are asked for. All HTML names are in no namespace (id 0, URI "").
 */
final class Names
{
    static final int TEXT_NODE = 92;

    private static final String[] ELEMENTS = {
        null, "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
        "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
        "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset", "font", "form",
        "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "hr", "html", "i",
        "iframe", "img", "input", "ins", "isindex", "kbd", "label", "legend", "li", "link", "map",
        "menu", "meta", "noframes", "noscript", "object", "ol", "optgroup", "option", "p",
        "param", "pre", "q", "s", "samp", "script", "select", "small", "span", "strike",
        "strong", "style", "sub", "sup", "table", "tbody", "td", "textarea", "tfoot", "th",
        "thead", "title", "tr", "tt", "u", "ul", "var", "#text", "embed", "marquee", "nobr",
    };

    private static final String[] ATTRIBUTES = {
        null, "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
        "archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing",
        "char", "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code",
        "codebase", "codetype", "color", "cols", "colspan", "compact", "content", "coords",
        "data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face", "for",
        "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace", "http-equiv",
        "id", "ismap", "label", "lang", "language", "link", "longdesc", "marginheight",
        "marginwidth", "maxlength", "media", "method", "multiple", "name", "nohref", "noresize",
        "noshade", "nowrap", "object", "onblur", "onchange", "onclick", "ondblclick", "onfocus",
        "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove",
        "onmouseout", "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload",
        "profile", "prompt", "readonly", "rel", "rev", "rows", "rowspan", "rules", "scheme",
        "scope", "scrolling", "selected", "shape", "size", "span", "src", "standby", "start",
        "style", "summary", "tabindex", "target", "text", "title", "type", "usemap", "valign",
        "value", "valuetype", "version", "vlink", "vspace", "width", null, null, null, "onresize",
    };

    /**
     * DOM event names by type id; 11 and 12 are not used.
     */
    static final String[] EVENTS = {
        null, "click", "dblclick", "mousedown", "mouseup", "mouseover", "mousemove", "mouseout",
        "keypress", "keydown", "keyup", null, null, "load", "unload", "abort", "error", "select",
        "change", "submit", "reset", "focus", "blur", "help", "resize", "scroll",
    };

    /**
     * The attribute of each event type's handler (onclick for click...), by type id; 0 for none.
     */
    static final int[] HANDLER_ATTRIBUTES = {
        0, 71, 72, 78, 82, 81, 79, 80, 75, 74, 76, 0, 0, 77, 86, 0, 0, 84, 70, 85, 83, 73, 69, 0,
        123, 0,
    };

    private static final Vector tagNames = new Vector();
    private static final Vector attrNames = new Vector();
    private static final Hashtable tagIds = new Hashtable();
    private static final Hashtable attrIds = new Hashtable();

    static {
        for (int i = 0; i < ELEMENTS.length; i++)
            add(tagNames, tagIds, ELEMENTS[i]);
        for (int i = 0; i < ATTRIBUTES.length; i++)
            add(attrNames, attrIds, ATTRIBUTES[i]);
    }

    private static int add(Vector names, Hashtable ids, String name)
    {
        names.addElement(name);
        int id = names.size() - 1;
        if (name != null)
            ids.put(name, Integer.valueOf(id));
        return id;
    }

    private static int id(Vector names, Hashtable ids, String name)
    {
        synchronized (names) {
            Integer id = (Integer) ids.get(name);
            return (id != null) ? id.intValue() : add(names, ids, name);
        }
    }

    /**
     * The id of a tag name (lower case); a new name gets a new id.
     */
    int getTagId(String name)
    {
        return id(tagNames, tagIds, name.toLowerCase());
    }

    String getTagName(int tagId)
    {
        synchronized (tagNames) {
            return (tagId > 0 && tagId < tagNames.size()) ? (String) tagNames.elementAt(tagId) : null;
        }
    }

    /**
     * The id of an attribute name (lower case) in a namespace; a new name gets a new id.
     */
    int getAttrId(int nsId, String name)
    {
        return id(attrNames, attrIds, name.toLowerCase());
    }

    String getAttrName(int attrId)
    {
        synchronized (attrNames) {
            return (attrId > 0 && attrId < attrNames.size()) ? (String) attrNames.elementAt(attrId) : null;
        }
    }

    int getTagNamespaceId(int tagId)
    {
        return 0;
    }

    String getTagNamespaceURI(int tagId)
    {
        return "";
    }

    /**
     * The type id of a DOM event name, or 0.
     */
    static int getEventId(String type)
    {
        for (int i = 1; i < EVENTS.length; i++) {
            if (type.equals(EVENTS[i]))
                return i;
        }
        return 0;
    }
}
