package ice.util.alg;

/**
 * A value per thread that nested code pushes and restores.
 */
public final class ThreadVar
{
    private final ThreadLocal value = new ThreadLocal();

    private ThreadVar()
    {
    }

    public static ThreadVar create()
    {
        return new ThreadVar();
    }

    public Object get()
    {
        return value.get();
    }

    /**
     * Sets the value of this thread and returns the one it replaced, for restore.
     */
    public Object push(Object v)
    {
        Object old = value.get();
        value.set(v);
        return old;
    }

    public void restore(Object old)
    {
        value.set(old);
    }
}
