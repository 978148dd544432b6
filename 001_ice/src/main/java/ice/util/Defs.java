package ice.util;

import java.lang.reflect.Method;

/**
 * System property readers and reflection helpers. Every reader swallows SecurityException and
 * falls back to its default; the reflection helpers give null for what is absent. The two
 * families of property readers (sysProperty... and property...) work the same way.
 */
public final class Defs
{
    /**
     * Flag for containers that are used by one thread only.
     */
    public static final int NO_SYNCHRONIZATION = 1;

    private Defs()
    {
    }

    public static String sysProperty(String name)
    {
        try {
            return System.getProperty(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String sysProperty(String name, String def)
    {
        String s = sysProperty(name);
        return (s == null) ? def : s;
    }

    public static int sysPropertyInt(String name, int def)
    {
        String s = sysProperty(name);
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public static boolean sysPropertyBoolean(String name)
    {
        return sysPropertyBoolean(name, false);
    }

    /**
     * "true" and "false" in any case; anything else gives def.
     */
    public static boolean sysPropertyBoolean(String name, boolean def)
    {
        String s = sysProperty(name);
        if (s != null) {
            s = s.trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }
        return def;
    }

    public static String property(String name)
    {
        return sysProperty(name);
    }

    public static boolean booleanProperty(String name)
    {
        return sysPropertyBoolean(name, false);
    }

    public static boolean booleanProperty(String name, boolean def)
    {
        return sysPropertyBoolean(name, def);
    }

    public static void setSystemProperty(String name, String value)
    {
        try {
            System.setProperty(name, value);
        } catch (SecurityException e) {
        }
    }

    public static Class getClass(String name)
    {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Object newClassInstance(String name)
    {
        Class c = getClass(name);
        if (c == null)
            return null;
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    public static Method getMethod(String className, String name, Class[] params)
    {
        Class c = getClass(className);
        if (c == null)
            return null;
        try {
            return c.getMethod(name, params);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void badArg()
    {
        throw new IllegalArgumentException();
    }
}
