package ice.util.io;

/**
 * A place where the engine keeps data of its own between runs.
 */
public interface DataStorage
{
}
