package ice.util.alg;

/**
 * A thread started by the engine.
 */
public class IThread extends Thread
{
    public IThread(Runnable code)
    {
        super(code);
    }

    public IThread(Runnable code, String name)
    {
        super(code, name);
    }
}
