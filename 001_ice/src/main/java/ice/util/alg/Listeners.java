package ice.util.alg;

/**
 * A listener list kept as an immutable Object[]: add and remove return a new list (null when
 * empty), so a list being walked never changes under the walker.
 */
public final class Listeners
{
    private Listeners()
    {
    }

    public static Object add(Object list, Object listener)
    {
        Object[] old = (Object[]) list;
        int n = (old == null) ? 0 : old.length;
        Object[] result = new Object[n + 1];
        if (n > 0)
            System.arraycopy(old, 0, result, 0, n);
        result[n] = listener;
        return result;
    }

    /**
     * Removes the first occurrence of listener; a list without it is returned unchanged.
     */
    public static Object remove(Object list, Object listener)
    {
        Object[] old = (Object[]) list;
        if (old == null)
            return null;
        for (int i = 0; i < old.length; i++) {
            if (old[i] == listener) {
                if (old.length == 1)
                    return null;
                Object[] result = new Object[old.length - 1];
                System.arraycopy(old, 0, result, 0, i);
                System.arraycopy(old, i + 1, result, i, old.length - i - 1);
                return result;
            }
        }
        return old;
    }

    /**
     * The listener at index i, or null past the end.
     */
    public static Object get(Object list, int i)
    {
        Object[] array = (Object[]) list;
        return (array == null || i >= array.length) ? null : array[i];
    }
}
