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
    /** the response has an ETag to revalidate with */
    boolean etag;

    FileInfo()
    {
    }
}
