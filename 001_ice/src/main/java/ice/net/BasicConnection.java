/*
 * Wraps one HTTP socket as a connection that sends a request, parses the response head and decides
 * how the body is delivered. The constructor reserves an 8192-byte buffer and a ConnectionManager
 * slot. getInputStream writes the request, then reads into buf and runs a small state machine
 * (mode 0 status line, 1 header lines, 2 headers done) driven by pos, numRead and startTokenPos.
 * Plain bodies pass the unparsed tail of buf to ConnectionManager.createInputStream. Chunked
 * bodies go through a ChunkDecoderInputStream, and gzip bodies with a known length or chunking are
 * fully decompressed and swapped into buf. Later read calls pull body bytes from the socket or the
 * decoder, and close, disconnect and finalize share the allocSync-guarded isallocated flag so the
 * slot is freed once.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 *  This class manages the socket connection.  Depending on the headers
 *  received, it will create a cacheStream or ChunkDecoderInputStream
 *  and return that.
 */
class BasicConnection implements Connection
{
	/**
	 * Supplies the memory manager, the CONTENT_LENGTH switch, READBUFFERSIZE and the trace flags
	 * used below.
	 */
	HttpSession session = null;
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;
	private boolean opened = false;
	/**
	 * Raw response bytes; parsing keeps startTokenPos <= pos <= numRead <= buf.length, with
	 * startTokenPos marking the start of the line being parsed.
	 */
	private byte [] buf = null;
	private int pos = 0;
	private int numRead = 0;
	private int startTokenPos = 0;
	private int mode = 0;
	/**
	 * Set after each parsed line so the CR/LF that ended it is consumed before the next token
	 * starts.
	 */
	private boolean skipCRLFs = false;
	private ChunkDecoderInputStream decoder = null;

	private Vector referenceVector = null;
	private HttpURLConnection curCon = null;
	/**
	 * Once set, getInputStream returns it again without sending another request.
	 */
	private CachedInputStream curStream = null;
	private CacheManager cacheMgr = null;
	private int curBodyLength = 0;
	private int curBodyPos = 0;
	private byte [] curBody = null;

	private boolean chunked = false;
	private int chunkSize = 0;
	private boolean moreBuffered = true;
	private int startindex;
	private int lastreadindex;
	/**
	 * True while this object holds a ConnectionManager slot.
	 */
	private boolean isallocated = false;
	private Object allocSync = new Object();
	private Object readSynch = new Object();
	private Object bufferSynch = new Object();

	private byte [] brokenStatuslineBuffer = null;
	private byte [] brokenHeaderLineBuffer = null;
	/**
	 * Set when the status line contains "100", so the blank line that ends its headers returns to
	 * mode 0 instead of starting the body.
	 */
	private boolean continueMode = false;
	private boolean forcedKillMode = false;

	/**
	 * Taken from Content-length only when session.CONTENT_LENGTH is on; read compares
	 * contentBytesServed against it.
	 */
	private int contentLength = 0;
	private int contentBytesServed = 0;

	private int posStore = -1;

	/**
	 * Bytes returned by the first decoder read, or -1 if the decoder was already at its end.
	 */
	private int lastChunkLength = 0;

	/**
	 * Set when any header value equals "gzip", whatever its key.
	 */
	private boolean zipMode = false;

	BasicConnection(CacheManager cm, Socket s, HttpSession sessionIn) throws IOException 
	{
		session = sessionIn;

		if (session.memoryManager == null)
			session.memoryManager = MemoryManager.getInstance();

                // The memory check comes before the buffer is created, so a refused allocation
                // leaves no buffer and takes no connection slot.
                if (!session.memoryManager.canAllocate(8192))
                        throw new ICEException(2, 2,2);

		buf = new byte[8192];
		// Paired with the single freeInstance done by whichever of close, disconnect or finalize
		// runs first.
		ConnectionManager.allocateInstance();
		isallocated = true;
		cacheMgr = cm;
		socket = s;
		in = socket.getInputStream();
		out = socket.getOutputStream();
		opened = true;	
	}
	
	public void close( ) throws IOException 
	{ 
		opened = false; 
		// Guards the flag so a concurrent close and finalize cannot both free the slot.
		synchronized(allocSync)
		{	
			if (isallocated)
			{
				isallocated = false;
				ConnectionManager.freeInstance();
			}
		}

		socket.close( ); 
	}

	public void finalize( )
	{	
		synchronized(allocSync)
		{	
			if (isallocated)
			{
				isallocated = false;
				ConnectionManager.freeInstance();
			}
		}

	}
	
	public void disconnect( ) throws IOException 
	{ 
		synchronized(allocSync)
		{	
			if (isallocated)
			{
				isallocated = false;
				ConnectionManager.freeInstance();
			}
		}

		socket.close( ); 
		opened = false; 
	}

	/**
	 * Without chunking, once contentBytesServed equals a non-zero contentLength (for example 500
	 * of 500) the connection is dropped and -1 returned; any read exception also disconnects and
	 * returns -1. With chunking, the decoder handles chunk boundaries.
	 */
	public int read(byte []buffer, int index, int numberToRead) throws IOException
	{
		int bytesread;

		if (!chunked)
		{	try
			{
				if (session.CONTENT_LENGTH)
				{
					// whole body already served: close the connection
					if ((contentBytesServed > 0) && (contentBytesServed == contentLength))
					{
						disconnect();
						return -1;
					}
				}
				bytesread = in.read(buffer, index, numberToRead);
				contentBytesServed += bytesread;
				return bytesread;
			}
			catch (Exception e)
			{
				disconnect();
				return -1;
			}
		}
		else 
		{
			bytesread = decoder.read(buffer, index, numberToRead);
			return bytesread;
		}
	}

	public InputStream getInputStream(HttpURLConnection con) throws IOException
	{
		// get response now
		curCon = con;
		
		if (curStream != null)
			return curStream;

		// send out req
		con.writeHTTPRequest(out);

		// wait for the response
		while (mode != 2)
		{
			// buffer full: move the unparsed token to the front
			if (pos == buf.length)
			{
				// Example: startTokenPos 8000 and pos 8192 move the 192 unparsed bytes to the
				// front, leaving pos, numRead = 192 and startTokenPos = 0.
				System.arraycopy(buf,startTokenPos,buf,0,pos-startTokenPos);
				pos = buf.length-startTokenPos;
				startTokenPos = 0;
				numRead = pos;
			}

			int n = 0;

			// the read may throw SocketException instead of returning -1
			try {
				if (opened) {
					n = in.read(buf, numRead, buf.length-numRead);
				}
			} catch (IOException ex) {
				n = -1 ;
			}

			// End of stream or a failed read before the headers finish yields null instead of a
			// stream.
			if (n <= 0)
			{
				return null;
			}
			
			numRead += n;

			while ((pos < numRead) && (mode != 2))
			{
				if (skipCRLFs)
				{
					if (buf[pos] == '\r')
						pos++;
					if ((pos < numRead) && (buf[pos] == '\n'))
						pos++;

					if (pos < numRead)
						skipCRLFs = false;
				}
				else if (mode == 0)
				{
					// A broken status line has already switched to mode 1 and saved its bytes, so
					// parsing simply continues with the headers.
					try
					{
						parseStatusLine();
					}
					catch (ProtocolException e)
					{
						// handled in header mode
					}
				}
				else if (mode == 1)
				{
					try
					{
						parseHeaderLine();
					}
					catch (ProtocolException e)
					{
						// Only when the status line was broken too: forced headers keep the
						// response out of the cache, and the whole buffer from index 0 becomes the
						// body.
						if (brokenStatuslineBuffer != null)
						{
							// put in some hard-coded values so at worst it won't be cached
							curCon.parseHeaderLine("Cache-Control:no-cache");
							curCon.parseHeaderLine("Content-Type:text/html");
							curStream = HttpURLConnection.getConnectionManager().createInputStream(con, cacheMgr, this, buf, 0, numRead);
							return curStream;
						}
					}
				}
			}
		}

		String s = null;

		// A value that does not parse is printed and leaves contentLength at 0.
		s = con.getHeaderField("Content-length");
		if (s != null) {
                        if (session.CONTENT_LENGTH) {
                                try {
                                        this.contentLength = Integer.parseInt(s);
                                } catch (Exception e) {
                                        System.out.println("Debug : basicconnection " + e);
                                }
                        }
                    }

		if (session.verboseHeaders || session.reportAll){
		    Debug.trace("\n Headers for url " +con.getURL());
		    for (int i=0; i < con.getHeaderCount(); i++)
		    {
		    	Debug.trace(con.getHeaderFieldKey(i) + "  " + con.getHeaderField(i));
		    }
		}
		
		String key = "";
		int ind = 0;
		
		byte [] temp = null; 
		
		while ((key != null) && (chunked == false))
		{
			key = con.getHeaderFieldKey(ind);
			
			if ((key != null) && (key.equalsIgnoreCase("Transfer-Encoding")))
			{
				String val = con.getHeaderField(ind);
				if ((val != null) && (val.equalsIgnoreCase("chunked")))
				{
					chunked = true;
					// The decoder first consumes the body bytes already in buf[pos..numRead), then
					// continues from the socket.
					startindex = pos;
					lastreadindex = numRead;

					if (referenceVector == null)
						referenceVector = new Vector(1);
					else
						referenceVector.removeAllElements();

					referenceVector.addElement(buf);

					decoder = new ChunkDecoderInputStream(referenceVector, startindex, lastreadindex-startindex, in);

					// decode the first chunk now
					temp = new byte[1000];
					// Up to 1000 decoded bytes are taken immediately; they become the start of the
					// returned stream.
					lastChunkLength = decoder.read(temp, 0, temp.length);
				}
			}

			ind++;
		}

		for (int i=0; i < con.getHeaderCount(); i++)
		{
			// a gzip content encoding means the body has to be decompressed
			if ("gzip".equalsIgnoreCase(con.getHeaderField(i)))
			{
				zipMode = true;
			}
		}

		if (!chunked)
		{	
			// no chunk decoder here, so the buffer copying is done directly
			if (zipMode && contentLength > 0) {
				// Example: contentLength 300 with pos 200 and numRead 600 means 400 buffered
				// bytes, enough to decompress without touching the socket.
				if (numRead-pos >= contentLength) {
					// the whole body is already in buf
					ByteArrayInputStream bais = new ByteArrayInputStream(buf, pos, numRead-pos);
					GZIPInputStream gzip = new GZIPInputStream(bais);

					byte[] data = readZIPFully(gzip);
					embedData(data);
					zipMode = false;
				} else {
					ByteArrayInputStream bais = null;
					if (numRead > pos) {
						bais = new ByteArrayInputStream(buf, pos, numRead-pos);
						}
					// need to read from in the remaining bytes
					int leftToRead = contentLength - (numRead-pos);
					byte[] theData = readNBytes(in, leftToRead);
					ByteArrayInputStream dataFromStream = new ByteArrayInputStream(theData);

					// debug copy of all the body bytes
					byte[] debug = new byte[theData.length+ (numRead-pos)];

					System.arraycopy(buf, pos, debug, 0, (numRead-pos));
					System.arraycopy(theData, 0, debug, (numRead-pos), theData.length);

					InputStream i = null;
					if (bais != null) {
						// The buffered part goes first so the gzip reader sees the compressed
						// bytes in order.
						i = new SequenceInputStream(bais, dataFromStream);
						}
					else
						i = dataFromStream;

					GZIPInputStream gzip = new GZIPInputStream(i);

					byte[] decodedData = readZIPFully(gzip);
					embedData(decodedData);
					zipMode = false;
				}
			} else if (zipMode) {
				// no length: the body is unzipped as it is read, until the server closes
				in = new GZIPInputStream(new SequenceInputStream(new ByteArrayInputStream(buf, pos, numRead-pos), in));
				pos = numRead;
			}
	
			// Counts buffered body bytes as served; after embedData this equals contentLength, so
			// with CONTENT_LENGTH on the next read returns -1.
			contentBytesServed = numRead - pos;
			curStream = HttpURLConnection.getConnectionManager().createInputStream(con, cacheMgr, this, buf, pos, numRead-pos);
		} else {
			
			if (zipMode == true) {
				int theIndex = 0;
				byte[] buffer = null;

				// Seeds the buffer with the first decoded chunk, sizing it at least
				// READBUFFERSIZE.
				if ((temp != null) && (lastChunkLength > -1)) {
					int sizeOfBuffer = session.READBUFFERSIZE;
					if (lastChunkLength > sizeOfBuffer)
						sizeOfBuffer=lastChunkLength;
					
					buffer = new byte[sizeOfBuffer];
					System.arraycopy(temp,0,buffer,0,lastChunkLength);
					theIndex=lastChunkLength;
				}
				else
				{
					buffer = new byte[session.READBUFFERSIZE];
				}

				int bytesRead=100;
				int totalBytes=lastChunkLength;

				// Drains the decoder until it returns -1, doubling the buffer whenever it fills
				// (for example 4096 to 8192).
				while (bytesRead > -1)
				{
					if (theIndex == buffer.length) {
						byte[] tmp = new byte[buffer.length*2];
						System.arraycopy(buffer,0,tmp,0,buffer.length);
						buffer=tmp;
					}

					bytesRead = decoder.read(buffer,theIndex,buffer.length-theIndex);

					if (bytesRead > 0)
					{
						theIndex+=bytesRead;
						totalBytes+=bytesRead;
					}
				}

				byte [] tmp = new byte[totalBytes];
				System.arraycopy(buffer,0,tmp,0,tmp.length);
				buffer=tmp;

				ByteArrayInputStream dataFromStream = new ByteArrayInputStream(buffer);
				GZIPInputStream gzip = new GZIPInputStream(dataFromStream);

				byte[] decodedData = readZIPFully(gzip);
				embedData(decodedData);
				zipMode = false;

				// buf now holds the decompressed body, so later reads must take the socket path
				// instead of the decoder.
				chunked=false;
				curStream = HttpURLConnection.getConnectionManager().createInputStream(con, cacheMgr, this, buf, pos, numRead-pos);
				return curStream; // we now set chunked to false, as buf has no compressed data to be decoded chunk-wise
			}
			else
			{
				int workaround = 0;
				
				// The stream starts with the bytes already decoded into temp, with length 0 when
				// the decoder returned -1.
				if ((temp != null) && (lastChunkLength > -1))
					workaround = lastChunkLength;
					
				curStream = HttpURLConnection.getConnectionManager().createInputStream(con, cacheMgr, this, temp, 0, workaround);
			}
		}
		
		return curStream;
	}

	// debug method to print the bytes of a stream
	private void printAStream(InputStream stream, byte[] alreadyread, int length)
	{
		int status = 0;
		byte[] someData = null;
		Vector alltheData = new Vector();

		while (status !=  -1)
		{
			try
			{
				someData = new byte[1000000];
				status = stream.read(someData,0,1000000);
				if (status != -1)
					alltheData.addElement(new String(someData).trim());
			}
			catch (java.io.IOException ie) {}
		}

		System.out.println("String dump starts");

		for (int i=0;i<alltheData.size();i++)
		{
			System.out.print((String)alltheData.elementAt(i));
		}

		System.out.println("String dump ends");

	}

	public boolean awaitingSocketCreation()
	{
		// The socket is only ever taken in the constructor.
		return false;
	}
	
	public void setSocket(Socket s) throws IOException
	{
	}

	private void parseStatusLine() throws ProtocolException
	{
		// Scans to the first CR or LF; if none is buffered yet, mode stays 0 and the outer loop
		// reads more and resumes from pos.
		while ((pos < numRead) && !((buf[pos] == '\n') || (buf[pos] == '\r')))
		{       // process status line - get chunk
			pos++;
		}       
		
		if (pos < numRead)
		{       
			try
			{       
				String s = new String(buf, startTokenPos, pos-startTokenPos);
				curCon.parseStatusLine(s);
				if (has100(s)) {
					continueMode = true;
				}
			}       
			catch (ProtocolException e)
			{       
				// the status line received has corrupt data
				brokenStatuslineBuffer = new byte [pos];
				// The saved bytes run from the buffer start up to the line end, not just from
				// startTokenPos.
				System.arraycopy(buf,0,brokenStatuslineBuffer,0,pos);
				startTokenPos = pos;
				skipCRLFs = true;
				mode = 1;
				throw new ProtocolException("Status line parse failed.");
			}
		
			startTokenPos = pos;
			skipCRLFs = true;
			mode = 1;

		}
	}

	/**
	 * Looks for "100" anywhere in a line of at least 10 chars, skipping two places after a '1'
	 * that does not match. Trace: in "HTTP/1.1 100", the '1' at index 5 fails and jumps ahead,
	 * then indexes 9 to 11 match.
	 */
	private boolean has100(String line) {
		if (line.length() < 10) {
			return false;
		}

		int length = line.length();

		for (int i=0; i < length-2; i++) {
			if (line.charAt(i) == '1') {
				// check for chars 00
				if ((line.charAt(i+1) == '0') && (line.charAt(i+2) == '0')) {
					return true;
				} else {
					i+=2;
				}
			}
		}

		return false;
	}
					
	private void parseHeaderLine() throws ProtocolException
	{
		boolean lineEnded = false;

		if (continueMode)
		{
			posStore=pos;
		}

		// Consumes one logical header line; a following line that starts with a space or tab is
		// folded into it.
		while (pos < numRead) 
		{	
			byte c = buf[pos];

			if (lineEnded) {
				if ((c != ' ') && (c != '\t'))
				{
					if (c == '\r') {
						// A CR right after LF is a blank line: skip the CR/LF pair and end the
						// headers.
						pos+=2;
						// after a 100 Continue another status line follows
						mode = 2;
						if (continueMode) {
							mode = 0;
							continueMode=false;
						}
						break;
					} else if (c == '\n') {
						pos++;
						// after a 100 Continue another status line follows
						mode = 2;
						if (continueMode) {
							mode = 0;
							continueMode=false;
						}
						break;
					} else {
						// Steps back onto the LF so the line text excludes it and skipCRLFs
						// consumes it next.
						pos--;
						break;
					}
				} else {
					lineEnded = false;
				}
			} 

			if (c == '\n') {
				lineEnded = true;
			}     

			pos++;

			// Near the end of the buffered data, reads more so the byte after a line end can be
			// examined for folding.
			if (pos == (numRead-1)) {
				int byteCount = -1;

				try {
					byteCount = in.read(buf, numRead, buf.length-numRead);
				} catch (IOException ie) {
					byteCount = -1;
				}

				if (byteCount > 0) {
					numRead+=byteCount;
				}
			}
		}
	
		// If continue mode advanced just one byte, the 100 response had no header lines; step past
		// it and go back to mode 0 for the real status line.
		if (continueMode && (pos == (posStore + 1))) {
			// clients with 'Expect 100: Continue' behaviour
			// specifying no instructions other than HTTP/1.1 100 Continue
			// are caught here
			pos++;
			mode = 0;
			continueMode = false;
		}

		if (pos <= numRead)
		{
			// The text may keep a trailing CR, and folded lines arrive as one string.
			boolean parsedOk = curCon.parseHeaderLine(new String(buf, startTokenPos, pos-startTokenPos));
			
			if (parsedOk == false)
			{
				// the header line received has corrupt data
				brokenHeaderLineBuffer = new byte [pos-startTokenPos];
				System.arraycopy(buf,startTokenPos,brokenHeaderLineBuffer,0,pos-startTokenPos);
	
				startTokenPos = pos;
				// In mode 2 the CR/LF was already consumed, so the body must start at pos
				// untouched.
				if (mode == 2)
					skipCRLFs = false;
				else
					skipCRLFs = true;
				
				throw new ProtocolException("Header line parse failed.");
			}
			
			startTokenPos = pos;
			if (mode == 2)
				skipCRLFs = false;		
			else
				skipCRLFs = true;
		}
		

	}

	/**
	* read from a zip file until you have it all - i.e. no gaps
	*/
	private byte[] readZIPFully(GZIPInputStream gis)
	{
		// Grows by doubling and stops at -1, any Throwable, or a second zero-length read; returns
		// an exact-size copy, empty if nothing decoded.
		byte[] readBuffer = new byte[session.READBUFFERSIZE];
		int bytesRead=100;
		int totalRead=0;
		int zeroCount=0;

		while (bytesRead  >= 0 && zeroCount < 2) // -1 from stream, 0 on bad reads
		{
			if (readBuffer.length - totalRead == 0)
				{
				byte[] tmp = new byte[readBuffer.length*2];
				System.arraycopy(readBuffer,0,tmp,0,readBuffer.length);
				readBuffer=tmp;
			}

			try
			{
				bytesRead = gis.read(readBuffer,totalRead,
						readBuffer.length-totalRead);
			}

			catch (Throwable t)
			{
				bytesRead = -1;
				zeroCount=2;		// don't need to think about problems
			}

			if (bytesRead > 0)
			{
				totalRead+=bytesRead;
			}
			else
			{
				if (bytesRead == 0) 		// let us pick up other bytes if we get bad reads
					zeroCount++;		// in the middle of the stream
			}
		}

		byte [] tmp = new byte[totalRead];
		System.arraycopy(readBuffer,0,tmp,0,totalRead);

			return tmp;
		
	}

	/**
	* embed a byte[] chunk into the connection's buffer
	*/
	private void embedData(byte[] data)
	{
		// After this, contentLength is the decompressed length, not the header's value, and
		// parsing positions cover the whole new array.
		buf=data;
		contentLength = data.length;
		pos=0;
		numRead= data.length;
	
	}

	/*
	* read a certain number of bytes from the stream
	*/
	private byte[] readNBytes(InputStream inStream,int bytesToRead)
	{
		// Starts between 1 and READBUFFERSIZE and grows by doubling, capped at bytesToRead; for
		// example 10000 with 4096 gives 4096, 8192, 10000. A non-positive request returns an empty
		// array.
		int initialSize = Math.max(1, Math.min(bytesToRead, session.READBUFFERSIZE));
		byte[] readBuffer = new byte[initialSize];
		int bytesRead=0;
		int totalRead=0;
		int zeroCount=0;

		while (bytesRead >= 0 && totalRead < bytesToRead && zeroCount < 2)
		{
			// see if we need to grow the buffer
			if (readBuffer.length-totalRead == 0)
			{
				int newSize = (int) Math.min((long) readBuffer.length*2, bytesToRead);
				byte [] tmp = new byte[newSize];
				System.arraycopy(readBuffer,0,tmp,0,readBuffer.length);
				readBuffer = tmp;
			}

			
			try
			{
				// read only the bytes still missing
				int bytesLeft = Math.min(bytesToRead-totalRead, readBuffer.length-totalRead);
				 bytesRead = inStream.read(readBuffer,totalRead,bytesLeft);
			}
			catch (Throwable t)
			{
				// a failed read ends the body with the bytes read so far
				Debug.trace("ice.net.PersistentConnection: " + t);
				bytesRead = -1;
			}

			if (bytesRead > 0)
			{
				totalRead+=bytesRead;
			}
			else
			{
				if (bytesRead == 0) 	// let us pick up other bytes if we get bad reads
					zeroCount++;
			}
		}

		byte [] tmp = new byte[totalRead];
		System.arraycopy(readBuffer,0,tmp,0,totalRead);

		return tmp;
	}

	/**
	 * Writes the given slice to a file named n, or named by toString() when n is null, reporting
	 * failures on stdout.
	 */
	private void dumpBufferToFile(byte [] buffer, int index, int length, String n)
	{
		String name = n;

		if (name == null)
			name = new String(toString());	// use default name

		try 
		{
		        System.out.println("Trying to log to " + name);
		        FileOutputStream fos = new FileOutputStream(name);
	 		fos.write(buffer, index, length);
		}
		catch (Throwable t)
		{
			System.out.println("Error during logging: " + t);
		}
	}

}
