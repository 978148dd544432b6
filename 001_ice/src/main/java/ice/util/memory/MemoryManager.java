package ice.util.memory;

/**
 * Tells how much memory the Java heap can still give.
 */
public class MemoryManager
{
    /**
     * Below this share of the maximum heap still available, memory is low.
     */
    private static final double LOW_SHARE = 0.05;

    private static final MemoryManager instance = new MemoryManager();

    private MemoryManager()
    {
    }

    public static MemoryManager getInstance()
    {
        return instance;
    }

    private long available()
    {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    public boolean canAllocate(int bytes)
    {
        return available() > bytes;
    }

    public boolean isLowMemory()
    {
        return available() < Runtime.getRuntime().maxMemory() * LOW_SHARE;
    }
}
