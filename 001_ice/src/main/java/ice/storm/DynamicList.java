/*
 * Resolves a script property name on a list: "length" first, then a name starting with a digit as
 * an index, then a named item, then the base default.
 */
package ice.storm;

/**
 * A script-visible list: "length", items by index and items by name.
 */
public abstract class DynamicList extends DynamicObject
{
    protected abstract int getLength();

    protected abstract Object script_item(int index, DynEnv env);

    protected abstract Object script_namedItem(String name, DynEnv env);

    public Object getDynamicValue(String name, DynEnv env)
    {
        if (name.equals("length"))
            return env.wrapInt(getLength());
        // "1a" starts with a digit but fails to parse, so it falls through to the named lookup.
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            try {
                int i = Integer.parseInt(name);
                // An index at or past the length, such as 5 with length 3, gives undefined.
                return (i < getLength()) ? script_item(i, env) : env.wrapVoid();
            } catch (NumberFormatException e) {
            }
        }
        Object o = script_namedItem(name, env);
        return (o != null) ? o : super.getDynamicValue(name, env);
    }
}
