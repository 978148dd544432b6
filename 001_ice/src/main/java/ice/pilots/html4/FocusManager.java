package ice.pilots.html4;

import java.util.Vector;

/**
 * Which element of a document has the focus, and the moves of the focus among the focusable
 * elements in document order. Moving the focus sends blur to the element that loses it and
 * focus to the one that gets it.
 */
public class FocusManager
{
    final DDocument doc;
    final CSSLayout cssLayout;
    final ThePilot pilot;
    private DNode focused;
    private boolean frameFocused;

    FocusManager(DDocument doc, CSSLayout cssLayout, ThePilot pilot)
    {
        this.doc = doc;
        this.cssLayout = cssLayout;
        this.pilot = pilot;
    }

    /**
     * The focusable elements in document order.
     */
    Vector getFocusables()
    {
        Vector v = new Vector();
        collect(doc, v);
        return v;
    }

    private static void collect(DNode n, Vector v)
    {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DElement && ((DElement) c).isFocusable())
                v.addElement(c);
            collect(c, v);
        }
    }

    /**
     * n (or null for none) gets the focus.
     */
    void setFocusedBox(DNode n)
    {
        DNode old = focused;
        if (old == n)
            return;
        focused = n;
        if (old != null && old.doc == doc) {
            DOMUIEvent blur = (DOMUIEvent) doc.createDOMEvent(22, old);
            doc.processEvent(blur);
            cssLayout.applyDynamicStyle(old, 22);
            if (cssLayout.docPane != null)
                cssLayout.docPane.onNodeBlurEvent(blur, old);
        }
        if (n != null) {
            DOMUIEvent focus = (DOMUIEvent) doc.createDOMEvent(21, n);
            doc.processEvent(focus);
            cssLayout.applyDynamicStyle(n, 21);
            if (cssLayout.docPane != null)
                cssLayout.docPane.onNodeFocusEvent(focus, n);
        }
    }

    /**
     * The focusable element at index (-1 for none) gets the focus.
     */
    void setFocusedBox(int index)
    {
        Vector v = getFocusables();
        setFocusedBox((index >= 0 && index < v.size()) ? (DNode) v.elementAt(index) : null);
    }

    DNode getFocusedElement()
    {
        return focused;
    }

    /**
     * @return the index of the next focusable element, or -1 after the last
     */
    int nextFocus()
    {
        Vector v = getFocusables();
        int i = v.indexOf(focused) + 1;
        return (i < v.size()) ? i : -1;
    }

    int previousFocus()
    {
        Vector v = getFocusables();
        int i = (focused == null) ? v.size() - 1 : v.indexOf(focused) - 1;
        return i;
    }

    /**
     * An arrow key moves the focus within the visible part; false when it cannot.
     */
    boolean localDFM(int vkDir)
    {
        return false;
    }

    /**
     * An arrow key moves the focus anywhere in the document; false when it cannot.
     */
    boolean globalDFM(int vkDir)
    {
        return false;
    }

    /**
     * Alt with a key focuses the element whose accesskey it is.
     */
    boolean processAccessKey(long ch)
    {
        Vector v = getFocusables();
        for (int i = 0; i < v.size(); i++) {
            String key = ((DElement) v.elementAt(i)).getAttribute(4);
            if (key != null && key.length() > 0 && Character.toLowerCase(key.charAt(0)) == Character.toLowerCase((char) ch)) {
                setFocusedBox((DNode) v.elementAt(i));
                return true;
            }
        }
        return false;
    }

    void setFrameFocused(boolean b)
    {
        frameFocused = b;
    }

    /**
     * Gives the focus back to the focused element; false when there is none.
     */
    public boolean requestFocus()
    {
        if (focused == null)
            return false;
        if (cssLayout.docPane != null)
            cssLayout.docPane.onNodeFocusEvent((DOMUIEvent) doc.createDOMEvent(21, focused), focused);
        return true;
    }
}
