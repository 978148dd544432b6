package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Stream that converts chunked data to plain data. Assumes that all
 * stream positions in the chunked data are known from the first byte on. This
 * works with the persistent connection code in ICE, but other uses will need
 * to fix this problem. A chunk is of format [hex number of bytes the chunk
 * takes up]\r\n[the chunk]\r\n
 */
class ChunkDecoderInputStream
{

	// the first byte to be read				
	private int startindex;

	// the last byte to be read + 1	
	private int lastreadindex;

	// something went horribly wrong	
	private boolean error;

	// current chunk is done
	private boolean chunkFinished = false;

	// current stream is done
	private boolean streamFinished = false;

	// the internal read/write buffer	
	private byte[] buf = null;

	// the input stream being decoded	
	private InputStream in;

	// synchronisation object
	private Object bufferSynch = new Object();

	// partially consumed chunk
	private byte[] leftoverArray = null;

	// length of remaining part of chunk
	private int leftoverLength = -1;

	// offset of remaining data
	private int leftoverOffset = -1;


	private boolean dumpChunkedDataToFile = 
		Defs.sysPropertyBoolean("ice.net.debug.dumpchunked", false);


	int lastReadChunkNumber = -1;

	FileOutputStream fos = null;

	/** 
	 * Creates a chunk decoding stream from a list of preread data elements, an 
	 * offset in the first element of this list and an amount of preread data
	 * @param refByteArray	vector containing preread data
	 * @param firstUnprocessed offset of usable preread data in first vector 
	 * 							element
	 * @param unprocessedLength amount of usable preread data
	 * @param is the stream used to read new data
	 */
	public ChunkDecoderInputStream(
		java.util.Vector refByteArray,
		int firstUnprocessed,
		int unprocessedLength,
		InputStream is)
	{
		buf = (byte[]) refByteArray.elementAt(0);
		startindex = firstUnprocessed;
		lastreadindex = startindex + unprocessedLength;
		in = is;

		if (dumpChunkedDataToFile)
		{
			try
			{
				System.out.println("Trying to log to "+(new String(this.toString())));
				fos = new FileOutputStream(new String(this.toString()));
				if (unprocessedLength != 0)
				{
					fos.write(buf, firstUnprocessed, unprocessedLength);
				}
			}
			catch (Throwable t)
			{
				System.out.println("Error during logging: "+t);
				fos = null;
			}
		}

	}


	public int read()
	{
		// Should never be called, but just in case
		System.out.println("CDIP: AIEE!");
		return -1;
	}


	/**
	 * Reads a chunk to array b at offset off, but only a maximum of len
	 * bytes. The rest are stored in the array until next request.
	 * @param b		the array the chunk is read to
	 * @param off		the offset in the array the chunk is read to
	 * @param len		the maximum amount of bytes to read
	 * @return the number of bytes read, or -1 if the stream is
	 *  					closed
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Do we have any leftover bytes in the buffer? If so, grab them first
		if (leftoverArray != null)
		{
			if (leftoverLength <= len)
			{
				System.arraycopy(leftoverArray, leftoverOffset, b, off,
					leftoverLength);
				int tmp = leftoverLength;
				leftoverArray = null;
				leftoverOffset = -1;
				leftoverLength = -1;
				return tmp;
			}
			else
			{
				System.arraycopy(leftoverArray, leftoverOffset, b, off,
					len);
				leftoverOffset += len;
				leftoverLength -= len;
				return len;
			}
		}
		// Read the next chunk
		byte[] tmp = getChunk();
		if (tmp == null)
			return -1;
		// If this chunk fits, just copy it over
		lastReadChunkNumber = tmp.length;
		if (tmp.length <= len)
		{
			System.arraycopy(tmp, 0, b, off, tmp.length);
			return tmp.length;
		}
		else
		/* The chunk does not fit; keep the rest for the following reads */
		{
			System.arraycopy(tmp, 0, b, off, len);
			leftoverArray = tmp;
			leftoverOffset = len;
			leftoverLength = tmp.length - len;
			return len;
		}
	}


	/**
	 * Reads the buffer until the next chunk is found, if necessary, and
	 * returns the next chunk.
	 * @return the next chunk
	 */
	private byte[] getChunk() throws IOException
	{
		if (streamFinished)
		{
			return null;
		}
		error = false;
		chunkFinished = false;
		// The 0th result is the start of the actual chunk data
		// the 1st index is the end of the chunk data
		int[] results = new int[2];
		while (!chunkFinished && !error)
		{
			// Try to detect a chunk	
			int val = detectChunk(startindex, lastreadindex, results);
			if (streamFinished)
				return null;
			if ((val > 0) || ((val == 0) && (chunkFinished)))
			{
				// The chunk is found and completely present in the buffer
				byte[] ret = new byte[results[1] - results[0]];
				System.arraycopy(buf, results[0], ret, 0,
					results[1] - results[0]);

				startindex = results[1];
				int resultFromRead = 0;
				// Read ahead without blocking when little data is left
				if ( (lastreadindex - startindex) < 100 )
				{
					resultFromRead = readMore(16000, false);
				}
				startindex += 2;
				return ret;
			}
			else if ((val == 0) && (!error) && (!chunkFinished))
			{
				// We primed the pump, so it's time to read data
				if (startindex == lastreadindex)
				{
					/* The buffer is completely empty, 
					   get ready for a read of up to 4096 bytes */
					buf = new byte[4096];
					int byteCount = -1;
					try
					{
						byteCount = in.read(buf, 0, 4096);
						lastreadindex = byteCount;
						startindex = 0;

						if (byteCount != -1)
						{
							if (dumpChunkedDataToFile)
							{
								try {fos.write(buf, 0, byteCount);}
								catch (Throwable t) {}
							}
						}
					}
					catch (IOException e)
					{
						throw e;
					}

					if (byteCount == -1)
						return null;
				}
				else if (startindex - 2 == lastreadindex)
				{
					/* The buffer is empty, except for the CRLF of the
					 previous chunk. Read more, and that's it. 
					Make sure that the chunk termination is set to starting
					after the next chunk end.
				 */
					int b = 0;
					try
					{
						b = in.read(buf, 0, buf.length);

						if (b != -1)
						{
							if (dumpChunkedDataToFile)
							{
								try{ fos.write(buf, 0, b);}
								catch (Throwable t) {}
							}
						}
					}
					catch (IOException ie)
					{
						throw ie;
					}

					if (b == -1) // End of stream
						return null;
					lastreadindex = b;
					startindex = 2;
				}
				else
				{
					// There is some data left, but not enough to finish
					try
					{ 
						increaseBuffer(); 
					}
					catch (ArrayIndexOutOfBoundsException AIOB)
					{
						Debug.trace("Warning! Chunk error found!(A)");
						Debug.trace("\tCE: startindex is " + startindex +
							" lastreadindex is " + lastreadindex);
						Debug.trace("\tCE: val is "+val + 
							" last parsed chunksize is "+lastReadChunkNumber);
					}
					int bt = readMore(500);
					if (bt == -1)
						return null;
				}
			}
			if (val < 0)
			{
				// Make room for the missing bytes if necessary
				if (lastreadindex - val > buf.length)
				{
					try
					{
						increaseBuffer();
					}
					catch (ArrayIndexOutOfBoundsException AIOB)
					{
						Debug.trace("Warning! Chunk error found!(A)");
						Debug.trace("\tCE: startindex is " + startindex +
							" lastreadindex is " + lastreadindex);
						Debug.trace("\tCE: val is "+val + 
							" last parsed chunksize is "+lastReadChunkNumber);
					}
				}
				int byteCount = readMore(-val);
				if (byteCount == -1)
					return null;
			}
		}
		return null;
	}


	/** 
	 * Searches from "startIndex" to "endindex" in buf and stores the 
	 * number of bytes up to and including the chunk in chunkBounds
	 * @param startIndex	the index to start searching
	 * @param endindex		the index to end searching
	 * @param chunkBounds	an array in which the result is to be stored
	 * @return the number of bytes needed to complete the chunk, if it's not
	 *  						complete.
	 */
	private synchronized int detectChunk(
		int startIndex,
		int endindex,
		int[] chunkBounds)
	{
		int i = startIndex;
		boolean found = false;
		if (startIndex == endindex - 1)
		{
			return 0;
		}
		if (endindex > buf.length)
		{
			error = true;
			return 0;
		}

		while ((!found)
			&& ((i) < (buf.length - 1))
			&& ((i) < (endindex - 1)))
		{
			if ((buf[i] == 13) && (buf[i + 1] == 10))
				found = true;
			else
				i++;
		}

		if (!found)
		{
			if ((endindex - startIndex) >= 8)
				error = true;
			return 0;
		}
		else
		{

			int bytesInNumber = (i + 2) - startIndex;

			chunkBounds[0] = i + 2;
			String theNumber = new String(buf, startIndex, (i) - startIndex);
			theNumber = theNumber.trim();
			int t = 0;
			try
			{
				t = Integer.valueOf(theNumber, 16).intValue(); // convert from hex
			}
			catch (Exception e)
			{
				Debug.trace(e.toString());
			}
			if (t < 0 || t > Integer.MAX_VALUE - (i + 2))
			{
				Debug.trace("Invalid chunk size: " + theNumber);
				error = true;
				return 0;
			}
			if (t == 0)
				streamFinished = true;

			chunkBounds[1] = i + 2 + t;

			int retur = ((t - (endindex - (startIndex + bytesInNumber))) * -1);
			if (retur == 0)
				chunkFinished = true;
			// val needs to be the number of bytes needed to complete the
			// chunk, so final length must be subtracted from the stuff
			// currently in buf
			if ((t + i) > (startindex - endindex))
				return retur;
			else
				// This means that the entire chunk is in the buffer
				return startIndex + t + bytesInNumber;
		}

	}


	/** 
	 * Doubles the buffer size, moving data to the new layout
	 */
	private void increaseBuffer()
	{
		byte[] tmp = new byte[buf.length * 2];
		System.arraycopy(buf, startindex, tmp, 0, lastreadindex - startindex);
		buf = tmp;
		lastreadindex -= startindex;
		startindex = 0;
	}


	/**
	 * Reads "howMany" bytes into the current buffer, making space if 
	 * necessary
	 * @param howMany the number of bytes that should be requested from
	 *  				the stream
	 * @return the number of bytes tried read
	 */
	private int readMore(int howMany) throws IOException
	{
		return readMore(howMany, true);
	}


	/**
	 * Reads "howMany" bytes into the current buffer, making space if 
	 * necessary.
	 * @param howMany the number of bytes that should be requested from
	 * 					the stream
	 * @param blocking if blocking is false, only the bytes currently
	 * 					available are read, and -2 is returned if there
	 * 					are none.
	 * @return the number of bytes tried read
	 */
	private int readMore(int howMany, boolean blocking)
		throws IOException
	{
		int byteCount = -1;

		synchronized (bufferSynch)
		{
			while (howMany > (buf.length - lastreadindex))
			{
				increaseBuffer();
			}

			try
			{
				if (!blocking)
				{
					if (in.available() == 0)
						return -2;
					if (howMany > in.available())
						howMany = in.available();

					byteCount = in.read(buf, lastreadindex, howMany);
					if (byteCount != -1)
					{
						lastreadindex += byteCount;

						if (dumpChunkedDataToFile)
						{
							try
							{
								fos.write(buf, lastreadindex - byteCount,
									byteCount);
							}
							catch (Throwable t) {}
						}

					}
				}
				else
				{
					byteCount = in.read(buf, lastreadindex, howMany);

					if (byteCount != -1)
					{
						lastreadindex += byteCount;

						if (dumpChunkedDataToFile)
						{
							try
							{
								fos.write(buf, lastreadindex - byteCount,
									byteCount);
							}
							catch (Throwable t) {}
						}

					}
				}
			}
			catch (IOException e)
			{
				throw e;
			}
			// We were interrupted (that is not the same as STOP)
			if (Thread.currentThread().isInterrupted())
				return -1;

			return byteCount;
		}
	}

}
