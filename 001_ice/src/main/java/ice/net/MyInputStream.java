/*
 * Replays a slice of an already-read byte array before reading from the wrapped stream, so bytes
 * taken off a stream early can be handed back to a later reader in order.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

class MyInputStream extends InputStream
{
  private InputStream in;
  private byte[] buf;
  private int bufOffset;
  private int bufLength;

  MyInputStream(InputStream in, byte[] buf, int off, int len) {
    this.in = in;
    this.buf = buf;
    this.bufOffset = off;
    this.bufLength = len;
  }

  public synchronized int available() throws IOException {
    if (buf != null)
      return bufLength;
    return in.available();
  }

  public synchronized void close() throws IOException {
    buf = null;
    in.close();
  }

  public synchronized int read() throws IOException {
    if (buf != null) {
      int c = buf[bufOffset++] & 0xff;
      // The buffer is dropped once its last byte is served, and later reads go to the wrapped
      // stream.
      if (--bufLength <= 0)
	buf = null;
      return c;
    }
    return in.read();
  }

  /**
   * Example: with 3 buffered bytes and len 10, the 3 are copied and the stream is asked for up to
   * 7; a return of 4 gives 7, and end of stream gives 3.
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    int n, alreadyRead = 0;
    if (buf != null) {
      if (len < bufLength) {
	System.arraycopy(buf, bufOffset, b, off, len);
	bufOffset += len;
	bufLength -= len;
	return len;
      }
      System.arraycopy(buf, bufOffset, b, off, bufLength);
      off += bufLength;
      len -= bufLength;
      buf = null;
      alreadyRead = bufLength;
    }
    n = in.read(b, off, len);
    if (n < 0 && alreadyRead > 0)
      return alreadyRead;
    return n >= 0 ? n + alreadyRead : n;
  }

}
