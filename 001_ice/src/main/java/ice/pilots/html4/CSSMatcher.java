/*
 * Computes the CSSAttribs of one element by gathering declarations from three rule sources and
 * applying them in cascade order. Sheet text becomes Rule objects through parseSheet and
 * parseSelector; the user agent's rules are parsed once into a static list, while each matcher
 * caches its author and user rules until reset drops them. computeStyle runs collect over each
 * source to pick the matching declarations with a sort key, and apply sorts them and feeds them to
 * a StyleSetter. The StyleSetter turns each property into fields of the CSSAttribs, and finish
 * then settles the border widths. matches walks an element's ancestors to test descendant
 * selectors.
 */
package ice.pilots.html4;

import java.awt.Font;
import java.util.Vector;

/**
 * Finds the style of each element of a document for a medium ("screen", "print", "none"), by
 * the cascade of CSS2: the user agent's defaults, then the presentational attributes (bgcolor,
 * align...), then the user's style sheet, then the author's style sheets (the style elements) ordered by specificity and
 * place, then the style attribute; declarations marked !important come after the others. The
 * rules of :hover, :active and :focus give the dynamic styles of an element.
 */
class CSSMatcher
{
    /** the user agent's style sheet */
    static final String UA_SHEET =
        "head, title, script, style, meta, link, base, noscript, noframes, param, map, area { display: none }"
        + "html, body, div, p, h1, h2, h3, h4, h5, h6, ul, ol, dl, dt, dd, dir, menu, blockquote, pre, hr,"
        + " address, center, form, fieldset, frameset, marquee { display: block }"
        + "li { display: list-item }"
        + "table { display: table } caption { display: table-caption; text-align: center }"
        + "thead { display: table-header-group } tbody { display: table-row-group }"
        + "tfoot { display: table-footer-group } tr { display: table-row }"
        + "td, th { display: table-cell; padding: 1px } th { text-align: center }"
        + "table { border-spacing: 2px }"
        + "col { display: table-column } colgroup { display: table-column-group }"
        + "body { margin: 8px }"
        + "p, dl, ul, ol, dir, menu, pre, form { margin-top: 1em; margin-bottom: 1em }"
        + "blockquote { margin: 1em 40px }"
        + "dd { margin-left: 40px }"
        + "h1 { font-size: 2em; margin: .67em 0 } h2 { font-size: 1.5em; margin: .83em 0 }"
        + "h3 { font-size: 1.17em; margin: 1em 0 } h4 { margin: 1.33em 0 }"
        + "h5 { font-size: .83em; margin: 1.67em 0 } h6 { font-size: .67em; margin: 2.33em 0 }"
        + "h1, h2, h3, h4, h5, h6, b, strong, th { font-weight: bold }"
        + "i, em, cite, var, dfn, address { font-style: italic }"
        + "u, ins { text-decoration: underline } s, strike, del { text-decoration: line-through }"
        + "tt, code, kbd, samp, pre { font-family: monospace }"
        + "pre { white-space: pre }"
        + "big { font-size: 1.17em } small { font-size: .83em }"
        + "ul, ol, dir, menu { padding-left: 40px }"
        + "ul, dir, menu { list-style-type: disc } ol { list-style-type: decimal }"
        + "ul ul { list-style-type: circle } ul ul ul { list-style-type: square }"
        + "hr { border: 1px inset; margin: 8px 0 }"
        + "center { text-align: center }"
        + "a:link { color: blue; text-decoration: underline } a:focus { outline: 1px dotted }"
        + "button { border: 2px outset; background-color: #dddddd; padding: 1px 6px }";

    /**
     * Parsed from UA_SHEET on first use and shared by every matcher; only getUaRules, which is
     * static synchronized, writes it.
     */
    private static Vector uaRules;
    /** the table values of display, from 46 on */
    private static final String TABLE_DISPLAY = " table inline-table table-row-group table-header-group"
        + " table-footer-group table-row table-column-group table-column table-cell table-caption ";

    /**
     * Tested as a substring of the media text read from attribute 60 of each tag-76 element.
     */
    final String media;
    final StormData sdata;
    final DDocument doc;
    /**
     * Built lazily on first need; reset sets both lists back to null so the next match reparses
     * the current sheets.
     */
    private Vector authorRules;
    private Vector userRules;

    CSSMatcher(String media, StormData sdata, DDocument doc)
    {
        this.media = media;
        this.sdata = sdata;
        this.doc = doc;
    }

// style sheets
    /**
     * A rule: one selector with its declarations, its specificity and its place.
     */
    static class Rule
    {
        /** simple selectors from the element outwards; a descendant step between each */
        String[] tags, ids, pseudos;
        /**
         * classes[k] holds every class of step k, each of which the element must carry; an empty
         * array means the step has no class test.
         */
        String[][] classes;
        /**
         * One array shared by every Rule of a comma group, each entry one raw "name: value" text,
         * possibly empty or carrying !important.
         */
        String[] declarations;
        /**
         * Sum over all steps of 100 per id, 10 per class or pseudo-class and 1 per tag name.
         */
        int specificity;
        /**
         * Position among the rules of one origin; a larger number comes later and wins among equal
         * origin and specificity.
         */
        int order;
    }

    /**
     * The rules of a style sheet text; order numbers go on from first.
     */
    static Vector parseSheet(String css, int first, Vector into)
    {
        // Comments and the HTML comment markers that may wrap a style element's content are
        // blanked out first, so a brace or comma inside a comment cannot split a rule.
        css = css.replaceAll("(?s)/\\*.*?\\*/", " ").replace("<!--", " ").replace("-->", " ");
        int i = 0;
        while (i < css.length()) {
            int open = css.indexOf('{', i);
            if (open < 0)
                break;
            // A rule whose closing brace is missing takes the rest of the text as its body.
            int close = css.indexOf('}', open);
            if (close < 0)
                close = css.length();
            String selectors = css.substring(i, open).trim();
            String body = css.substring(open + 1, close);
            // i moves past the body before any skip, so every pass of the loop advances.
            i = close + 1;
            // An at-rule is dropped together with the text up to its first closing brace; none of
            // its declarations are applied.
            if (selectors.startsWith("@"))
                continue;
            String[] decls = body.split(";");
            // Each comma-separated selector becomes its own Rule; "td, th { padding: 1px }" gives
            // two Rules sharing the same declarations array.
            String[] group = selectors.split(",");
            for (int g = 0; g < group.length; g++) {
                Rule r = parseSelector(group[g].trim());
                if (r == null)
                    continue;
                r.declarations = decls;
                // into.size() grows by one per stored Rule, so order numbers rise through the
                // sheet; a selector that fails to parse takes no number.
                r.order = first + into.size();
                into.addElement(r);
            }
        }
        return into;
    }

    static Rule parseSelector(String s)
    {
        // An empty selector, such as the text left by a trailing comma, yields no rule.
        if (s.length() == 0)
            return null;
        // '>' is read as a space, so a child selector is matched as a descendant one; steps are
        // split on whitespace.
        String[] steps = s.replace(">", " ").trim().split("\\s+");
        int n = steps.length;
        Rule r = new Rule();
        r.tags = new String[n];
        r.ids = new String[n];
        r.pseudos = new String[n];
        r.classes = new String[n][];
        for (int k = 0; k < n; k++) {
            // Steps are stored from the last one written, so index 0 is the element itself and
            // higher indexes are ever more distant ancestors; "ul ul li" gives tags {li, ul, ul}.
            String step = steps[n - 1 - k];
            int colon = step.indexOf(':');
            // Everything after the first colon is the pseudo-class, worth 10 specificity, and it
            // is cut off before the rest of the step is read.
            if (colon >= 0) {
                r.pseudos[k] = step.substring(colon + 1).toLowerCase();
                step = step.substring(0, colon);
                r.specificity += 10;
            }
            Vector classes = new Vector();
            String tag = null;
            int j = 0;
            // Splits the step before each '.' or '#', keeping the first character with its part;
            // "div#main.note:hover" gives pseudo "hover" and parts "div", "#main", ".note", for
            // specificity 10 + 1 + 100 + 10 = 121.
            while (j < step.length()) {
                int e = j + 1;
                while (e < step.length() && step.charAt(e) != '.' && step.charAt(e) != '#')
                    e++;
                String part = step.substring(j, e);
                if (part.startsWith(".")) {
                    classes.addElement(part.substring(1));
                    r.specificity += 10;
                } else if (part.startsWith("#")) {
                    r.ids[k] = part.substring(1);
                    r.specificity += 100;
                } else if (!part.equals("*")) {
                    tag = part.toLowerCase();
                    r.specificity += 1;
                }
                j = e;
            }
            r.tags[k] = tag;
            r.classes[k] = new String[classes.size()];
            classes.copyInto(r.classes[k]);
        }
        return r;
    }

    private static synchronized Vector getUaRules()
    {
        // Numbered from 0; their origin in the sort key keeps them below user and author
        // declarations whatever their order.
        if (uaRules == null)
            uaRules = parseSheet(UA_SHEET, 0, new Vector());
        return uaRules;
    }

    /**
     * The rules of the document's style elements (for all media, or this one).
     */
    private Vector getAuthorRules()
    {
        // Built once per matcher, so later changes to the document's sheets are seen only after
        // reset.
        if (authorRules == null) {
            authorRules = new Vector();
            collectStyles(doc, authorRules);
        }
        return authorRules;
    }

    private void collectStyles(DNode n, Vector rules)
    {
        // Walks the tree depth first, so sheets are numbered in document order; the content of a
        // tag-76 element is parsed as a sheet and its children are not searched further.
        for (DNode c = n.first; c != null; c = c.next) {
            if (c.tagId == 76) {
                String m = ((DElement) c).getAttribute(60);
                // A missing attribute 60 takes the sheet for every medium; otherwise it is a
                // substring test, so "screen, print" accepts medium "print" and any text
                // containing "all" accepts every medium.
                if (m == null || m.indexOf("all") >= 0 || m.indexOf(media) >= 0)
                    parseSheet(c.getInnerText(), rules.size(), rules);
            } else {
                collectStyles(c, rules);
            }
        }
    }

    /**
     * The rules of the user's style sheet (CSSManager.getUserStyle).
     */
    private Vector getUserRules()
    {
        if (userRules == null) {
            // The user sheet's rule texts are joined one per line and parsed as a single sheet
            // with order numbers from 0.
            StringBuffer sb = new StringBuffer();
            DStyleSheet user = CSSManager.getUserStyle(sdata);
            for (int i = 0; i < user.getRuleTexts().size(); i++)
                sb.append(user.getRuleTexts().elementAt(i)).append('\n');
            userRules = parseSheet(sb.toString(), 0, new Vector());
        }
        return userRules;
    }

    /**
     * The document's and the user's style sheets are read again at the next match.
     */
    void reset()
    {
        // The user agent's rules stay cached, since UA_SHEET is constant.
        authorRules = null;
        userRules = null;
    }

// matching
    private static boolean matchesStep(Rule r, int k, DElement e, String dynamic)
    {
        // Tag names compare case-insensitively; the id in attribute 50 compares exactly.
        if (r.tags[k] != null && !r.tags[k].equals(e.getTagName().toLowerCase()))
            return false;
        if (r.ids[k] != null && !r.ids[k].equals(e.getAttribute(50)))
            return false;
        // Every class of the step must appear among the whitespace-separated classes in attribute
        // 21; "p.a.b" selects class="b x a" but not class="a".
        if (r.classes[k].length > 0) {
            String cls = e.getAttribute(21);
            if (cls == null)
                return false;
            String[] have = cls.trim().split("\\s+");
            for (int i = 0; i < r.classes[k].length; i++) {
                boolean found = false;
                for (int j = 0; j < have.length && !found; j++)
                    found = have[j].equals(r.classes[k][i]);
                if (!found)
                    return false;
            }
        }
        String p = r.pseudos[k];
        if (p != null) {
            // :visited never matches; :link matches a tag-1 element that has attribute 46, at any
            // step.
            if (p.equals("link") || p.equals("visited"))
                return p.equals("link") && e.tagId == 1 && e.getAttribute(46) != null;
            // Any other pseudo-class holds only on the element itself and only when it is the
            // state asked for; matches passes null for ancestors, so "a:hover span" selects
            // nothing.
            if (k != 0 || !p.equals(dynamic))
                return false;
        }
        return true;
    }

    /**
     * Whether r selects e; dynamic is the pseudo-class that e is in (hover...), or null.
     */
    static boolean matches(Rule r, DElement e, String dynamic)
    {
        // The element must fit the last step before any ancestor is looked at.
        if (!matchesStep(r, 0, e, dynamic))
            return false;
        int k = 1;
        // Each remaining step is matched against the nearest ancestor that fits it, going upwards,
        // and the walk ends at the first parent that is not a DElement. For tags {li, ul, ul}, an
        // li in a ul in a div in a ul fits: the first ul moves k to 2, the div is passed over, the
        // outer ul moves k to 3.
        for (DNode a = e.parent; a instanceof DElement && k < r.tags.length; a = a.parent) {
            if (matchesStep(r, k, (DElement) a, null))
                k++;
        }
        // Matched only when every step found an ancestor.
        return k == r.tags.length;
    }

    /**
     * The style of e, below the style parent; dynamic is null, or the pseudo-class (hover,
     * active, focus) that e is in, whose rules are added to the others.
     */
    CSSAttribs computeStyle(DElement e, CSSAttribs parent, int zoom, String dynamic)
    {
        // A root element starts from a fresh style at the zoom; any other is built from its
        // parent's style.
        CSSAttribs css = (parent == null) ? new CSSAttribs(sdata, zoom) : new CSSAttribs(sdata, parent);
        // 40 is the value "display: inline" sets, so an element that no rule gives a display stays
        // inline.
        css.display = 40;
        if (parent == null)
            css.misc |= CSSAttribs.MISC_VISIBILITY;
        StyleSetter set = new StyleSetter(css, parent, sdata, zoom);
        // important gathers the !important declarations of all three origins over the collect
        // calls and is applied only at the end, after the element's own declarations.
        Vector normal = new Vector(), important = new Vector();
        // the presentational attributes come after the user agent's rules
        collect(getUaRules(), e, dynamic, normal, important, 0);
        // User agent declarations are applied and the list cleared before the presentational
        // attributes, so those attributes override the defaults while the user and author rules
        // applied next override them.
        apply(set, normal);
        normal.removeAllElements();
        presentational(e, set);
        // Origins 1 and 2 put user declarations before author ones in one sorted pass.
        collect(getUserRules(), e, dynamic, normal, important, 1);
        collect(getAuthorRules(), e, dynamic, normal, important, 2);
        apply(set, normal);
        // The inline style object, when present, is used instead of the raw text of attribute 105.
        // These declarations carry no key and apply in written order after every sheet rule; an
        // !important inside them is stripped by declaration and gives no extra weight.
        if (e.inlineStyle != null)
            set.declarations(e.inlineStyle.getCssText());
        else if (e.getAttribute(105) != null)
            set.declarations(e.getAttribute(105));
        apply(set, important);
        // Runs last, once every border style and width of the element is known.
        set.finish();
        return css;
    }

    /**
     * Whether any rule of the user agent or author has this dynamic pseudo-class for e.
     */
    boolean hasDynamicRules(DElement e, String dynamic)
    {
        // Only the user agent's and author's rules are searched, not the user's; a rule counts
        // only when its own last step carries the pseudo-class.
        Vector[] sheets = { getUaRules(), getAuthorRules() };
        for (int s = 0; s < sheets.length; s++) {
            for (int i = 0; i < sheets[s].size(); i++) {
                Rule r = (Rule) sheets[s].elementAt(i);
                // The pseudo-class test comes first so that the full ancestor walk runs only for
                // candidate rules.
                if (dynamic.equals(r.pseudos[0]) && matches(r, e, dynamic))
                    return true;
            }
        }
        return false;
    }

    private static void collect(Vector rules, DElement e, String dynamic, Vector normal, Vector important, int origin)
    {
        for (int i = 0; i < rules.size(); i++) {
            Rule r = (Rule) rules.elementAt(i);
            if (!matches(r, e, dynamic))
                continue;
            for (int d = 0; d < r.declarations.length; d++) {
                String decl = r.declarations[d];
                // Importance is a case-insensitive search for "!important" anywhere in the
                // declaration text.
                boolean imp = decl.toLowerCase().indexOf("!important") >= 0;
                // The key orders by origin, then specificity, then order: origin 2, specificity 11
                // and order 5 give (2 << 40) + (11 << 20) + 5. Each field keeps its place only
                // while order and specificity stay below 2^20.
                long key = ((long) origin << 40) + ((long) r.specificity << 20) + r.order;
                (imp ? important : normal).addElement(new Object[] { Long.valueOf(key), decl });
            }
        }
    }

    private static void apply(StyleSetter set, Vector decls)
    {
        // Entries are {Long key, String declaration} pairs, copied into an array so they can be
        // sorted.
        Object[][] a = new Object[decls.size()][];
        decls.copyInto(a);
        // Arrays.sort on objects is stable, so declarations with equal keys, as from one rule,
        // keep their written order; applied in ascending order, the highest key is set last and
        // wins.
        java.util.Arrays.sort(a, (x, y) -> ((Long) x[0]).compareTo((Long) y[0]));
        for (int i = 0; i < a.length; i++)
            set.declaration((String) a[i][1]);
    }

    /**
     * The presentational attributes of HTML, as author declarations of no specificity.
     */
    private void presentational(DElement e, StyleSetter set)
    {
        String v;
        // Each attribute goes through property, so its value is parsed as a CSS declaration would
        // be and is overridden by any user or author rule, inline style or !important declaration
        // that sets the same property.
        if ((v = e.getAttribute(12)) != null)
            set.property("background-color", v);
        if (e.tagId == 13 && (v = e.getAttribute(109)) != null)
            set.property("color", v);
        if (e.tagId == 31) {
            if ((v = e.getAttribute(27)) != null)
                set.property("color", v);
            if ((v = e.getAttribute(40)) != null)
                set.property("font-family", v);
            if ((v = e.getAttribute(100)) != null)
                set.fontSizeAttribute(v.trim());
        }
        // For tags 46, 79, 45, 60 and 93, left or right becomes a float; tag 79 with center sets
        // MISC_BLOCK_CENTER; tags 46, 45, 60 and 93 pass any other value to vertical-align; every
        // remaining tag takes left, center or right as text-align.
        if ((v = e.getAttribute(6)) != null) {
            String a = v.toLowerCase();
            // images and tables float to the side they are aligned to; a table may be centred
            if ((e.tagId == 46 || e.tagId == 79 || e.tagId == 45 || e.tagId == 60 || e.tagId == 93)
                && (a.equals("left") || a.equals("right")))
                set.property("float", a);
            else if (e.tagId == 79 && a.equals("center"))
                set.css.misc |= CSSAttribs.MISC_BLOCK_CENTER;
            else if (e.tagId == 46 || e.tagId == 45 || e.tagId == 60 || e.tagId == 93)
                set.property("vertical-align", a);
            else if (a.equals("center") || a.equals("right") || a.equals("left"))
                set.property("text-align", a);
        }
        if ((v = e.getAttribute(113)) != null)
            set.property("vertical-align", v);
        // Wrapped in url(...) so background() takes it as an image; "x.gif" sets background_image
        // to "x.gif".
        if ((v = e.getAttribute(11)) != null)
            set.property("background-image", "url(" + v + ")");
        // Becomes the margin shorthand "0 Npx": top and bottom 0, left and right N, so "5" gives
        // margins 0, 5, 0, 5 before zoom.
        if ((v = e.getAttribute(48)) != null)
            set.property("margin", "0 " + v.trim() + "px");
        // Sets only the top and bottom margins.
        if ((v = e.getAttribute(118)) != null) {
            set.property("margin-top", v.trim() + "px");
            set.property("margin-bottom", v.trim() + "px");
        }
        // "all" is turned into "both"; other values pass as they are.
        if (e.tagId == 14 && (v = e.getAttribute(23)) != null)
            set.property("clear", v.equalsIgnoreCase("all") ? "both" : v);
        if (e.tagId == 79 && (v = e.getAttribute(15)) != null)
            set.property("border-spacing", v.trim() + "px");
        // The mere presence of attribute 67, whatever its value, sets nowrap on tags 81 and 84.
        if ((e.tagId == 81 || e.tagId == 84) && (v = e.getAttribute(67)) != null)
            set.property("white-space", "nowrap");
        // For tags 81 and 84 the loop climbs to the nearest tag-79 ancestor; for any other tag the
        // condition fails before the first step.
        for (DNode t = e.parent; (e.tagId == 81 || e.tagId == 84) && t != null; t = t.parent) {
            if (t instanceof DElement && ((DElement) t).tagId == 79) {
                // the cells of a table take its cellpadding and, with a border, a frame of one pixel
                if ((v = ((DElement) t).getAttribute(14)) != null)
                    set.property("padding", v.trim() + "px");
                // A value of "0" on the table's attribute 13 gives no cell frame; any other value,
                // even an empty one, gives one.
                if ((v = ((DElement) t).getAttribute(13)) != null && !v.trim().equals("0"))
                    set.property("border", "1px inset");
                break;
            }
        }
        // A bare number becomes pixels and a percentage is kept: "200" gives "200px", "50%" stays
        // "50%". Tag 13 is left out.
        if ((v = e.getAttribute(119)) != null && e.tagId != 13)
            set.property("width", v.endsWith("%") ? v : v + "px");
        if ((v = e.getAttribute(45)) != null)
            set.property("height", v.endsWith("%") ? v : v + "px");
        // An empty attribute 13 on tags 79 and 46 means a border of 1 pixel.
        if ((v = e.getAttribute(13)) != null && (e.tagId == 79 || e.tagId == 46)) {
            set.property("border-width", (v.trim().length() == 0 ? "1" : v.trim()) + "px");
            set.property("border-style", e.tagId == 79 ? "outset" : "solid");
        }
        if (e.tagId == 13) {
            // Attributes 58 and 57 on tag 13 become its left and top margins in pixels.
            if ((v = e.getAttribute(58)) != null)
                set.property("margin-left", v + "px");
            if ((v = e.getAttribute(57)) != null)
                set.property("margin-top", v + "px");
        }
        // A tag-1 element with attribute 46 takes its colour from attribute 55 of the document's
        // body, when both exist.
        if (e.tagId == 1 && e.getAttribute(46) != null) {
            DElement body = doc.getDBody();
            if (body != null && (v = body.getAttribute(55)) != null)
                set.property("color", v);
        }
        // finish then gives this border the 3-pixel zoomed width unless some declaration sets a
        // width.
        if (e.tagId == 42 && e.getDAttr(66) != null)
            set.property("border-style", "solid");
    }

    /**
     * Applies declarations to a style.
     */
    static class StyleSetter
    {
        /**
         * parent is used only as the base of relative font sizes.
         */
        private final CSSAttribs css;
        private final CSSAttribs parent;
        private final StormData sdata;
        private final int zoom;
        /**
         * Indexed top, right, bottom, left; borderWidthSet tells finish which sides already have a
         * width.
         */
        private final boolean[] borderStyleSet = new boolean[4];
        private final boolean[] borderWidthSet = new boolean[4];

        StyleSetter(CSSAttribs css, CSSAttribs parent, StormData sdata, int zoom)
        {
            this.css = css;
            this.parent = parent;
            this.sdata = sdata;
            this.zoom = zoom;
        }

        void declarations(String text)
        {
            // Applies each ';'-separated part in written order, so a later duplicate wins.
            String[] decls = text.split(";");
            for (int i = 0; i < decls.length; i++)
                declaration(decls[i]);
        }

        void declaration(String decl)
        {
            int colon = decl.indexOf(':');
            // A part without a colon, or with nothing before it, is ignored; this covers the empty
            // text after a final ';'.
            if (colon <= 0)
                return;
            String value = decl.substring(colon + 1).trim();
            // Everything from the first '!' is dropped, so "color: red !important" sets red; the
            // importance itself was already weighed by collect.
            int bang = value.indexOf('!');
            if (bang >= 0)
                value = value.substring(0, bang).trim();
            property(decl.substring(0, colon).trim().toLowerCase(), value);
        }

        /**
         * A length in pixels at the zoom: px, pt, em (of the element's font), ex, in, cm, mm,
         * or a bare number; Integer.MIN_VALUE when it is none. A percentage sets percent[0].
         */
        int length(String v, boolean[] percent)
        {
            v = v.trim().toLowerCase();
            try {
                if (v.endsWith("%")) {
                    percent[0] = true;
                    // A percentage is returned as its number, truncated and not zoomed: "33.9%"
                    // gives 33 with percent[0] true.
                    return (int) Double.parseDouble(v.substring(0, v.length() - 1));
                }
                // zoom is in 256ths: 256 leaves lengths unchanged and 512 doubles them, so "10px"
                // and "10" at zoom 512 both give 20.
                double factor = zoom / 256.0;
                String num = v;
                // Units convert at 96 pixels per inch, so "12pt" gives 16 and "2.54cm" gives 96 at
                // zoom 256. em and ex use this style's current font_size with no further zoom: at
                // size 16, "2em" gives 32 and "2ex" 16.
                if (v.endsWith("px"))
                    num = v.substring(0, v.length() - 2);
                else if (v.endsWith("pt"))
                    return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)) * 4 / 3 * factor);
                else if (v.endsWith("em"))
                    return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)) * css.font_size);
                else if (v.endsWith("ex"))
                    return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)) * css.font_size / 2);
                else if (v.endsWith("in"))
                    return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)) * 96 * factor);
                else if (v.endsWith("cm"))
                    return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)) * 96 / 2.54 * factor);
                else if (v.endsWith("mm"))
                    return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)) * 96 / 25.4 * factor);
                // Only px values and bare numbers reach here.
                return (int) Math.round(Double.parseDouble(num) * factor);
            } catch (NumberFormatException ex) {
                // Any text that is not a number with a known unit, "auto" included, gives
                // Integer.MIN_VALUE, which each caller checks before storing.
                return Integer.MIN_VALUE;
            }
        }

        private int length(String v)
        {
            // The percent flag is discarded, so a percentage reads as plain pixels: text-indent
            // "10%" gives 10.
            return length(v, new boolean[1]);
        }

        private static int borderStyle(String v)
        {
            // Maps the border style names to the style ids kept in CSSAttribs; -1 for any other
            // word lets border and outline tell colours and widths apart from styles.
            String[] names = { "none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset" };
            int[] ids = { 8, 147, 148, 149, 150, 151, 152, 153, 154, 155 };
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(v))
                    return ids[i];
            }
            return -1;
        }

        void fontSizeAttribute(String v)
        {
            try {
                // A signed value is relative to 3: "+1" gives 4 and "-2" gives 1, while "5" stays
                // 5; the result goes with the zoom to the font cache, and an unreadable value
                // keeps the size.
                int size = (v.startsWith("+") || v.startsWith("-")) ? 3 + Integer.parseInt(v.replace("+", "")) : Integer.parseInt(v);
                css.font_size = sdata.fontCache.getFontSizeAbs(size, zoom);
            } catch (NumberFormatException e) {
            }
        }

        /**
         * One property; values it does not know leave the style as it is.
         */
        void property(String name, String value)
        {
            // Every branch but background reads this trimmed lower-case value; background keeps
            // the original case for url(...) text.
            String v = value.trim().toLowerCase();
            int i;
            boolean[] pct = new boolean[1];
            if (name.equals("display")) {
                // Values other than those listed leave display unchanged, and "inline-block"
                // counts as inline. A table value is 46 plus its word position in TABLE_DISPLAY:
                // for "table-row" the text before it splits into an empty string and five words,
                // giving 46 + 6 - 1 = 51, while "table" gives 46.
                if (v.equals("none"))
                    css.display = 8;
                else if (v.equals("block"))
                    css.display = 41;
                else if (v.equals("inline") || v.equals("inline-block"))
                    css.display = 40;
                else if (v.equals("list-item"))
                    css.display = 42;
                else if ((i = TABLE_DISPLAY.indexOf(" " + v + " ")) >= 0)
                    css.display = 46 + TABLE_DISPLAY.substring(0, i).split(" ").length - 1;
            } else if (name.equals("color")) {
                // An unparsable colour keeps the current one.
                java.awt.Color c = CSSUtil.parseColor(v);
                if (c != null)
                    css.color = c;
            } else if (name.startsWith("background")) {
                // Every property starting with background, background-color included, is read as
                // the shorthand, one word at a time.
                String[] parts = value.trim().split("\\s+");
                for (int k = 0; k < parts.length; k++)
                    background(parts[k]);
            } else if (name.equals("font-family")) {
                String[] fams = v.split(",");
                for (int k = 0; k < fams.length; k++) {
                    // Families are tried in the order given, with quotes removed, and the first
                    // one the font cache knows is used; if none is known the family stays.
                    int f = sdata.fontCache.getFamilyIndex(fams[k].replace("\"", "").replace("'", ""));
                    if (f >= 0) {
                        css.font_family = f;
                        break;
                    }
                }
            } else if (name.equals("font-size")) {
                String[] kw = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large" };
                // Relative sizes use the parent's font size, or this style's own size at the root.
                int base = (parent != null) ? parent.font_size : css.font_size;
                // The seven keywords map to absolute sizes 1 through 7, medium being 4.
                for (int k = 0; k < kw.length; k++) {
                    if (kw[k].equals(v)) {
                        css.font_size = sdata.fontCache.getFontSizeAbs(k + 1, zoom);
                        return;
                    }
                }
                if (v.equals("larger") || v.equals("smaller")) {
                    // Integer arithmetic: a base of 20 gives 24 for larger and 16 for smaller.
                    css.font_size = v.equals("larger") ? base * 6 / 5 : base * 5 / 6;
                } else if (v.endsWith("em") || v.endsWith("%")) {
                    try {
                        // From a base of 16, "150%" and "1.5em" both give 24; an unreadable number
                        // keeps the size.
                        double f = v.endsWith("%") ? Double.parseDouble(v.substring(0, v.length() - 1)) / 100
                            : Double.parseDouble(v.substring(0, v.length() - 2));
                        css.font_size = (int) Math.round(base * f);
                    } catch (NumberFormatException e) {
                    }
                } else if ((i = length(v)) != Integer.MIN_VALUE && i > 0) {
                    // Any other length must be positive; "0px" or an unknown word leaves the size.
                    css.font_size = i;
                }
            } else if (name.equals("font-weight")) {
                // Only bold, bolder and numbers from 600 up give bold; every other value, lighter
                // and normal included, clears it.
                boolean bold = v.equals("bold") || v.equals("bolder") || (v.matches("\\d+") && Integer.parseInt(v) >= 600);
                css.font_style = bold ? (css.font_style | Font.BOLD) : (css.font_style & ~Font.BOLD);
            } else if (name.equals("font-style")) {
                // Any value other than italic or oblique clears italic.
                boolean italic = v.equals("italic") || v.equals("oblique");
                css.font_style = italic ? (css.font_style | Font.ITALIC) : (css.font_style & ~Font.ITALIC);
            } else if (name.equals("text-decoration")) {
                // The decoration is replaced, not added to, so "none" clears all three lines.
                byte d = 0;
                if (v.indexOf("underline") >= 0)
                    d |= CSSAttribs.DECORATION_UNDERLINE;
                if (v.indexOf("line-through") >= 0)
                    d |= CSSAttribs.DECORATION_LINE_THROUGH;
                if (v.indexOf("overline") >= 0)
                    d |= CSSAttribs.DECORATION_OVERLINE;
                css.text_decoration = d;
            } else if (name.equals("text-align")) {
                // Values other than left, center and right, justify included, keep the current
                // alignment.
                css.text_align = v.equals("center") ? 2 : v.equals("right") ? 3 : v.equals("left") ? 1 : css.text_align;
            } else if (name.equals("text-indent")) {
                if ((i = length(v)) != Integer.MIN_VALUE)
                    css.text_indent = (short) i;
            } else if (name.equals("vertical-align")) {
                // Only top, bottom and baseline are known; middle and others keep the current
                // value.
                css.vertical_align_type = v.equals("top") ? 16 : v.equals("bottom") ? 17 : v.equals("baseline") ? 140 : css.vertical_align_type;
            } else if (name.equals("white-space")) {
                if (v.equals("nowrap"))
                    css.misc |= CSSAttribs.MISC_NOWRAP;
                else if (v.equals("normal"))
                    css.misc &= ~CSSAttribs.MISC_NOWRAP;
            } else if (name.equals("visibility")) {
                // Values other than hidden and visible change nothing; both known values clear the
                // inherit flag.
                if (v.equals("hidden"))
                    css.misc &= ~(CSSAttribs.MISC_VISIBILITY | CSSAttribs.MISC_INHERIT);
                else if (v.equals("visible"))
                    css.misc = (short) ((css.misc | CSSAttribs.MISC_VISIBILITY) & ~CSSAttribs.MISC_INHERIT);
            } else if (name.equals("list-style-type") || name.equals("list-style")) {
                // Names are searched as substrings with no break, so the shorthand "square inside"
                // sets square, and when several appear the later one in this list wins.
                String[] types = { "disc", "circle", "square", "decimal", "none" };
                byte[] ids = { 97, 98, 99, 49, 48 };
                for (int k = 0; k < types.length; k++) {
                    if (v.indexOf(types[k]) >= 0)
                        css.listStyleType = ids[k];
                }
            } else if (name.equals("width") || name.equals("height")) {
                // auto stores CSSAttribs.AUTO; an unreadable length returns before the percent
                // flag is touched.
                if (v.equals("auto")) {
                    i = CSSAttribs.AUTO;
                } else if ((i = length(v, pct)) == Integer.MIN_VALUE) {
                    return;
                }
                int flag = name.equals("width") ? CSSAttribs.PERCENTAGE_WIDTH : CSSAttribs.PERCENTAGE_HEIGHT;
                // The property's percent flag follows its latest value, so "50%" followed by
                // "200px" leaves no flag.
                css.percentage_flag = pct[0] ? (css.percentage_flag | flag) : (css.percentage_flag & ~flag);
                if (name.equals("width"))
                    css.width = i;
                else
                    css.height = i;
            } else if (name.equals("float")) {
                // Replaces only the float bits and keeps the clear bits; none or any other word
                // removes the float.
                css.do_floats = (byte) ((css.do_floats & ~(CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) | (v.equals("left") ? CSSAttribs.FLOATS_LEFT : v.equals("right") ? CSSAttribs.FLOATS_RIGHT : 0));
            } else if (name.equals("clear")) {
                // Keeps the float bits and replaces the clear bits; none or any other word clears
                // both.
                css.do_floats = (byte) ((css.do_floats & (CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) | (v.equals("left") ? CSSAttribs.FLOATS_CLEAR_LEFT : v.equals("right") ? CSSAttribs.FLOATS_CLEAR_RIGHT
                    : v.equals("both") ? CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT : 0));
            } else if (name.equals("position")) {
                // Any value but relative, absolute and fixed, static included, gives 124.
                css.position = v.equals("relative") ? 125 : v.equals("absolute") ? 126 : v.equals("fixed") ? 6 : 124;
            } else if (name.equals("top") || name.equals("bottom") || name.equals("left") || name.equals("right")) {
                // As for width and height: auto stores AUTO, a percentage sets the side's flag,
                // and an unreadable value changes nothing.
                if ((i = v.equals("auto") ? CSSAttribs.AUTO : length(v, pct)) == Integer.MIN_VALUE)
                    return;
                int k = sideIndex(name);
                int flag = (k == 0) ? CSSAttribs.PERCENTAGE_TOP : (k == 1) ? CSSAttribs.PERCENTAGE_RIGHT
                    : (k == 2) ? CSSAttribs.PERCENTAGE_BOTTOM : CSSAttribs.PERCENTAGE_LEFT;
                css.percentage_flag = pct[0] ? (css.percentage_flag | flag) : (css.percentage_flag & ~flag);
                if (k == 0) css.top = i; else if (k == 1) css.right = i; else if (k == 2) css.bottom = i; else css.left = i;
            } else if (name.equals("z-index")) {
                try {
                    // auto gives 0; a value CSSUtil.parseInt cannot read keeps the current
                    // z-index.
                    css.z_index = v.equals("auto") ? 0 : CSSUtil.parseInt(v);
                } catch (NumberFormatException e) {
                }
            } else if (name.equals("overflow")) {
                // Both overflow flags are cleared first, so visible leaves neither set; auto is
                // treated as scroll.
                css.misc &= ~(CSSAttribs.MISC_OVERFLOW_SCROLL | CSSAttribs.MISC_OVERFLOW_HIDDEN);
                if (v.equals("scroll") || v.equals("auto"))
                    css.misc |= CSSAttribs.MISC_OVERFLOW_SCROLL;
                else if (v.equals("hidden"))
                    css.misc |= CSSAttribs.MISC_OVERFLOW_HIDDEN;
            } else if (name.equals("border-spacing")) {
                String[] xy = v.split("\\s+");
                if ((i = length(xy[0])) != Integer.MIN_VALUE)
                    css.border_spacing_x = css.border_spacing_y = i;
                if (xy.length > 1 && (i = length(xy[1])) != Integer.MIN_VALUE)
                    css.border_spacing_y = i;
            } else if (name.startsWith("page-break-")) {
                // The part is found by the end of the name and the value's index in types:
                // "page-break-after: always" calls setPageBreak(1, 1).
                String[] where = { "before", "after", "inside" };
                String[] types = { "auto", "always", "avoid", "left", "right" };
                for (int k = 0; k < where.length; k++)
                    for (int t = 0; t < types.length; t++)
                        if (name.endsWith(where[k]) && v.equals(types[t]))
                            css.setPageBreak(k, t);
            } else if (name.equals("outline")) {
                // Each word is taken as a style, else a colour, else a width. The flag is on
                // unless the style is none (8): the user agent's "1px dotted" on a:focus gives
                // width 1 at zoom 256, style 148 and the flag set.
                String[] parts = v.split("\\s+");
                for (int k = 0; k < parts.length; k++) {
                    if ((i = borderStyle(parts[k])) >= 0)
                        css.outline_style = (short) i;
                    else if (CSSUtil.parseColor(parts[k]) != null)
                        css.outline_color = CSSUtil.parseColor(parts[k]);
                    else if ((i = length(parts[k])) != Integer.MIN_VALUE)
                        css.outline_width = i;
                }
                css.misc = (short) ((css.outline_style == 8) ? css.misc & ~CSSAttribs.MISC_OUTLINE : css.misc | CSSAttribs.MISC_OUTLINE);
            } else if (name.equals("cursor")) {
                // Other values, auto included, keep the current cursor.
                css.cursor = v.equals("pointer") || v.equals("hand") ? java.awt.Cursor.HAND_CURSOR
                    : v.equals("text") ? java.awt.Cursor.TEXT_CURSOR : v.equals("default") ? java.awt.Cursor.DEFAULT_CURSOR : css.cursor;
            } else if (name.startsWith("margin") || name.startsWith("padding")) {
                // Covers the shorthands and single sides such as margin-top or padding-left.
                boxSides(name, v);
            } else if (name.startsWith("border")) {
                border(name, v);
            }
        }

        /**
         * One word of a background: a colour, url(...) or none, a repeat, fixed or scroll, or the
         * position right.
         */
        private void background(String word)
        {
            // Tests use the lower-case word, but a url is cut from the original word so its case
            // is kept.
            String w = word.toLowerCase();
            // transparent sets the colour to null; any word parseColor reads sets the colour.
            java.awt.Color c = w.equals("transparent") ? null : CSSUtil.parseColor(w);
            // Words are tried in order: colour, url(...), none, repeat keywords, fixed or scroll,
            // then right; other words such as top or center are ignored.
            if (c != null || w.equals("transparent"))
                css.background_color = c;
            else if (w.startsWith("url(") && w.endsWith(")"))
                css.background_image = word.substring(4, word.length() - 1).replace("\"", "").replace("'", "").trim();
            else if (w.equals("none"))
                css.background_image = null;
            else if (w.startsWith("repeat") || w.equals("no-repeat"))
                css.background_params = (byte) ((css.background_params & ~(CSSAttribs.BACKGROUND_NOREPEAT_X | CSSAttribs.BACKGROUND_NOREPEAT_Y))
                    | (w.equals("repeat-x") ? CSSAttribs.BACKGROUND_NOREPEAT_Y
                    : w.equals("repeat-y") ? CSSAttribs.BACKGROUND_NOREPEAT_X
                    : w.equals("no-repeat") ? CSSAttribs.BACKGROUND_NOREPEAT_X | CSSAttribs.BACKGROUND_NOREPEAT_Y : 0));
            else if (w.equals("fixed") || w.equals("scroll"))
                css.background_params = (byte) (w.equals("fixed") ? css.background_params | CSSAttribs.BACKGROUND_FIXED : css.background_params & ~CSSAttribs.BACKGROUND_FIXED);
            else if (w.equals("right"))
                css.background_params |= CSSAttribs.BACKGROUND_ALIGN_RIGHT;
        }

        /** the sides of margin-* and padding-* properties: top, right, bottom, left */
        private void boxSides(String name, String v)
        {
            // side is the rest of the name after margin or padding: empty for the shorthand, else
            // text such as "-top".
            boolean margin = name.startsWith("margin");
            String side = name.substring(margin ? 6 : 7);
            String[] vals = v.split("\\s+");
            String[] four = new String[4];
            // One value sets all sides, two give vertical then horizontal, three give top,
            // horizontal and bottom, four go clockwise from the top; "1em 40px" gives top 1em,
            // right 40px, bottom 1em, left 40px.
            if (side.length() == 0) {
                four[0] = vals[0];
                four[1] = vals.length > 1 ? vals[1] : vals[0];
                four[2] = vals.length > 2 ? vals[2] : vals[0];
                four[3] = vals.length > 3 ? vals[3] : four[1];
            } else {
                // An unknown side name drops the declaration; a single side takes the whole value
                // as written.
                int k = sideIndex(side.substring(1));
                if (k < 0)
                    return;
                four[k] = v;
            }
            int[] bits = margin ? new int[] { CSSAttribs.PERCENTAGE_MARGIN_TOP, CSSAttribs.PERCENTAGE_MARGIN_RIGHT,
                CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, CSSAttribs.PERCENTAGE_MARGIN_LEFT }
                : new int[] { CSSAttribs.PERCENTAGE_PADDING_TOP, CSSAttribs.PERCENTAGE_PADDING_RIGHT,
                    CSSAttribs.PERCENTAGE_PADDING_BOTTOM, CSSAttribs.PERCENTAGE_PADDING_LEFT };
            for (int k = 0; k < 4; k++) {
                // Sides the declaration does not name stay as they were.
                if (four[k] == null)
                    continue;
                boolean[] pct = new boolean[1];
                // auto is accepted for margins only; on padding it is an unreadable length and
                // that side is skipped.
                int n = (margin && four[k].equals("auto")) ? CSSAttribs.AUTO : length(four[k], pct);
                if (n == Integer.MIN_VALUE)
                    continue;
                css.percentage_flag = pct[0] ? (css.percentage_flag | bits[k]) : (css.percentage_flag & ~bits[k]);
                if (margin) {
                    if (k == 0) css.margin_top = n; else if (k == 1) css.margin_right = n;
                    else if (k == 2) css.margin_bottom = n; else css.margin_left = n;
                } else {
                    if (k == 0) css.padding_top = n; else if (k == 1) css.padding_right = n;
                    else if (k == 2) css.padding_bottom = n; else css.padding_left = n;
                }
            }
        }

        private static int sideIndex(String side)
        {
            // Returns -1 for any other name.
            return side.equals("top") ? 0 : side.equals("right") ? 1 : side.equals("bottom") ? 2 : side.equals("left") ? 3 : -1;
        }

        /** border, border-side, border-width/style/color and border-side-width/style/color */
        private void border(String name, String v)
        {
            // rest is what follows "border": empty for the shorthand, else text such as
            // "-top-color", "-width" or "-collapse".
            String rest = name.substring(6);
            boolean[] sides = { true, true, true, true };
            // A side name narrows the change to that side: "border-top-color" gives side top and
            // rest "-color", "border-left" gives side left and an empty rest. Names such as
            // border-collapse fit no branch below and change nothing.
            if (rest.startsWith("-top") || rest.startsWith("-right") || rest.startsWith("-bottom") || rest.startsWith("-left")) {
                int dash = rest.indexOf('-', 1);
                String side = (dash < 0) ? rest.substring(1) : rest.substring(1, dash);
                sides = new boolean[4];
                sides[sideIndex(side)] = true;
                rest = (dash < 0) ? "" : rest.substring(dash);
            }
            String[] parts = v.split("\\s+");
            for (int p = 0; p < parts.length; p++) {
                String part = parts[p];
                int style = borderStyle(part);
                java.awt.Color color = CSSUtil.parseColor(part);
                // thin, medium and thick are 1, 3 and 5 pixels with no zoom; other widths go
                // through length.
                int width = part.equals("thin") ? 1 : part.equals("medium") ? 3 : part.equals("thick") ? 5 : length(part);
                for (int k = 0; k < 4; k++) {
                    if (!sides[k])
                        continue;
                    // A word is a style if it can be one, else a colour, else a width, so a style
                    // word is never read as a width; "border: 1px inset" sets width 1 at zoom 256
                    // and style 154 on all four sides.
                    if ((rest.length() == 0 || rest.equals("-style")) && style >= 0)
                        setSide(k, "style", style);
                    else if ((rest.length() == 0 || rest.equals("-color")) && color != null)
                        setColor(k, color);
                    else if ((rest.length() == 0 || rest.equals("-width")) && width != Integer.MIN_VALUE && style < 0)
                        setSide(k, "width", width);
                }
            }
        }

        private void setSide(int k, String what, int n)
        {
            if (what.equals("style")) {
                // Records that this side was given its style or width explicitly.
                borderStyleSet[k] = true;
                if (k == 0) css.border_top_style = n; else if (k == 1) css.border_right_style = n;
                else if (k == 2) css.border_bottom_style = n; else css.border_left_style = n;
            } else {
                borderWidthSet[k] = true;
                if (k == 0) css.border_top_width = n; else if (k == 1) css.border_right_width = n;
                else if (k == 2) css.border_bottom_width = n; else css.border_left_width = n;
            }
        }

        private void setColor(int k, java.awt.Color c)
        {
            if (k == 0) css.border_top_color = c; else if (k == 1) css.border_right_color = c;
            else if (k == 2) css.border_bottom_color = c; else css.border_left_color = c;
        }

        /**
         * A border with a style and no width is medium (3 pixels); one without a style has none.
         */
        void finish()
        {
            // A style of none (8) or hidden (147) forces width 0 even over an explicit width; any
            // other side without an explicit width gets 3 pixels zoomed, 6 at zoom 512.
            int[] styles = { css.border_top_style, css.border_right_style, css.border_bottom_style, css.border_left_style };
            for (int k = 0; k < 4; k++) {
                if (styles[k] == 8 || styles[k] == 147)
                    setSide(k, "width", 0);
                else if (!borderWidthSet[k])
                    setSide(k, "width", 3 * zoom / 256);
            }
        }
    }
}
