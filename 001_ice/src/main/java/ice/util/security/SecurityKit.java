package ice.util.security;

/**
 * Runs code with the engine's own rights. Without a security manager that is a plain call;
 * a ProxyException thrown by the code passes through.
 */
public final class SecurityKit
{
    private SecurityKit()
    {
    }

    public static Object doPrivileged(BoxedCode code)
    {
        return code.run();
    }
}
