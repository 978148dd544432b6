package ice.storm;

/**
 * An object that scripts see. Subclasses answer the names they know and pass the others to
 * these defaults.
 */
public class DynamicObject
{
    /**
     * Returned for a name the object does not have.
     */
    public static final Object NOT_FOUND = new Object();

    public Object getDynamicValue(String name, DynEnv env)
    {
        return NOT_FOUND;
    }

    /**
     * @return 1 when the object took the value, 2 when it refuses it (read only), 0 when it does
     * not know the name and the engine keeps the value itself
     */
    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        return 0;
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        return NOT_FOUND;
    }
}
