package ice.pilots.html4;

/**
 * An input element, or a button (which works as an input of type submit unless its type says
 * otherwise). It keeps its current value and checked state apart from the attributes, which
 * give their first values.
 */
public class DInputElement extends DElement
{
    private String value;
    private Boolean checked;

    DInputElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    boolean isFormControl()
    {
        return true;
    }

    public String getType()
    {
        String type = getAttribute(111);
        if (type == null)
            return (tagId == 15) ? "submit" : "text";
        return type.toLowerCase();
    }

    public String getValue()
    {
        return (value != null) ? value : getAttribute(114);
    }

    /**
     * The control that shows the element follows the new value.
     */
    public void setValue(String v)
    {
        value = v;
        onDAttrValueChange(getDAttr(114));
    }

    public boolean getChecked()
    {
        return (checked != null) ? checked.booleanValue() : getDAttr(19) != null;
    }

    /**
     * Checking a radio button unchecks the others of its name in its form.
     */
    public void setChecked(boolean b)
    {
        checked = Boolean.valueOf(b);
        if (b && "radio".equals(getType()) && getName() != null) {
            DNode scope = getDForm();
            if (scope == null)
                scope = doc;
            uncheckRadios(scope);
        }
        onDAttrValueChange(getDAttr(19));
    }

    private void uncheckRadios(DNode n)
    {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c != this && c instanceof DInputElement && "radio".equals(((DInputElement) c).getType())
                && getName().equals(((DInputElement) c).getName())) {
                DInputElement other = (DInputElement) c;
                other.checked = Boolean.FALSE;
                other.onDAttrValueChange(other.getDAttr(19));
            }
            uncheckRadios(c);
        }
    }

    public boolean getReadOnly()
    {
        return getDAttr(89) != null;
    }

    public boolean getDisabled()
    {
        return getDAttr(38) != null;
    }

    /**
     * -1 when there is no limit.
     */
    public int getMaxLength()
    {
        return getAttributeAsInt("maxlength");
    }

    public void dispatchSelection(int start, int end)
    {
        doc.processEvent(17, this);
    }

    public void dispatchChange()
    {
        doc.processEvent(18, this);
    }

    DFormElement getDForm()
    {
        return DFormElement.formOf(this);
    }

    /**
     * The default action of a click at (x, y) in the element: a checkbox toggles, a radio button
     * is checked, a submit button or image submits its form (an image with the coordinates), a
     * reset button resets it.
     */
    void mouseClick(int x, int y)
    {
        if (getDisabled())
            return;
        String type = getType();
        DFormElement form = getDForm();
        if (type.equals("checkbox"))
            setChecked(!getChecked());
        else if (type.equals("radio"))
            setChecked(true);
        else if (type.equals("submit") || type.equals("image")) {
            if (form != null)
                form.submit(this, x, y);
        } else if (type.equals("reset")) {
            if (form != null)
                form.reset();
        }
    }

    /**
     * Back to the values of the attributes.
     */
    void reset()
    {
        value = null;
        checked = null;
        onDAttrValueChange(getDAttr(114));
    }
}
