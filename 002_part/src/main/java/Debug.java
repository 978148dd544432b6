/*
 * Writes diagnostic text to the file named at construction, and only while enabled. enable sets
 * the flag and opens the file the first time; if the open fails, writer stays null and every print
 * method quietly does nothing. disable flushes before clearing the flag, and debugClose flushes,
 * closes and drops the writer, so a later enable reopens the file, which FileWriter truncates. The
 * print helpers dump byte or char arrays as hex through UnicodeFormatter, print an 80x25 character
 * screen image or write plain text, and they report I/O errors on standard output instead of
 * throwing.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Debug {
/**
 * Null until enable opens the file, and null again after a successful debugClose.
 */
BufferedWriter writer;
boolean enabled;
String name;

	Debug(String nm){
		name = nm;
		writer = null;
	}

	public boolean isEnabled() { return enabled; }

	/**
	 * The flag is set even when opening the file fails, so isEnabled can be true while nothing is
	 * written.
	 */
	public void enable() {
		enabled = true;
		if (writer == null) {
			try{
				writer = new BufferedWriter(new FileWriter(name));
			} catch (IOException e) {}
		}
	}

	public void disable() {
		// The flush must come before the flag is cleared, because debugFlush does nothing once
		// enabled is false.
		debugFlush();
		enabled = false;
	}

	public void debugFlush()
	{
		if (!enabled) return;
		if (writer != null) {
			try{
				writer.flush();
			} catch (IOException e) {}
		}
	}

	/**
	 * debugClose leaves enabled unchanged, and its flush only happens if output is still enabled.
	 */
	public void debugClose()
	{
		if (writer != null) {
			debugFlush();
			try{
				writer.close();
				// The writer is dropped only if close succeeds; if close throws, the old writer is
				// kept.
				writer = null;
			} catch (IOException e) {}
		}
	}

	public void printStack()
	{
		if (!enabled) return;
		if (writer == null) return;
		// A new Exception captures the current call stack. The PrintWriter is not flushed here, so
		// the trace may stay buffered until a later flush.
		Exception  exception = new Exception();
		exception.printStackTrace(new PrintWriter(writer));
	}

	public void printBytes(byte[] connBuf, String label)
	{
		// Dumps the whole array from index 0.
		printBytes(connBuf, 0, connBuf.length, label);
	}
	public void printBytes(byte[] connBuf, int offset, int len, String label)
	{
		if (!enabled) return;
		if (writer == null) return;
	      try {
		String str;
		int i;

		// The loop stops at the end of the array even when offset+len runs past it; for example,
		// offset 3 and len 10 on an 8-byte array print indices 3 to 7.
		for (i = offset ; (i< connBuf.length) && (i < offset+len); i++){
			str = new String("[" + i + "] = " + "0x" + UnicodeFormatter.byteToHex( connBuf[i]) + " ");
			writer.write(str, 0, str.length());
			// A newline follows every index divisible by 5. With offset 0 the first line holds
			// only index 0, the next holds 1 to 5, then 6 to 10, and so on.
			if (i%5 == 0) writer.write("\n", 0, 1);
		} // end for
		writer.flush();

		}catch (IOException e) {  System.out.println("IOExcpetion: " + label);}
	}

	public void printChars(char[] connBuf, String label){
		printChars(connBuf, 0, connBuf.length, label);
	}

	/**
	 * Unlike printBytes there is no bound check here, so offset+len must stay within the array or
	 * an ArrayIndexOutOfBoundsException escapes. The label is written before the hex values.
	 */
	public void printChars(char[] connBuf, int offset, int len, String label){
		if (!enabled) return;
		if (writer == null) return;
		int index;
		try {
			StringBuffer tempStrBuffer = new StringBuffer();
			writer.write(label, 0, label.length());
			for ( index = 0; index < len ; index++){
				// Index 0 and every multiple of 80 match both tests and get two newlines, and
				// other multiples of 10 get one. The result is 10 values per line, with a blank
				// line every 80 values.
				if ((index % 10) == 0){
					tempStrBuffer.append("\n");
				} //end if
				if ((index % 80) == 0){
					tempStrBuffer.append("\n");
				} //end if

				tempStrBuffer.append((new String("0x" + UnicodeFormatter.charToHex( connBuf[offset+index]) + " ")));
			}// end for
			String tempStr = new String(tempStrBuffer);
			writer.write(tempStr, 0, tempStr.length());
			writer.flush();

		}catch (IOException e) {  System.out.println("printChars: IOExcpetion: " + label);}

	}

	//this output function assumes a single byte 80x25 screen image
	//with each character having an attribute byte
	public void printScreenChars(char[] connBuf, String label){
		if (!enabled) return;
		if (writer == null) return;
		int k=0, i=0, x=0;
		try {
			// Each of the 25 rows is read from 160 entries (character, attribute) taking only the
			// even positions, so row k uses connBuf[k*160], connBuf[k*160+2], up to
			// connBuf[k*160+158]. The array needs at least 4000 entries; a shorter one is caught
			// below and k, i and x are printed.
			for (k = 0; k < 25; k++){
				char [] tempCharBuff = new char[80];
				x = 0;
				for ( i = 0; i < 160 ; i+=2){
					tempCharBuff[x] = connBuf[(k*160)+i];
					x++;
				}// end for
				writer.write(tempCharBuff, 0, 80);
				writer.write("\n", 0, 1);
			}
			writer.flush();

		}catch (IOException e) {
			System.out.println("printScreenChars: IOExcpetion: " + label);
		}
		catch ( ArrayIndexOutOfBoundsException e1 ) {
			System.out.println("printScreenChars: ArrayIndexExcpetion: " + label);
			System.out.println("\t k : " + k);
			System.out.println("\t i : " + i);
			System.out.println("\t x : " + x);
		}

	}

	public void printStr(String str){
		if (!enabled) return;
		if (writer == null) return;
		try {
			writer.write(str, 0, str.length());
			writer.flush();
		}catch (IOException e) {  System.out.println("IOExcpetion: ");}
	}

	public void printCharStr(char[] connBuf, int offset, int len){
		if (!enabled) return;
		if (writer == null) return;
		try {
			char [] tempCharBuff = new char[len+1];
			tempCharBuff[0] = '\n';
			writer.write(tempCharBuff, 0, 1);

			int i;
			// Characters above 127 are written as spaces, so only 7-bit text reaches the file.
			for (i = 0; i < len; i++){
				if (connBuf[offset+i] > 127)
					tempCharBuff[i] = ' ';
				else
					tempCharBuff[i] = connBuf[offset+i];
			}
			tempCharBuff[i] = '\n';
			writer.write(tempCharBuff, 0, len);
			writer.flush();
		}catch (IOException e) {  System.out.println("IOExcpetion: ");}
	}

	public void printCharStr(char[] connBuf, int len){
		printCharStr(connBuf, 0, len);
	}

	public void delay(int seconds)
	{
		// The sleep happens only when debugging is enabled, and it lasts 1000 ms per second
		// requested. An interrupt ends it early without notice.
		if (!enabled) return;
		try {
			Thread.sleep(1000*seconds);
		} catch(InterruptedException e) { }
	}

}
