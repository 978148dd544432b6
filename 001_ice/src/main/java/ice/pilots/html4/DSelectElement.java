/*
 * Finds a select's options by walking its subtree in document order, so the length, the indexes
 * and the selected option are worked out on each call rather than stored. Changes reach the
 * painter that the pilot's object pool holds for the select, if it is a SelectPainter. Selection
 * changes go through selectionChanged and insertions through insertDChildBefore.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;

/**
 * A select: its options are the option elements below it.
 */
public class DSelectElement extends DElement
{
    /**
     * The control of a select, told of changes of its options.
     */
    public interface SelectPainter extends ObjectPainter
    {
        void onOptionSelectionChange();

        void onOptionAttrChange(DOptionElement option, DAttr attr);

        void onOptionStructChange();
    }

    DSelectElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    boolean isFormControl()
    {
        return true;
    }

    SelectPainter getPainter()
    {
        // With no pilot, no pool, or a painter of another kind the result is null, and nothing is
        // told.
        if (doc.pilot == null || doc.pilot.objectPool == null)
            return null;
        ObjectPainter p = doc.pilot.objectPool.getNodePainter(this);
        return (p instanceof SelectPainter) ? (SelectPainter) p : null;
    }

    void selectionChanged()
    {
        SelectPainter p = getPainter();
        if (p != null)
            p.onOptionSelectionChange();
    }

    void insertDChildBefore(DNode n, DNode ref)
    {
        // The painter is told after the insertion, so it sees the new child.
        super.insertDChildBefore(n, ref);
        SelectPainter p = getPainter();
        if (p != null)
            p.onOptionStructChange();
    }

    public boolean getMultiple()
    {
        return getDAttr(62) != null;
    }

    public boolean getDisabled()
    {
        return getDAttr(38) != null;
    }

    public DOptionElement firstDOption()
    {
        return optionAfter(this, null);
    }

    public DOptionElement nextDOption(DOptionElement o)
    {
        return optionAfter(this, o);
    }

    /**
     * The first option below root after after (in document order), or the first one.
     */
    private static DOptionElement optionAfter(DNode root, DNode after)
    {
        // Starts at root's first child, or at the node that follows after; each step moves on in
        // document order below root, so options at any depth count.
        DNode n = (after == null) ? root.first : DNode.following(root, after, true);
        while (n != null) {
            if (n instanceof DOptionElement)
                return (DOptionElement) n;
            n = DNode.following(root, n, false);
        }
        return null;
    }

    public int getLength()
    {
        int i = 0;
        // Counted by walking the options, so each call is one full walk.
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
            i++;
        return i;
    }

    public DOptionElement getDOption(int index)
    {
        DOptionElement o = firstDOption();
        // Example: index 2 of three options advances twice, to the third; an index past the end
        // runs out to null, and a negative index gives null.
        for (int i = 0; o != null && i < index; i++)
            o = nextDOption(o);
        return (index < 0) ? null : o;
    }

    public Node item(int index)
    {
        return getDOption(index);
    }

    /**
     * The first selected option; in a select of one choice without one, the first option.
     */
    public DOptionElement getSelectedDOption()
    {
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            if (o.getSelected())
                return o;
        }
        // With no option selected, a single-choice select reports its first option and a multiple
        // select reports none.
        return getMultiple() ? null : firstDOption();
    }

    public int getSelectedIndex()
    {
        int i = 0;
        DOptionElement selected = getSelectedDOption();
        // Example: a single select of three options with none selected gives 0; an empty select
        // gives -1.
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
            if (o == selected)
                return i;
        }
        return -1;
    }

    /**
     * The user chose option index: it is selected and a change event follows.
     */
    public void setSelectedIndexByUser(int index)
    {
        DOptionElement o = getDOption(index);
        if (o == null)
            return;
        // In a multiple select the choice toggles the option; otherwise it is selected and the
        // others are unselected.
        o.setSelected(getMultiple() ? !o.getSelected() : true);
        doc.processEvent(18, this);
    }

    void reset()
    {
        // All options go back to their attribute, with one notification to the painter at the end.
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
            o.reset();
        selectionChanged();
    }
}
