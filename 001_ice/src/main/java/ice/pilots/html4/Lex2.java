package ice.pilots.html4;

import ice.dombase.LexBase;
import ice.util.ICEException;
import ice.util.encoding.CharIO;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The parser of SGML markup. 
 */
final class Lex2 extends LexBase 
{

// provisioning for encoding change within declared encoding prescan mechanism
private byte[] encodingPrescanBuffer;
/**
 * A value of 0 or more means reads are served from the prescanned bytes. A value of -1 means they
 * go to the source stream.
 */
private int encodingPrescanOffset;
private int encodingPrescanLength;
private String requestedEncoding;

private static final int ENCODING_SCAN_SIZE = 512;
private static final int CHAR_BUFFER_SIZE = 4096;

String curEncoding;
private final ProgressDetail progDet = new ProgressDetail();

Lex2(LexCallback _cb)
{
 super(_cb);
 char_buf = new char[CHAR_BUFFER_SIZE]; // used for tokenising
}

void appendGeneratedContent( StringBuffer sb )
{
  int n = sb.length();
  if( n == 0 ) return;
  makeRoomForGeneratedContent( n );  
  sb.getChars(0, n, char_buf, bufEnd);
  bufEnd += n;
}

public void appendGeneratedContent( String s )
{
  int n = s.length();
  if( n == 0 ) return;
  makeRoomForGeneratedContent( n );
  s.getChars(0, n, char_buf, bufEnd);
  bufEnd += n;
}

/**
 * Keeps the chars from mark to bufEnd. They are compacted to the front if they fit; otherwise
 * capacity is doubled, or set to the exact need if that is larger. Example: capacity 4096, mark
 * 1000, bufEnd 4000 and a need of 500 move 3000 chars to the front, leaving bufEnd 3000.
 */
private void makeRoomForGeneratedContent( int spaceSize )
{
  int capacity = char_buf.length;
  int new_end = bufEnd + spaceSize;
  if ( new_end > capacity ) // must enlarge buffer
  {
   int length = bufEnd - mark;
   int new_length = length + spaceSize;
   if ( new_length <= capacity )
   {
    System.arraycopy( char_buf, mark, char_buf, 0, length ); // move content 
   }
   else // capacity < new_length
   {
    capacity *= 2;
    if ( new_length > capacity )
     capacity = new_length;
    char[] tmp = new char[ capacity ];
    System.arraycopy( char_buf, mark, tmp, 0, length );
    // switch buffers
    char_buf = tmp;
  }
  mark = 0;
  bufEnd = length;
 }
}

private boolean isInEncodingPrescan ()
{
 return ( encodingPrescanOffset >= 0 );
}

private void resetEncodingPrescan()
{
 encodingPrescanOffset = 0;
}

public void close() throws IOException
{
  // cleanup if needed
  if( encodingPrescanOffset >= 0 )
   {
    encodingPrescanOffset = -1;
    encodingPrescanBuffer = null;
   }
  super.close();
}

public int available() throws IOException
{
  if ( encodingPrescanOffset >= 0 )
   {
    return encodingPrescanLength - encodingPrescanOffset;
   }
  return super.available();
}

public int read() throws IOException
{
  if ( encodingPrescanOffset >= 0 )
   {
    if( encodingPrescanOffset != encodingPrescanLength )
     {
      // Masked to 0..255 so a byte is never returned as -1, which means end of stream.
      return ( 0xff & encodingPrescanBuffer[ encodingPrescanOffset++ ] );
     }
    encodingPrescanOffset = -1;
    encodingPrescanBuffer = null;
   }
  return super.read();
}
  
public int read( byte[] array, int offset, int length) throws IOException
{
  if ( encodingPrescanOffset >= 0 )
   {
    int remainder = encodingPrescanLength - encodingPrescanOffset;
    if( remainder != 0 )
     {
      // A single read returns only prescanned bytes, never a mix with stream bytes.
      if( length > remainder )
       length = remainder;
      System.arraycopy( encodingPrescanBuffer, encodingPrescanOffset, array, offset, length );
      encodingPrescanOffset += length;
      return length;
     }
    encodingPrescanOffset = -1;
    encodingPrescanBuffer = null;
   }
  return super.read( array, offset, length );
}

public long skip( long skipAmount ) throws IOException
{
  if ( encodingPrescanOffset >= 0 )
   {
    int remainder = encodingPrescanLength - encodingPrescanOffset;
    if ( remainder != 0 )
     {
      int length = ( remainder < skipAmount ) ? remainder : (int)skipAmount;
      encodingPrescanOffset += length;
      return length;
     }
    encodingPrescanOffset = -1;
    encodingPrescanBuffer = null;
   }
  return super.skip( skipAmount );
}

/**
 * Up to 512 bytes are read ahead, stopping at end of stream. The reader then pulls through this
 * object's read methods, so it sees those bytes first.
 */
void setInputStream(final InputStream in, String enc)
{	
  byte[] encodingScan = new byte[ ENCODING_SCAN_SIZE ];
  int scanSize = 0;
  int read_count;

  try 
  {
   while ((read_count = in.read(encodingScan, scanSize, ENCODING_SCAN_SIZE-scanSize)) >= 0)
    {
     scanSize += read_count;
     if (scanSize == ENCODING_SCAN_SIZE) // plenty scaned
      break;
    }
  } catch (IOException ex)
    {
     // Just go ahead with the subset of the content we've managed to read...
    }
 setupEncodingPrescan( encodingScan, scanSize, in );
 if( enc == null )
  enc = CharIO.getDefaultEncoding();
 setupEncodingConversion( enc );
}

protected void readAtLeast(int minSize) throws IOException {
	final int savedInputReadProgress = inputReadProgress;
	super.readAtLeast(minSize);
        
        progDet.length = inputReadProgress - savedInputReadProgress;
        // This assumes the newly read chars end at bufEnd.
        progDet.startpos = bufEnd - progDet.length;

        progDet.buf = char_buf;
        progDet.enc = curEncoding;
	((LexCallback)callback).progress(inputReadProgress, progDet);
	
}

String getEncoding() 
{
  return curEncoding;
}



/**
 * A change is only recorded while the prescan bytes are still unread. restoreBuffer applies it
 * once back at nesting level 1.
 */
boolean applyEncodingChange( String newEncoding ) 
{
 if ( !newEncoding.equals( curEncoding )    // the change has effect only in case of difference in encodings
      && sourceInputStream != null )
  {
    boolean result = false;
    if( isInEncodingPrescan() )
     {
      requestedEncoding = newEncoding;
      result = true;
     }
    return result;
  } 
 return false;             // the given one was ignored
}

private void doEncodingChange( String newEncoding )
{
  if( sourceInputStream != null )
   {     
    if ( isInEncodingPrescan () )
     {
      // restart reading from the prescanned bytes with the new encoding
      resetEncodingPrescan();
      setupEncodingConversion( newEncoding );
      mark = 0;
      bufEnd = 0;
      lexerState = 0;
      done = false;
      inputReadProgress = 0;
      memoryCheckCounter = 0;
      lineNumber = 0;
     }  
   }
}

/**
 * Setups up the provisio for an encoding change within encoding pre scan mechanism.
 * @param buf the prescanned bytes
 * @param length the number of bytes that were scanned
 * @param in the source stream
 */
private void setupEncodingPrescan (final byte[] buf, final int length, final InputStream in)
{
  encodingPrescanBuffer = buf;
  encodingPrescanLength = length;
  sourceInputStream = in;
}

/**
 * Setup for the actual encoding conversion
 * @param enc the name of the encoding to use
 */
private void setupEncodingConversion (String enc) 
{
  // remove all quotas
  enc = strip_quotas( enc );

  // try the use the declared encoding
  Reader converter = CharIO.createInputStreamReader(this, enc);
  
  if ( converter == null )
  {
   // fall back to ISO8859_1
   enc = "ISO8859_1";
   converter = CharIO.createInputStreamReader(this, enc);
  }

  if ( converter instanceof InputStreamReader )
  {
   // use the converter's name
   enc = ((InputStreamReader)converter).getEncoding();
  }
  // remember the encoding to use
  curEncoding = enc;
  // override standard Lex stream
  setReader(converter);
}

/**
 * Each end quote is stripped on its own. "'abc\"" gives abc, while "" and a lone quote give null.
 */
private static String strip_quotas( String enc )
{
  // check is quotas are used around and strip if so
  if( enc != null )
  { 
   int len = enc.length();
   if ( len == 0 )
    {
     enc = null;
    }
   else // len != 0
   {
    int c_0 = enc.charAt(0),
        c_last = enc.charAt(len-1);
    if( c_0 == '"' || c_0 == '\'' 
        || c_last == '"' || c_last == '\'' )
    {
     int begin =  (c_0=='"' || c_0=='\'') ? 1 : 0;
     int end = (c_last == '"' || c_last=='\'') ? (len-1) : len;
     if ( begin < end )
      enc = enc.substring( begin, end );
     else
      enc = null;
    }
   }
  }
 return enc;
}

// applies a pending encoding change once back at the top nesting level
protected void restoreBuffer( char[] saved_buf, int saved_mark, int saved_bufEnd ) 
{
  super.restoreBuffer( saved_buf, saved_mark, saved_bufEnd );
  if ( lexerNestingLevel == 1
       && requestedEncoding != null
      )
  {
   doEncodingChange( requestedEncoding ); 
   requestedEncoding = null;
  }
}

protected void checkMemory() throws IOException
{
      // Memory is only polled once every 201 calls.
      if (memoryCheckCounter > 0) {
        memoryCheckCounter--;
     } else {
      if (MemoryManager.getInstance().isLowMemory()) {
	throw new ICEException(1, 3, 2);
      }
      memoryCheckCounter = 200;
    }
}

}
