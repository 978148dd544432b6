package ice.storm;

/**
 * The script engine's side of a DynamicObject call: converts between script values and Java.
 */
public interface DynEnv
{
    /**
     * A script function that calls execDynamicMethod(name, ...) on obj.
     */
    Object wrapMethod(DynamicObject obj, String name);

    Object wrapStr(String s);

    Object wrapInt(int i);

    Object wrapBoolean(boolean b);

    /** undefined */
    Object wrapVoid();

    Object onNotImplemented();

    String toStr(Object value);

    String toStr(Object[] args, int index);

    boolean toBoolean(Object value);

    boolean toBoolean(Object[] args, int index);

    Object toNative(Object[] args, int index);
}
