/*
 * Turns the callbacks of a Lex2 parse into a DNode tree. Text is buffered and becomes one text
 * node before each tag or at the end, and current is the node that takes the next node. startTag
 * moves current with place (whole documents only) and closeImplied before it appends, and endTag
 * moves it back up to the parent of the matching open element. Neither walk goes above root or the
 * document. attach must come before the parse, because the meta charset restart and the script
 * line number both use the lexer; endDocument completes the implied structure.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.dombase.LexBase;
import ice.storm.ContentLoader;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Builds the document tree from the tokens of Lex2, with the rules of HTML: the html, head and
 * body elements are implied where they are left out; elements such as p, li, td, tr and option
 * are closed by what cannot be inside them; empty elements (br, img...) have no end tag.
 * Scripts run at their end tag, base sets the document's base, a meta charset restarts the
 * parse in that encoding, title sets the window title. In XML mode the tree is built as
 * written. A builder for a subtree (innerHTML) puts the nodes into its root node.
 */
class DOMBuilder implements LexCallback
{
    /**
     * Elements that are appended but never become current, so what follows goes to their parent:
     * in "<br>text" the text becomes a sibling of br.
     */
    private static final String[] EMPTY = {
        "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex", "link",
        "meta", "param", "embed", "wbr",
    };

    /**
     * In a whole document with no body yet, these go into the head when they come at document or
     * html level; met anywhere else they stay where current is.
     */
    private static final String[] HEAD_CONTENT = {
        "title", "base", "meta", "link", "style", "script", "isindex", "object",
    };

    /** elements that close an open p */
    private static final String[] BLOCKS = {
        "address", "blockquote", "center", "dir", "div", "dl", "fieldset", "form", "h1", "h2",
        "h3", "h4", "h5", "h6", "hr", "isindex", "menu", "noframes", "noscript", "ol", "p", "pre",
        "table", "ul", "li", "dd", "dt",
    };

    private final DDocument doc;
    private final ThePilot pilot;
    /** the node under which a subtree is built, or null for a whole document */
    private final DNode root;
    /**
     * Set by attach; used for the encoding change and for the script line number.
     */
    private Lex2 lexer;
    /**
     * The open node that new content goes under; it starts at root, or at the document.
     */
    private DNode current;
    /**
     * Characters since the last tag, so text that arrives in several text calls becomes one node.
     */
    private final StringBuffer text = new StringBuffer();
    /**
     * Numbers the elements in the order they are created, and starts again from 0 when a charset
     * restarts the parse.
     */
    private int sourceIndex;
    /**
     * Only the first charset found is tried, whether or not the lexer takes it.
     */
    private boolean charsetApplied;

    DOMBuilder(DDocument doc, ThePilot pilot)
    {
        this(doc, pilot, null);
    }

    DOMBuilder(DDocument doc, ThePilot pilot, DNode root)
    {
        this.doc = doc;
        this.pilot = pilot;
        this.root = root;
        // A subtree build starts inside its root, so nothing is added above it.
        current = (root != null) ? root : doc;
    }

    public void attach(LexBase lexer)
    {
        // The cast means only a Lex2 can drive this builder; any other LexBase throws
        // ClassCastException.
        this.lexer = (Lex2) lexer;
    }

    /**
     * The builder needs no progress reports.
     */
    public void progress(int inputReadProgress, ProgressDetail pd)
    {
    }

    private static boolean in(String[] names, String name)
    {
        // Case-sensitive linear search; callers pass lower-case names, and a null name matches
        // nothing.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name))
                return true;
        }
        return false;
    }

    private boolean html()
    {
        return doc.isHtmlMode();
    }

    private String name(DNode n)
    {
        // Lower case, so the rule tables match tags written in any case; text and other
        // non-element nodes give null.
        return (n instanceof DElement) ? ((DElement) n).getTagName().toLowerCase() : null;
    }

    private DElement element(String name, boolean synthetic)
    {
        DElement e = doc.createElement(doc.names.getTagId(name));
        // A prefixed name such as svg:rect keeps its qualified name; a colon at index 0 does not
        // count.
        if (name.indexOf(':') > 0)
            e.qname = name;
        e.sourceIndex = sourceIndex++;
        // Synthetic marks elements the builder implied rather than read.
        e.setSynthetic(synthetic);
        return e;
    }

    private void append(DNode n)
    {
        // Every node the builder makes goes under current, so moving current is what gives the
        // tree its shape.
        current.insertDChildBefore(n, null);
    }

// the implied structure of a whole HTML document
    private DElement ensureHtml()
    {
        DElement html = doc.getDocumentDElement();
        // Before the first element the document has none, so an implied html is made under the
        // document itself.
        if (html == null) {
            html = element("html", true);
            doc.insertDChildBefore(html, null);
        }
        return html;
    }

    private void enterHead()
    {
        // Reuses the head that startTag or an earlier call made, or else creates a synthetic one
        // under html; either way current ends at the head.
        DElement head = doc.child(41);
        if (head == null) {
            head = element("head", true);
            ensureHtml().insertDChildBefore(head, null);
        }
        current = head;
    }

    private void enterBody()
    {
        DElement body = doc.child(13);
        if (body == null) {
            // The head is made first so that it comes before the body under html.
            if (doc.child(41) == null)
                enterHead();
            body = element("body", true);
            ensureHtml().insertDChildBefore(body, null);
            current = body;
            // Runs only when the body is created here, not when it already exists.
            pilot.moveToBodyTmpBodyEventHandlers();
        } else if (!isBelow(current, body)) {
            current = body;
        }
    }

    private static boolean isBelow(DNode n, DNode ancestor)
    {
        // n itself counts, and a null ancestor gives false, so an element that does not exist
        // never holds current.
        for (; n != null; n = n.parent) {
            if (n == ancestor)
                return true;
        }
        return false;
    }

    /**
     * Where an element of this name goes in a whole document, before it is added.
     */
    private void place(String name)
    {
        // The html tag never moves current; startTag deals with it.
        if (name.equals("html"))
            return;
        DElement body = doc.child(13);
        boolean inBody = body != null && isBelow(current, body);
        boolean inFrameset = doc.isFrameset && isBelow(current, doc.child(34));
        // Once current is inside the body, inside the frameset of a frameset document, or inside
        // the element found by doc.child(58), the element is added where current is.
        if (inBody || inFrameset || isBelow(current, doc.child(58)))
            return;
        // frameset and noframes go straight under html, after a head.
        if (name.equals("frameset") || name.equals("noframes")) {
            if (doc.child(41) == null)
                enterHead();
            current = ensureHtml();
            return;
        }
        // Example: a leading title finds current at the document, so enterHead makes html and head
        // and the title goes into the head.
        if (in(HEAD_CONTENT, name) && body == null) {
            if (current == doc || current == doc.getDocumentDElement())
                enterHead();
            return;
        }
        // Any other element, such as a leading p, opens the body and makes html, head and body as
        // needed; head and body tags are left to startTag.
        if (!name.equals("head") && !name.equals("body"))
            enterBody();
    }

    /**
     * Closes the open elements that cannot hold an element of this name.
     */
    private void closeImplied(String name)
    {
        // Example: in "<p>a<div>" div is in BLOCKS, so the open p closes and the div becomes its
        // sibling; a table, td, th, button or object met first keeps a p outside it open.
        if (in(BLOCKS, name))
            closeIfOpen("p", new String[] { "table", "td", "th", "button", "object" });
        if (name.equals("li"))
            closeIfOpen("li", new String[] { "ul", "ol", "dir", "menu" });
        else if (name.equals("dt") || name.equals("dd")) {
            // Both are tried, so a dd closes an open dt and the other way round, within the
            // nearest dl.
            closeIfOpen("dt", new String[] { "dl" });
            closeIfOpen("dd", new String[] { "dl" });
        } else if (name.equals("option") || name.equals("optgroup")) {
            closeIfOpen("option", new String[] { "select", "optgroup" });
        } else if (name.equals("td") || name.equals("th")) {
            closeIfOpen("td", new String[] { "tr", "table" });
            closeIfOpen("th", new String[] { "tr", "table" });
        } else if (name.equals("tr")) {
            closeIfOpen("tr", new String[] { "table", "thead", "tbody", "tfoot" });
        } else if (name.equals("thead") || name.equals("tbody") || name.equals("tfoot")) {
            closeIfOpen("thead", new String[] { "table" });
            closeIfOpen("tbody", new String[] { "table" });
            closeIfOpen("tfoot", new String[] { "table" });
        }
    }

    /**
     * Closes the innermost open element of that name, with all inside it, unless a boundary
     * element comes first.
     */
    private void closeIfOpen(String name, String[] boundaries)
    {
        // The walk stops at root and at the document, so a subtree build never closes anything
        // above its root.
        for (DNode n = current; n != null && n != root && n != doc; n = n.parent) {
            String nn = name(n);
            if (name.equals(nn)) {
                // Moving to the parent closes the element and every element still open inside it.
                current = n.parent;
                return;
            }
            // Example: a li inside a nested ul stops at that ul, so it closes only a li within it.
            if (in(boundaries, nn))
                return;
        }
    }

    private void flushText()
    {
        if (text.length() == 0)
            return;
        String s = text.toString();
        text.setLength(0);
        // Applies only to whole HTML documents with current at document, html, head or frameset
        // level.
        if (html() && root == null
            && (current == doc || current == doc.getDocumentDElement() || current == doc.child(41)
                || "frameset".equals(name(current)))) {
            // text between the structure elements or frames is left out; other text opens the body
            if (s.trim().length() == 0 || doc.isFrameset)
                return;
            // Example: "x" after </head> finds current at html, so a body is opened and the text
            // goes into it.
            enterBody();
        }
        boolean pre = false;
        // Any such ancestor, however far up, marks the text as preformatted; the flag is passed to
        // the DTextNode.
        for (DNode n = current; n != null; n = n.parent) {
            String nn = name(n);
            if ("pre".equals(nn) || "textarea".equals(nn) || "listing".equals(nn) || "xmp".equals(nn)
                || "script".equals(nn) || "style".equals(nn)) {
                pre = true;
                break;
            }
        }
        DNode last = current.getLastDChild();
        // Text flushed when no node was added in between, as around a stray end tag, joins the
        // previous text node instead of starting a new one.
        if (last instanceof DTextNode) {
            ((DTextNode) last).appendData(s);
            return;
        }
        // A newline right after the pre start tag is dropped, but only while the pre has no
        // children yet.
        if (pre && "pre".equals(name(current)) && current.first == null && s.startsWith("\n"))
            s = s.substring(1);
        append(new DTextNode(doc, s, pre));
    }

    public void text(char[] buf, int start, int length)
    {
        // No node is made here; flushText makes it at the next tag or at the end.
        text.append(buf, start, length);
    }

    public void startTag(String tag, String[] attrNames, String[] attrValues, int attrCount)
    {
        // Flushed first, so the text comes before the new element.
        flushText();
        // The rules use the lower-case name, while the element itself is made from tag as written.
        String name = tag.toLowerCase();
        if (html()) {
            if (root == null)
                place(name);
            closeImplied(name);
            if (root == null) {
                // The html, head and body tags reuse the element that already exists, so none of
                // them is made twice.
                DElement existing = (name.equals("html")) ? doc.getDocumentDElement()
                    : (name.equals("head")) ? doc.child(41) : (name.equals("body")) ? doc.child(13) : null;
                if (existing != null || name.equals("html") || name.equals("head") || name.equals("body")) {
                    // Only an element created now for the tag is marked as read; one implied
                    // earlier keeps its synthetic flag.
                    if (existing == null) {
                        if (name.equals("html"))
                            existing = ensureHtml();
                        else if (name.equals("head")) {
                            enterHead();
                            existing = (DElement) current;
                        } else {
                            enterBody();
                            existing = doc.child(13);
                        }
                        existing.setSynthetic(false);
                    }
                    // With replace false, attributes already present are kept: "<body a=1>" and
                    // then "<body a=2>" leave a=1.
                    addAttributes(existing, attrNames, attrValues, attrCount, false);
                    current = existing;
                    return;
                }
            }
            // A tr directly inside a table gets an implied tbody, which becomes current and holds
            // the row.
            if (name.equals("tr") && "table".equals(name(current))) {
                DElement tbody = element("tbody", true);
                append(tbody);
                current = tbody;
            }
        }
        DElement e = element(tag, false);
        addAttributes(e, attrNames, attrValues, attrCount, true);
        append(e);
        if (html()) {
            // isFrameset then makes flushText drop text and endDocument skip the body.
            if (name.equals("frameset"))
                doc.isFrameset = true;
            else if (name.equals("base") && root == null)
                base(e);
            else if (name.equals("meta") && root == null)
                meta(e);
            if (in(EMPTY, name))
                return;
        }
        current = e;
    }

    private void addAttributes(DElement e, String[] names, String[] values, int n, boolean replace)
    {
        // Walks from last to first, so with replace true the first of two attributes with the same
        // name wins: a=1 a=2 sets 2, then 1. Ids depend on the namespace of the element's tag.
        for (int i = n - 1; i >= 0; i--) {
            int id = doc.names.getAttrId(doc.names.getTagNamespaceId(e.tagId), names[i]);
            if (replace || e.getDAttr(id) == null)
                e.setDAttr(id, values[i], false);
        }
    }

    private void base(DElement e)
    {
        // The href is resolved against the document; a null result leaves the base URL unchanged.
        String href = e.getAttribute(46);
        if (href != null) {
            String url = doc.resolveUrl(href);
            if (url != null)
                pilot.putBaseUrl(url);
        }
        String target = e.getAttribute(108);
        if (target != null)
            doc.setBaseTarget(target);
    }

    /**
     * A charset in content="text/html; charset=..." or charset="..." restarts the parse in it,
     * once, while the parser can still go back.
     */
    private void meta(DElement e)
    {
        String charset = e.getAttribute(18);
        String content = e.getAttribute(31);
        String equiv = e.getAttribute(49);
        // Example: content "text/html; charset=UTF-8" has "charset=" at 11, so the charset is
        // "UTF-8" from index 19; a charset attribute comes first when there is one.
        if (charset == null && content != null && equiv != null && equiv.equalsIgnoreCase("content-type")) {
            int i = content.toLowerCase().indexOf("charset=");
            if (i >= 0)
                charset = content.substring(i + 8).trim();
        }
        // With no lexer attached nothing happens, and charsetApplied stays false.
        if (charset == null || charsetApplied || lexer == null)
            return;
        // Set before the attempt, so a charset the lexer refuses is not tried again either.
        charsetApplied = true;
        if (lexer.applyEncodingChange(charset)) {
            // the parse starts again from the beginning: what was built goes
            doc.first = null;
            doc.isFrameset = false;
            current = doc;
            text.setLength(0);
            sourceIndex = 0;
        }
    }

    public void endTag(String tag)
    {
        String name = tag.toLowerCase();
        DNode target = null;
        // Finds the innermost open element with this name, never above root or the document.
        for (DNode n = current; n != null && n != root && n != doc; n = n.parent) {
            if (name.equals(name(n))) {
                target = n;
                break;
            }
            // In HTML a td, th or tr end tag does not look past a table, so a stray </td> inside a
            // nested table cannot close a cell of the outer table.
            if (html() && (name.equals("td") || name.equals("th") || name.equals("tr"))
                && "table".equals(name(n)))
                break;
        }
        // An end tag with nothing open to match only flushes the text.
        if (target == null) {
            flushText();
            return;
        }
        // The text is flushed into the script before it closes, current leaves the script before
        // it runs, and scripts run only in whole-document builds.
        if (name.equals("script")) {
            flushText();
            current = target.parent;
            if (root == null)
                runScript((DElement) target);
            return;
        }
        flushText();
        // The trimmed text of the title goes out as a "title" property change.
        if (name.equals("title") && root == null)
            pilot.firePropertyChange("title", null, target.getInnerText().trim());
        // In a whole HTML document the body and html end tags leave current where it is, so
        // content after them still goes into the body.
        if (html() && root == null && (name.equals("body") || name.equals("html")))
            return;
        // Closes target and anything still open inside it.
        current = target.parent;
    }

    /**
     * Runs the script of a script element (its text, or the file of its src) in its language.
     */
    private void runScript(DElement script)
    {
        String language = script.getAttribute(54);
        String type = script.getAttribute(111);
        // Example: no language and type "text/vbscript" give "vbscript"; with neither attribute
        // the language is "JavaScript".
        if (language == null)
            language = (type != null && type.indexOf('/') > 0) ? type.substring(type.indexOf('/') + 1) : "JavaScript";
        String code = script.getInnerText();
        // Without src, the document base is passed as the script's URL.
        String url = doc.getBaseUrl();
        String src = script.getAttribute(102);
        // When src resolves, the code comes from that file instead of the element's text, and
        // nothing is loaded or run if the storm has no scripter for the language.
        if (src != null && (url = doc.resolveUrl(src)) != null) {
            if (pilot.getStorm().getScripter(language) == null)
                return;
            code = load(url);
        }
        pilot.doScriptEval(language, code, url, lexer.getLineNumber());
    }

    private String load(String url)
    {
        try {
            ContentLoader cl = pilot.getUrlMaster().createLoader(url);
            // Read as ISO-8859-1 in 4096-character chunks until read returns 0 or less.
            Reader r = new InputStreamReader(cl.getInputStream(), "ISO-8859-1");
            StringBuffer sb = new StringBuffer();
            char[] b = new char[4096];
            for (int n; (n = r.read(b)) > 0;)
                sb.append(b, 0, n);
            r.close();
            return sb.toString();
        } catch (java.io.IOException e) {
            if (Debug.ex)
                Debug.ex(e);
            return null;
        }
    }

    public void endDocument()
    {
        flushText();
        // Even an empty HTML input ends up with html, head and body; a frameset document gets no
        // body.
        if (root == null && html() && !doc.isFrameset)
            enterBody();
    }
}
