package ice.net;

/**
 * What FileCache keeps in memory about one cached file.
 */
class FileInfo
{
    String url;
    long lastModified;
    long lastAccessed;
    long recieved;
    long expires;
    long maxAge;

    FileInfo()
    {
    }
}
