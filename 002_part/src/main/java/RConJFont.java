/**
	This class defines a interface for the SingleByteFont and DoubleByteFont
*/
public class RConJFont
{
    /**
     * Returns the stored array itself, so changes to it are seen by every holder.
     */
    public long[] getDBCSFont() {
        return DoubleByteFont;
    }

    public long[] getSBCSFont() {
        return SingleByteFont;
    }

    public void SetFont(long []s, long []d) {
        SingleByteFont = s;
        DoubleByteFont = d;
    }

    /**
     * Single-byte fonts have no double-byte part, so getDBCSFont returns null after this.
     */
    public void SetFont(long []s) {
        SingleByteFont = s;
        DoubleByteFont = null;
    }
    private long[] DoubleByteFont;
    long[] SingleByteFont;
}
