package ice.util.alg;

import java.util.LinkedHashMap;

/**
 * A hash table that keeps its entries in the order they were first put. Keys are objects or ints;
 * how keys match is decided by a replaceable KeyComparator (by default equals and hashCode).
 * A sealed table can no longer be changed. The methods lock the table; a table made with
 * Defs.NO_SYNCHRONIZATION is used by one thread only.
 */
public class HashArray implements Cloneable
{
    /**
     * Decides when two keys are the same key.
     */
    public static abstract class KeyComparator
    {
        public abstract boolean equals(Object a, Object b);

        public abstract int hashCode(Object key);
    }

    public static class Entry
    {
        Object key;
        public Object value;

        Entry(Object key, Object value)
        {
            this.key = key;
            this.value = value;
        }


        /**
         * The key of an entry put under an int.
         */
        public int index()
        {
            return ((Integer) key).intValue();
        }
    }

    /**
     * Walks the entries in order: start(), then entry() and next() until done().
     */
    public class Iterator
    {
        private java.util.Iterator it;
        private Entry current;

        public void start()
        {
            it = map.values().iterator();
            next();
        }

        public boolean done()
        {
            return current == null;
        }

        public void next()
        {
            current = it.hasNext() ? (Entry) it.next() : null;
        }

        public Entry entry()
        {
            return current;
        }
    }

    private final class Key
    {
        final Object key;

        Key(Object key)
        {
            this.key = key;
        }

        public boolean equals(Object o)
        {
            Object other = ((Key) o).key;
            return comparator == null ? key.equals(other) : comparator.equals(key, other);
        }

        public int hashCode()
        {
            return comparator == null ? key.hashCode() : comparator.hashCode(key);
        }
    }

    private LinkedHashMap map = new LinkedHashMap();
    private KeyComparator comparator;
    private boolean sealed;

    public HashArray()
    {
    }

    public HashArray(int flags)
    {
    }

    /**
     * Only an empty table can change how its keys match.
     */
    public synchronized void setComparator(KeyComparator c)
    {
        if (!map.isEmpty())
            throw new IllegalStateException("HashArray not empty");
        comparator = c;
    }

    /**
     * A key that matches an existing one replaces both its key and value, in place.
     * @return the value replaced, or null
     */
    public synchronized Object put(Object key, Object value)
    {
        checkSealed();
        Key k = new Key(key);
        Entry e = (Entry) map.get(k);
        if (e == null) {
            map.put(k, new Entry(key, value));
            return null;
        }
        Object old = e.value;
        e.key = key;
        e.value = value;
        return old;
    }

    public Object put(int key, Object value)
    {
        return put(Integer.valueOf(key), value);
    }

    public synchronized Object get(Object key)
    {
        Entry e = (Entry) map.get(new Key(key));
        return e == null ? null : e.value;
    }

    public Object get(int key)
    {
        return get(Integer.valueOf(key));
    }

    public synchronized Object remove(Object key)
    {
        checkSealed();
        Entry e = (Entry) map.remove(new Key(key));
        return e == null ? null : e.value;
    }

    public synchronized int size()
    {
        return map.size();
    }

    public synchronized boolean isEmpty()
    {
        return map.isEmpty();
    }

    /**
     * Copies the keys, in order, into dst from off on.
     */
    public synchronized void getObjectKeys(Object[] dst, int off)
    {
        for (java.util.Iterator it = map.values().iterator(); it.hasNext();)
            dst[off++] = ((Entry) it.next()).key;
    }

    /**
     * The values in the order of getObjectKeys.
     */
    public synchronized Object[] getValues()
    {
        Object[] values = new Object[map.size()];
        int i = 0;
        for (java.util.Iterator it = map.values().iterator(); it.hasNext();)
            values[i++] = ((Entry) it.next()).value;
        return values;
    }

    public Iterator newIterator()
    {
        return new Iterator();
    }

    public synchronized void sealObject()
    {
        sealed = true;
    }

    private void checkSealed()
    {
        if (sealed)
            throw new IllegalStateException("HashArray is sealed");
    }

    /**
     * A copy with its own entries and the same comparator; the copy is not sealed.
     */
    public synchronized Object clone()
    {
        HashArray copy = new HashArray();
        copy.comparator = comparator;
        for (java.util.Iterator it = map.values().iterator(); it.hasNext();) {
            Entry e = (Entry) it.next();
            copy.map.put(copy.new Key(e.key), new Entry(e.key, e.value));
        }
        return copy;
    }
}
