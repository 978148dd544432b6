/*
 * Holds a textarea's value apart from its text: null until setValue, and reset clears it so that
 * getValue follows the inner text again.
 */
package ice.pilots.html4;

/**
 * A textarea: its value starts as its text.
 */
public class DTextAreaElement extends DElement
{
    /**
     * Null means not set, so setValue(null) acts like reset.
     */
    private String value;

    DTextAreaElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    boolean isFormControl()
    {
        return true;
    }

    public String getValue()
    {
        return (value != null) ? value : getInnerText();
    }

    public void setValue(String v)
    {
        value = v;
        // Both setValue and reset report the change with no attribute.
        onDAttrValueChange(null);
    }

    void reset()
    {
        value = null;
        onDAttrValueChange(null);
    }

    public boolean getReadOnly()
    {
        return getDAttr(89) != null;
    }

    public void dispatchSelection(int start, int end)
    {
        doc.processEvent(17, this);
    }

    public void dispatchChange()
    {
        doc.processEvent(18, this);
    }
}
