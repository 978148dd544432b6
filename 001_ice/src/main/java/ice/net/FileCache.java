/*
 * Keeps a disk cache of CachedObject values, each serialized with Java object streams into its own
 * numbered file under one directory. Two in-memory tables keyed by URL hold the bookkeeping:
 * theData maps a URL to its file name, and fileInfos maps it to a FileInfo snapshot of its dates,
 * max-age and etag flag. currentBytes holds the sum of those files' lengths. submit and get write
 * and read files through addEntry and removeEntry, cull evicts the least recently accessed entries
 * once the total passes maxBytes, and every so many calls the metadata is saved to a dictionary
 * file. On construction the directory is checked with a test write and then rescanned to rebuild
 * both tables.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.ParseDate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileCache implements Cache
{
  private String name;
  /**
   * Byte limit for the data files; init sets it to 10,000,000 and setMaxSize changes it.
   */
  private long maxBytes;
  /**
   * Running total of the data file lengths, raised after each write in addEntry and rebuild and
   * lowered in removeEntry before the file is deleted.
   */
  private long currentBytes;
 
  /**
   * URL to the name of its data file under path.
   */
  private Hashtable theData;
  private Hashtable  fileInfos;

  private CacheManager theManager;
  /**
   * Number used for the next CacheFile<n>.ice name; rebuild moves it past the highest number
   * already on disk so new files do not overwrite old ones.
   */
  private int nextFreeIndex;

  private String  path = "";
  /**
   * Counts addEntry and get calls; once it passes interval (20) the dictionary is written and the
   * count resets, so the dictionary is saved on every 21st call.
   */
  private int counter = 0;
  private int interval = 20;

  private HttpSession session = null;
  private boolean verboseDebug = false;

  /**
   * verboseDebug is read first so the traces in setDirectory can show. setDirectory must run
   * before init because rebuild scans path. A directory that is null, empty or not writable makes
   * the constructor throw ICEException.
   */
  public FileCache(String pathIn) throws ICEException
  {
      verboseDebug = Defs.sysPropertyBoolean("ice.net.debug.filecache", false);
    if(verboseDebug)
      Debug.trace("Initializing file Cache");

    setDirectory(pathIn);
    init();
    session = HttpSession.getDefaultSession();
  }

  private void init()
  {
    name = "default file cache";
    maxBytes  = 10000000;
    theData = new Hashtable();
    fileInfos = new Hashtable();
    // rebuild replaces the two empty tables with what it finds on disk, but only when path is a
    // directory.
    rebuild();
  }

  /**
   * Proves the directory is writable by writing and deleting a small file; any IOException passes
   * up to setDirectory.
   */
  private void testDirectory() throws IOException
  {
    String fileName = "testfile";
    File test = new File(path + File.separatorChar + fileName);
    if(verboseDebug)
      Debug.trace("Trying to write testfile: " + path + File.separatorChar + fileName);

    FileWriter fw = new FileWriter(test);
    String data = "testtesttest";
    fw.write(data, 0, data.length());
    fw.close();
    test.delete();

    if(verboseDebug)
      Debug.trace("Test file written and deleted successfully.");
  }

  /**
   * The manager's session replaces the default one; cull, delete and isExpired also call this
   * manager.
   */
  public void setManager(CacheManager cmIn)
  {
    theManager = cmIn;
    session = theManager.getSession();
  }

 //####################           Operation          ############################



  public void submit(CachedObject c)
  {
    // An existing entry is replaced only when it has expired or the supplied object carries a
    // newer Last-Modified date; otherwise the stored copy stays and c is dropped.
    if(has(c.url))
    {
      if(isExpired(getInfo(c.url)))
      {
        if(verboseDebug)
          Debug.trace(c.url+" was expired and has been replaced.");
      removeEntry(c.url);
      addEntry(c);
      }
      else if(suppliedIsNewer(c))
      {
        if(verboseDebug)
          Debug.trace(c.url+" is being refreshed.");
      removeEntry(c.url);
      addEntry(c);
      }
    }
    else
    {
      if(verboseDebug)
        Debug.trace(c.url +" added to the file cache for the first time.");
      addEntry(c);
    }
  }

  public boolean has(String url)
  {
    if(fileInfos.containsKey(url))
      return true;
    else return false;
  }

  /**
   * With propFlag set, the object is read back before removeEntry deletes its file, so the manager
   * can be told which object went away.
   */
  public void delete(String url, boolean propFlag)
  {
    if(has(url))
    {
      CachedObject c = null;
      if(propFlag)
        c = get(url);
      removeEntry(url);
      if((theManager != null) & propFlag)
        theManager.wasDeleted(c, this);
    }
  }

  private String getNextFileName()
  {
    // With nextFreeIndex at 7 this gives CacheFile7.ice and leaves the index at 8.
    String s = new String("CacheFile"+nextFreeIndex+".ice");
    nextFreeIndex++;
    return s;
  }

  /**
   * Compares the stored lastModified with the object's Last-Modified header; equal times count as
   * not newer.
   */
  private boolean suppliedIsNewer(CachedObject c)
  {
    FileInfo incache = (FileInfo)fileInfos.get(c.url);
    Date oneInCache = new Date(incache.lastModified);
    Date newOne = ParseDate.parseDate(c.findHeader("Last-Modified"));
    // oneInCache is always built just above, so on this test only a null from parseDate gives
    // false.
    if(oneInCache == null || newOne == null)
      return false;

    if(oneInCache.before(newOne))
      return true;
    else
      return false;
  }

  private void addEntry(CachedObject c)
  {
    // Shares counter with get, so reads and writes together set the pace of dictionary saves.
    counter++;
    if(counter>interval)
    {
      writeDictionary();
      counter = 0;
    }
    //First create a new information struct
    FileInfo f = new FileInfo();
    f.url = new String(c.url);
    f.lastModified = c.lastModified;
    f.lastAccessed = c.lastAccessed;
    f.recieved = c.recieved;
    f.expires = c.expires;
    f.maxAge = c.maxAge;
    // Only whether an etag header exists is kept, and that flag is what isExpired passes to the
    // manager.
    f.etag = c.findHeader("etag") != null;
    //Now create the file, and write the data
    try
    {

      String fileName = getNextFileName();
      FileOutputStream  out = new FileOutputStream(path+File.separatorChar+fileName);
      ObjectOutputStream s = new ObjectOutputStream(out);
      s.writeObject(c);
      s.flush();
      s.close();
      out.close();

      // The tables are filled only after the object is fully written; an IOException before this
      // point leaves the URL uncached.
      theData.put(c.url, fileName);
      File ff = new File(path+File.separatorChar+fileName);
      // The size is taken from the file on disk, so serialization overhead counts against
      // maxBytes.
      currentBytes += ff.length();

      fileInfos.put(c.url, f);
      // Eviction can remove the entry just added if its lastAccessed is the smallest.
      if(currentBytes > maxBytes)
        cull();

    }catch (IOException e)
    {
    }
  }
  public void setDirectory(String pathIn)throws ICEException
  {
    if(verboseDebug)
      Debug.trace("File Cache directory set to be "+pathIn);
    try
    {
      if(pathIn == null)
        throw new IOException("dummy");
      if(pathIn.equals(""))
        throw new IOException("dummy");

      // path is set before the test, so it keeps the new value even when ICEException is thrown.
      path = pathIn;

      testDirectory();
    }
    catch(IOException e)
    {
      throw new ICEException(2, 1, 18);
    }

  }

  public String getDirectory()
  {
    return path;
  }

  /**
   * Unknown URLs are ignored. The file length is read before the delete so currentBytes drops by
   * the size the file had.
   */
  private void removeEntry(String url)
  {
    String o = (String)theData.get(url);
    if(o != null)
    {
      theData.remove(url);
      fileInfos.remove(url);
      File f = new File(path+File.separatorChar+o);
      currentBytes -= f.length();
      f.delete();
      o = null;
    }
  }

  public long getCurrentSize()
  {
    return currentBytes;
  }

  /**
   * When the cache object is collected, clear deletes its data files from disk.
   */
  protected void finalize()
  {
    clear();
    try
    {
      super.finalize();
    }
    catch(Throwable e){}
  }


  /**
   * Deletes every data file named in theData and zeroes the byte count; the dictionary file stays
   * in place.
   */
  public void clear()
  {
    fileInfos.clear();
    Enumeration e = theData.elements();
    while(e.hasMoreElements())
    {
      String aFile = (String)e.nextElement();
      File f = new File(path+File.separatorChar+aFile);
      f.delete();
    }
    currentBytes = 0;
  }

  /**
   * Evicts the entry with the smallest lastAccessed, one at a time, until the total is at or below
   * maxBytes, then saves the dictionary. Example: a 100-byte limit with files of 60, 30 and 40
   * bytes (130 in all) loses the oldest, the 60-byte file, leaving 70, and stops.
   */
  private void cull()
  {
    while(currentBytes > maxBytes)
    {
      String theOldest = getOldest();
      String o = (String)theData.get(theOldest);
      if(theManager != null)
      {
        // The object must be read before removeEntry deletes its file so the manager receives it.
        CachedObject p = get(theOldest);
        theManager.wasDeleted(p, this);
      }
      removeEntry(theOldest);
    }
    writeDictionary();
  }

  /**
   * Lowering the limit below the current total evicts at once.
   */
  public void setMaxSize(long sizeInBytes)
  {
    maxBytes = sizeInBytes;
    if(currentBytes > maxBytes)
      cull();
  }

  public long getMaxSize()
  {
    return maxBytes;
  }


  /**
   * A null date or unknown URL changes nothing; the new time reaches disk only at the next
   * dictionary write.
   */
  public void setExpires(String url, Date d)
  {
    FileInfo f = (FileInfo)fileInfos.get(url);
    if(f != null)
    {
      if(d != null)
        f.expires = d.getTime();
    }
  }

  /**
   * Removes each entry the manager reports expired, using the same test as get and submit.
   */
  public void clearExpired()
  {
    Enumeration e = fileInfos.elements();
    while(e.hasMoreElements())
    {
      FileInfo tmp = (FileInfo)e.nextElement();
      if(isExpired(tmp))
        removeEntry(tmp.url);
    }
  }

  private FileInfo getInfo(String url)
  {
    return (FileInfo)(fileInfos.get(url));
  }

  public CachedObject get(String url)
  {
    if(!has(url))
      return null;

    // Same pacing as addEntry, with the threshold written as the literal 20.
    counter++;
    if(counter>20)
    {
      writeDictionary();
      counter = 0;
    }

    FileInfo f = (FileInfo)fileInfos.get(url);
    // An expired entry is dropped on read, so callers get null just as for a miss.
    if(isExpired(f))
    {
      removeEntry(url);
      return null;
    }

    CachedObject rtn = null;
    try
    {
      String fileName = (String)theData.get(url);
      FileInputStream iStream = new FileInputStream(path+File.separatorChar+fileName);
      ObjectInputStream p = new ObjectInputStream(iStream);

      rtn = (CachedObject)p.readObject();
      iStream.close();

      if(verboseDebug)
        Debug.trace("Read "+rtn.url+ " from disk.");

    }

    catch(IOException e)
    {
    }
    catch(ClassNotFoundException e)
    {
    }
    // Null when the file cannot be opened or deserialized; the entry stays in both tables in that
    // case.
    return rtn;
  }

  public String getName()
  {
    return name;
  }

  
  // ########## Non Public methods and classes ##################

  boolean isExpired(FileInfo o)
  {
    // Passes the stored expires, received, lastModified and maxAge times and the etag flag to the
    // manager, which makes the decision.
    return theManager.isExpired(o.expires, o.recieved, o.lastModified, o.maxAge, o.etag);
  }

  /**
   * Format: an int count, then for each entry an int URL length, the URL as 2-byte chars, five
   * longs and a boolean. A 10-char URL takes 4 + 20 + 41 = 65 bytes. It is written to dictionary.tmp and then
   * renamed over dictionary.ice, so a failed write leaves the old dictionary untouched.
   */
  void writeDictionary()
  {
    try
    {
      FileOutputStream fOut = new FileOutputStream(path+File.separatorChar+ "dictionary.tmp");
      DataOutputStream dOut = new DataOutputStream(fOut);
      Enumeration e = fileInfos.elements();

      dOut.writeInt(fileInfos.size());

     while(e.hasMoreElements())
      {
        FileInfo f = (FileInfo)e.nextElement();

        dOut.writeInt(f.url.length());
        dOut.writeChars(f.url);
        dOut.writeLong(f.lastModified);
        dOut.writeLong(f.lastAccessed);
        dOut.writeLong(f.recieved);
        dOut.writeLong(f.expires);
        dOut.writeLong(f.maxAge);
        dOut.writeBoolean(f.etag);

      }
      dOut.close();
      fOut.close();
      File f = new File(path+File.separatorChar+ "dictionary.tmp");
      File target = new File(path+File.separatorChar+ "dictionary.ice");
      // Deleting first lets renameTo succeed on systems where it will not replace an existing
      // file.
      if(target.exists())
        target.delete();

      f.renameTo(target);
    }
    catch(IOException e)
    {
    }
  }

  /**
   * Loads fileInfos from dictionary.ice into a fresh table and swaps it in only after every record
   * is read, so a truncated file (an EOFException) leaves the current table alone. Any IOException
   * also deletes the dictionary and returns false. theData is not touched.
   */
  boolean readDictionary()
  {
    Hashtable temp = new Hashtable();
    try
    {
      String theFile = path+File.separatorChar+"dictionary.ice";
      FileInputStream fIn = new FileInputStream(theFile);

      DataInputStream dIn = new DataInputStream(fIn);

      int length = dIn.readInt();

      for(int i = 0; i < length; i++)
      {
        FileInfo f = new FileInfo();
        StringBuffer url = new StringBuffer();
        int urllength = dIn.readInt();
        for(int j = 0; j < urllength; j++)
        {
          url.append(dIn.readChar());
        }
	
        f.url = new String(url);
        f.lastModified = dIn.readLong();
        f.lastAccessed = dIn.readLong();
        f.recieved = dIn.readLong();
        f.expires = dIn.readLong();
        f.maxAge = dIn.readLong();
        f.etag = dIn.readBoolean();

        if(verboseDebug)
          Debug.trace("Read info for url "+f.url+" from dictionary.");
        temp.put(f.url, f);
      }
      if(fileInfos != null)
        fileInfos.clear();
      fileInfos = temp;

      if(verboseDebug)
        Debug.trace("Read dictionary from file "+theFile );
    }
    catch(IOException e)
    {
      File f = new File(path+File.separatorChar+ "dictionary.ice");
      if(f.exists())
        f.delete();
      return false;
    }

    return true;

  }

  /**
   * Deserializes every file in the directory, building new URL tables and summing their lengths;
   * files that fail to open or deserialize are skipped by the empty catches.
   */
  void rebuild()
  {
    //try to rebuild the cache by reading in all of the files in the directory
    Hashtable temp = new Hashtable();
    Hashtable temp2 = new Hashtable();
    File theDirectory = new File(path);
    if(theDirectory.isDirectory())
    {
      if(verboseDebug)
        Debug.trace("Rebuilding file cache, using directory "+theDirectory+" for file cache");

      String[] theFiles = theDirectory.list();
      for(int i=0; i< theFiles.length; i++)
         {
             try
             {
               FileInputStream iStream = new FileInputStream(path+File.separatorChar+theFiles[i]);
               ObjectInputStream p =  new ObjectInputStream(iStream);
               CachedObject o = (CachedObject)p.readObject();
               if(o!=null)
                 o.session = session;
               iStream.close();

               FileInfo f = new FileInfo();
               f.url = o.url;
               f.lastModified = o.lastModified;
               f.lastAccessed = o.lastAccessed;
               f.recieved = o.recieved;
               f.expires = o.expires;
               f.maxAge = o.maxAge;
               f.etag = o.findHeader("etag") != null;
               // The index step below takes the number from a CacheFile name: CacheFile12.ice
               // gives substring(9, 11) = "12", because CacheFile is nine characters and .ice
               // four, so nextFreeIndex becomes at least 13.
               temp.put(f.url, f);
               // new files are numbered past the ones already here
               if (theFiles[i].startsWith("CacheFile") && theFiles[i].endsWith(".ice"))
                 nextFreeIndex = Math.max(nextFreeIndex,
                   Integer.parseInt(theFiles[i].substring(9, theFiles[i].length()-4)) + 1);
               temp2.put(f.url, theFiles[i]);
               currentBytes += new File(path+File.separatorChar+theFiles[i]).length();

               if(verboseDebug)
                 Debug.trace(f.url +" was read from disk. The data for that object is in "+
                           theFiles[i]);

             } catch(IOException e){ }
            catch(ClassNotFoundException e)
            {
            }
         }

         // These assignments discard the empty tables init created.
         fileInfos = temp;
         theData = temp2;
    }
    else if(verboseDebug)
      Debug.trace("Rebuild of file cache failed: " + theDirectory+ " should be a directory but is not.");
  }

  /**
   * Linear scan for the smallest lastAccessed; ties keep the first entry met in enumeration order,
   * and an empty table gives null.
   */
  String getOldest()
  {
    Enumeration e = fileInfos.elements();
    String oldestName = null;
    long oldesttime = Long.MAX_VALUE;
    while(e.hasMoreElements())
    {
      FileInfo tmp = (FileInfo)e.nextElement();
      
      if(tmp.lastAccessed < oldesttime)
      {
        oldesttime = tmp.lastAccessed;
        oldestName = tmp.url;
      }
    }

    return oldestName;
  }

  /**
   * The value of the header named key, ignoring case, or null if there is none.
   */
  String findHeader(CachedObject cached, String key)
  {

    // headers and headerKeys are read as parallel arrays by the same index; the first matching key
    // wins.
    for(int i=0; i < cached.headers.length; i++)
    {
      if(cached.headerKeys[i].equalsIgnoreCase(key))
        return cached.headers[i];
    }
    return null;
  }
}
