/*
 * Keeps an option's chosen state apart from its attribute: while the selected field is null the
 * attribute decides. setSelected works through the enclosing select, writes explicit states, and
 * tells the select so that its painter can update.
 */
package ice.pilots.html4;

/**
 * An option of a select: selected first as its attribute says, then as chosen.
 */
public class DOptionElement extends DElement
{
    /**
     * Null means not chosen yet; reset sets it back to null.
     */
    private Boolean selected;

    DOptionElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    DSelectElement getSelect()
    {
        // Searches every ancestor, so an option nested more than one level down still finds its
        // select.
        for (DNode n = parent; n != null; n = n.parent) {
            if (n instanceof DSelectElement)
                return (DSelectElement) n;
        }
        return null;
    }

    public boolean getSelected()
    {
        return (selected != null) ? selected.booleanValue() : getDAttr(98) != null;
    }

    /**
     * In a select of one choice, selecting an option unselects the others.
     */
    public void setSelected(boolean b)
    {
        DSelectElement select = getSelect();
        // Every option of a single-choice select gets an explicit state, true only for this one;
        // unselecting, or selecting in a multiple select, changes only this option.
        if (b && select != null && !select.getMultiple()) {
            for (DOptionElement o = select.firstDOption(); o != null; o = select.nextDOption(o))
                o.selected = Boolean.valueOf(o == this);
        } else {
            selected = Boolean.valueOf(b);
        }
        if (select != null)
            select.selectionChanged();
    }

    void reset()
    {
        selected = null;
    }

    public void setText(String text)
    {
        setTextContent(text);
    }

    public void setValue(String value)
    {
        setAttribute(114, value);
    }

    /**
     * The value attribute, else the text.
     */
    String getValue()
    {
        String v = getAttribute(114);
        return (v != null) ? v : getTextOrEmptyString();
    }

    public String getTextOrEmptyString()
    {
        return getInnerText().trim();
    }

    protected void onDAttrValueChange(DAttr attr)
    {
        super.onDAttrValueChange(attr);
        DSelectElement select = getSelect();
        // Attribute changes reach the select's painter when there is one.
        if (select != null && select.getPainter() != null)
            select.getPainter().onOptionAttrChange(this, attr);
    }
}
