/*
 * Keeps a declaration block as three parallel lists, so index i of names, values and priorities
 * always describes one property. setCssText replaces all of them, while setProperty and
 * removeProperty change one. Each of these calls changed when it changes something, and changed
 * asks the owner's document to mutate. Lookups lower-case the property name, to match the stored
 * names.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * The declarations of a style attribute or rule: property names (lower case) with values and
 * priorities, in order. A change restyles the document of the owning element.
 */
public class DStyleDeclaration implements CSSStyleDeclaration
{
    private final DElement owner;
    /**
     * Lower-case names, in the order in which each first appeared.
     */
    private final Vector names = new Vector();
    private final Vector values = new Vector();
    private final Vector priorities = new Vector();

    DStyleDeclaration(DElement owner)
    {
        this.owner = owner;
    }

    public String getCssText()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(names.elementAt(i)).append(": ").append(values.elementAt(i));
            // Example: color red with priority important, then margin 0, gives "color: red
            // !important; margin: 0;".
            if (!"".equals(priorities.elementAt(i)))
                sb.append(" !").append(priorities.elementAt(i));
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Reads "name: value [!important]; ..." in place of the declarations.
     */
    public void setCssText(String cssText)
    {
        names.removeAllElements();
        values.removeAllElements();
        priorities.removeAllElements();
        // Example: "Color: red !Important; margin:0" gives color with red and important, then
        // margin with 0 and no priority; a part with no colon, or one starting with a colon, is
        // skipped.
        String[] decls = cssText.split(";");
        for (int i = 0; i < decls.length; i++) {
            int colon = decls[i].indexOf(':');
            if (colon <= 0)
                continue;
            String value = decls[i].substring(colon + 1).trim();
            String priority = "";
            int bang = value.indexOf('!');
            if (bang >= 0) {
                // Everything after the first "!" is the priority, lower-cased.
                priority = value.substring(bang + 1).trim().toLowerCase();
                value = value.substring(0, bang).trim();
            }
            // A name repeated later overwrites the value at its first position.
            put(decls[i].substring(0, colon).trim().toLowerCase(), value, priority);
        }
        // Runs once, even when no declaration was read.
        changed();
    }

    private void put(String name, String value, String priority)
    {
        // An exact, case-sensitive match; callers lower-case the name first.
        int i = names.indexOf(name);
        if (i < 0) {
            names.addElement(name);
            values.addElement(value);
            priorities.addElement(priority);
        } else {
            values.setElementAt(value, i);
            priorities.setElementAt(priority, i);
        }
    }

    private void changed()
    {
        if (owner != null && owner.doc != null)
            owner.doc.mutate();
    }

    public String getPropertyValue(String propertyName)
    {
        int i = names.indexOf(propertyName.toLowerCase());
        return (i < 0) ? "" : (String) values.elementAt(i);
    }

    public CSSValue getPropertyCSSValue(String propertyName)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "CSS values");
    }

    public String removeProperty(String propertyName)
    {
        int i = names.indexOf(propertyName.toLowerCase());
        // An absent property returns "" and does not call changed.
        if (i < 0)
            return "";
        String old = (String) values.elementAt(i);
        names.removeElementAt(i);
        values.removeElementAt(i);
        priorities.removeElementAt(i);
        changed();
        return old;
    }

    public String getPropertyPriority(String propertyName)
    {
        int i = names.indexOf(propertyName.toLowerCase());
        return (i < 0) ? "" : (String) priorities.elementAt(i);
    }

    /**
     * An empty value removes the property.
     */
    public void setProperty(String propertyName, String value, String priority)
    {
        if (value == null || value.length() == 0) {
            removeProperty(propertyName);
            return;
        }
        // The priority is stored as given, without the lower-casing that setCssText applies; null
        // becomes "".
        put(propertyName.toLowerCase(), value.trim(), (priority == null) ? "" : priority);
        changed();
    }

    public int getLength()
    {
        return names.size();
    }

    public String item(int index)
    {
        // An index out of range gives "".
        return (index >= 0 && index < names.size()) ? (String) names.elementAt(index) : "";
    }

    public CSSRule getParentRule()
    {
        return null;
    }
}
