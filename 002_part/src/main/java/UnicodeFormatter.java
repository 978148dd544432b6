/**
 * Formats values as lowercase hex. byteToHex maps the high and low nibbles to two digits, and
 * masking with 0x0f drops sign extension, so (byte)0xA5 gives "a5". charToHex joins its two bytes,
 * and intToHex joins four bytes, most significant first, into eight digits.
 */
public class UnicodeFormatter {

    static public String byteToHex (byte b) {
	// Returns hex String representation of byte b

	char hexDigit[] = {
	    '0', '1', '2', '3', '4', '5', '6', '7',
	    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	char[] array = {
	    hexDigit[(b >> 4) &0x0f], hexDigit[b & 0x0f]
	};

	return new String(array);
    }
    


    static public String charToHex (char c) {
	// Returns hex String representation of char c
	
	byte hi = (byte) (c >>> 8);
	byte lo = (byte) (c & 0xff);
	return byteToHex(hi) + byteToHex(lo);
    }


    static public String intToHex ( int ii )
    {
	String mystring;
	byte lo;
	byte hi;

	lo = (byte) (( ii >>> 24 ) &0x000000ff ); /* 1st */
	hi = (byte) (( ii >>> 16 ) &0x000000ff );
	mystring =((byteToHex(lo)+byteToHex(hi)));
	
	lo = (byte) (( ii >>> 8 ) &0x000000ff ); /* 2nd */
	hi = (byte) (( ii &0x000000ff ));
	mystring += ((byteToHex(lo)+byteToHex(hi)));
	
	return mystring;
    }
}
