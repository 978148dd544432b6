package ice.debug;

import ice.util.Defs;

/**
 * Diagnostic output of the engine. The flags are read once from system properties:
 * ice.debug.trace (trace messages), ice.debug.ex (stack traces of caught exceptions) and
 * ice.debug.extra (extra detail). Output goes to standard error.
 */
public final class Debug
{
    public static final boolean trace = Defs.sysPropertyBoolean("ice.debug.trace");
    public static final boolean ex = Defs.sysPropertyBoolean("ice.debug.ex");
    public static final boolean extra = Defs.sysPropertyBoolean("ice.debug.extra");

    private Debug()
    {
    }

    public static void trace(String msg)
    {
        if (trace)
            System.err.println("[ice] " + msg);
    }

    /**
     * Prints the message as it is, without the prefix.
     */
    public static void traceAsIs(String msg)
    {
        System.err.println(msg);
    }

    public static void traceStack(String msg)
    {
        if (trace)
            new Throwable(msg).printStackTrace();
    }

    public static void ex(Throwable t)
    {
        if (ex)
            t.printStackTrace();
    }

    /**
     * Reports a state that the code should never reach.
     */
    public static void bug()
    {
        new IllegalStateException("ice: internal error").printStackTrace();
    }
}
