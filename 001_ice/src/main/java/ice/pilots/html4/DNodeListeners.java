package ice.pilots.html4;

import ice.debug.Debug;

import org.w3c.dom.events.EventListener;

/**
 * Event listener lists, kept as arrays of (type, Boolean capture, listener) triples. Adding and
 * removing give a new array, so a list being fired never changes under it.
 */
final class DNodeListeners
{
    private DNodeListeners()
    {
    }

    static Object[] addEventListener(Object[] list, String type, boolean useCapture, EventListener l)
    {
        if (indexOf(list, type, useCapture, l) >= 0)
            return list;
        int n = (list == null) ? 0 : list.length;
        Object[] result = new Object[n + 3];
        if (n > 0)
            System.arraycopy(list, 0, result, 0, n);
        result[n] = type;
        result[n + 1] = Boolean.valueOf(useCapture);
        result[n + 2] = l;
        return result;
    }

    static Object[] removeEventListener(Object[] list, String type, boolean useCapture, EventListener l)
    {
        int i = indexOf(list, type, useCapture, l);
        if (i < 0)
            return list;
        if (list.length == 3)
            return null;
        Object[] result = new Object[list.length - 3];
        System.arraycopy(list, 0, result, 0, i);
        System.arraycopy(list, i + 3, result, i, list.length - i - 3);
        return result;
    }

    private static int indexOf(Object[] list, String type, boolean useCapture, EventListener l)
    {
        if (list != null) {
            for (int i = 0; i < list.length; i += 3) {
                if (list[i + 2] == l && list[i].equals(type)
                    && ((Boolean) list[i + 1]).booleanValue() == useCapture)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Calls the listeners of the event's type registered for capture (or not). A listener that
     * throws does not stop the others.
     */
    static void fire(Object[] list, DOMEvent ev, boolean capture)
    {
        if (list == null)
            return;
        String type = ev.getType();
        for (int i = 0; i < list.length; i += 3) {
            if (list[i].equals(type) && ((Boolean) list[i + 1]).booleanValue() == capture) {
                try {
                    ((EventListener) list[i + 2]).handleEvent(ev);
                } catch (RuntimeException ex) {
                    if (Debug.ex)
                        Debug.ex(ex);
                }
            }
        }
    }
}
