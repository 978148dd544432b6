package ice.util.io;

import java.io.File;

/**
 * A DataStorage kept in a directory.
 */
public class DirectoryStorage implements DataStorage
{
    private final File directory;

    public DirectoryStorage(File directory)
    {
        this.directory = directory;
    }

    /**
     * The storage in the folder path under the user's home directory.
     */
    public static DirectoryStorage inHomeDir(String path)
    {
        return new DirectoryStorage(new File(System.getProperty("user.home"), path));
    }
}
