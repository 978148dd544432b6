package ice.util.security;

/**
 * Code to run with the engine's own rights, through SecurityKit.doPrivileged.
 */
public abstract class BoxedCode
{
    public abstract Object run();
}
