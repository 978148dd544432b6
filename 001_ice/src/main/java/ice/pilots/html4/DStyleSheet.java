/*
 * Keeps a style sheet's rules as plain strings in a list, in the order insertRule and deleteRule
 * leave them. There are no rule objects, so getCssRules throws NOT_SUPPORTED_ERR, and the href,
 * title, media, parent sheet and owner rule are all null.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * A style sheet: its rules as text ("selector { declarations }"), in order.
 */
public class DStyleSheet implements CSSStyleSheet
{
    private final Node owner;
    /**
     * Holds strings, not CSSRule objects; getRuleTexts hands out this same Vector, so changes made
     * through it move the bounds that insertRule and deleteRule check.
     */
    private final Vector rules = new Vector();
    private boolean disabled;

    DStyleSheet(Node owner)
    {
        this.owner = owner;
    }

    /**
     * The rules' text.
     */
    Vector getRuleTexts()
    {
        return rules;
    }

    public String getType()
    {
        return "text/css";
    }

    public boolean getDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public Node getOwnerNode()
    {
        return owner;
    }

    public StyleSheet getParentStyleSheet()
    {
        return null;
    }

    public String getHref()
    {
        return null;
    }

    public String getTitle()
    {
        return null;
    }

    public MediaList getMedia()
    {
        return null;
    }

    public CSSRule getOwnerRule()
    {
        return null;
    }

    public CSSRuleList getCssRules()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "rule objects");
    }

    public int insertRule(String rule, int index)
    {
        // The index may equal the size, which appends: with two rules, insertRule(r, 2) puts r
        // last and returns 2.
        if (index < 0 || index > rules.size())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        rules.insertElementAt(rule, index);
        return index;
    }

    public void deleteRule(int index)
    {
        // Unlike in insertRule, the size itself is out of range here.
        if (index < 0 || index >= rules.size())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        rules.removeElementAt(index);
    }
}
