/**
 *  This class generates the correct DBCS/SBCS Font for the current
 *  code page of the Java console.
 */
public class RConsoleJFont
{
    /**
     * Builds the console's glyph tables for the current OS code page and hands them to nt: the
     * single-byte table always, and the double-byte table only when nt reports double-byte mode,
     * otherwise null. Each font class stores glyph data as long arrays, which are unpacked here
     * into byte arrays 8 bytes per long.
     */
    public static void getFontImage(NTerm nt)
    {
        // rcf supplies the base DBCS font, rcfc the SBCS font
        RConJFont rcf = null, rcfc = null;

        // Extra font pieces whose double-byte arrays are appended, in order rcf1 to rcf7, after
        // rcf's; any left null is skipped.
        RConJFont rcf1 = null, rcf2 = null, rcf3 = null, 
                  rcf4 = null, rcf5 = null, rcf6 = null, rcf7 = null;

        // i and n are reused by every unpacking loop below, n being the byte offset of the current
        // long.
        int ocp = NTerm.GetOSCodePage(), i, n;
        long [] thefont = null;
        byte [] outfont = null;

        // The count of bytes in a long
        int ntb = 8;

        // Each single-byte code page uses one class for both tables; an unlisted code page gets
        // the 437 font.
        switch (ocp) {
        case 437:
            rcfc = rcf = new RConsoleJFont437();
            break;
        case 850:
            rcfc = rcf = new RConsoleJFont850();
            break;
        case 860:
            rcfc = rcf= new RConsoleJFont860();
            break;
        case 861:
            rcfc = rcf= new RConsoleJFont861();
            break;
        case 863:
            rcfc = rcf= new RConsoleJFont863();
            break;
        case 865:
            rcfc = rcf= new RConsoleJFont865();
            break;
        case 866:
            rcfc = rcf= new RConsoleJFont866();
            break;
        // For 932 the single-byte table comes from the C piece, which is also the last piece
        // appended to the double-byte table.
        case 932:
            rcf = new RConsoleJFont932();
            rcf1 = new RConsoleJFont932A();
            rcf2 = new RConsoleJFont932B();
            rcfc = rcf3 = new RConsoleJFont932C();
            break;
        // For 936 the base class supplies both the single-byte table and the first double-byte
        // part, followed by A, B and C.
        case 936:
            rcfc = rcf= new RConsoleJFont936();
            rcf1 = new RConsoleJFont936A();
            rcf2 = new RConsoleJFont936B();
            rcf3 = new RConsoleJFont936C();
            break;
        // For 950 the single-byte table comes from the A piece; the double-byte table is the base
        // followed by A through G, eight parts in all.
        case 950:
            rcf = new RConsoleJFont950();
            rcf2 = new RConsoleJFont950B();
            rcfc = rcf1 = new RConsoleJFont950A();
            rcf3 = new RConsoleJFont950C();
            rcf4 = new RConsoleJFont950D();
            rcf5 = new RConsoleJFont950E();
            rcf6 = new RConsoleJFont950F();
            rcf7 = new RConsoleJFont950G();
            break;
        default:
            rcfc = rcf = new RConsoleJFont437();
        }

        // rcfc is set in every branch, so this call always has an object to ask.
        thefont = rcfc.getSBCSFont();

        // The byte array holds every long split into 8 bytes, so a table of 256 longs gives 2048
        // bytes.
        outfont = new byte[thefont.length * ntb];

        for (i = 0; i < thefont.length; i++) {
            n = i * ntb;
				long f = thefont[i];
            for (int k = 0; k < ntb; k ++) {
                // Shifts of 56, 48 down to 0 put the most significant byte first; the cast keeps
                // only the low 8 bits, so 0x0102030405060708 becomes bytes 01 02 03 04 05 06 07
                // 08.
                outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
            }
        }

        // Getting the SBCS font from the RCJFont

        nt.setSingleByteFont(outfont);        

        // Getting the DBCS font
        if (nt.isDoubleByte()) {

            // The double-byte table starts from rcf's array, unpacked the same way as the
            // single-byte table.
            thefont = rcf.getDBCSFont();

            outfont = new byte[thefont.length * ntb];

            for (i = 0; i < thefont.length; i++) {
                n = i * ntb;
					 long f = thefont[i];
                for (int k = 0; k < ntb; k ++) {
                    outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
							
                }
            }
            // Each appended piece replaces outfont with a larger array: the bytes so far are
            // copied first, then the piece's longs are unpacked after them, so the pieces end up
            // in the order rcf1 to rcf7.
            if (rcf1 != null) {
                byte []outtmpb = outfont;
                int outnum = outtmpb.length / ntb;
                thefont = rcf1.getDBCSFont();
                // outnum counts longs already unpacked; with 100 longs so far (800 bytes) and a
                // 50-long piece the new array is 1200 bytes.
                outfont = new byte[(thefont.length + outnum) * ntb];
                for (i = 0; i < outtmpb.length; i++) {
                    outfont[i] = outtmpb[i];
                }
                for (i = 0; i < thefont.length; i++) {
                    // Adding outnum * ntb starts the piece right after the copied bytes, so in the
                    // example above its first long lands at byte 800.
                    n = i * ntb + outnum * ntb;
						  long f = thefont[i];
                    for (int k = 0; k < ntb; k ++) {
                        outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
                    }
                }
            }
            // Same append step as for rcf1, now adding the B piece after everything unpacked so
            // far.
            if (rcf2 != null) {
                byte []outtmpb = outfont;
                int outnum = outtmpb.length / ntb;
                thefont = rcf2.getDBCSFont();
                outfont = new byte[(thefont.length + outnum) * ntb];
                for (i = 0; i < outtmpb.length; i++) {
                    outfont[i] = outtmpb[i];
                }
                for (i = 0; i < thefont.length; i++) {
                    n = i * ntb + outnum * ntb;
						  long f = thefont[i];
                    for (int k = 0; k < ntb; k ++) {
                        outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
                    }
                }
            }
            // Same append step for rcf3; for 932 this is the C piece that also supplied the
            // single-byte table.
            if (rcf3 != null) {
                byte []outtmpb = outfont;
                int outnum = outtmpb.length / ntb;
                thefont = rcf3.getDBCSFont();
                outfont = new byte[(thefont.length + outnum) * ntb];
                for (i = 0; i < outtmpb.length; i++) {
                    outfont[i] = outtmpb[i];
                }
                for (i = 0; i < thefont.length; i++) {
                    n = i * ntb + outnum * ntb;
						  long f = thefont[i];
                    for (int k = 0; k < ntb; k ++) {
                        outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
                    }
                }
            }
            // rcf4 through rcf7 are set only for code page 950, so these last four steps run only
            // there.
            if (rcf4 != null) {
                byte []outtmpb = outfont;
                int outnum = outtmpb.length / ntb;
                thefont = rcf4.getDBCSFont();
                outfont = new byte[(thefont.length + outnum) * ntb];
                for (i = 0; i < outtmpb.length; i++) {
                    outfont[i] = outtmpb[i];
                }
                for (i = 0; i < thefont.length; i++) {
                    n = i * ntb + outnum * ntb;
						  long f = thefont[i];
                    for (int k = 0; k < ntb; k ++) {
                        outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
                    }
                }
            }
            if (rcf5 != null) {
                byte []outtmpb = outfont;
                int outnum = outtmpb.length / ntb;
                thefont = rcf5.getDBCSFont();
                outfont = new byte[(thefont.length + outnum) * ntb];
                for (i = 0; i < outtmpb.length; i++) {
                    outfont[i] = outtmpb[i];
                }
                for (i = 0; i < thefont.length; i++) {
                    n = i * ntb + outnum * ntb;
						  long f = thefont[i];
                    for (int k = 0; k < ntb; k ++) {
                        outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
                    }
                }
            }
            if (rcf6 != null) {
                byte []outtmpb = outfont;
                int outnum = outtmpb.length / ntb;
                thefont = rcf6.getDBCSFont();
                outfont = new byte[(thefont.length + outnum) * ntb];
                for (i = 0; i < outtmpb.length; i++) {
                    outfont[i] = outtmpb[i];
                }
                for (i = 0; i < thefont.length; i++) {
                    n = i * ntb + outnum * ntb;
						  long f = thefont[i];
                    for (int k = 0; k < ntb; k ++) {
                        outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
                    }
                }
            }
            if (rcf7 != null) {
                byte []outtmpb = outfont;
                int outnum = outtmpb.length / ntb;
                thefont = rcf7.getDBCSFont();
                outfont = new byte[(thefont.length + outnum) * ntb];
                for (i = 0; i < outtmpb.length; i++) {
                    outfont[i] = outtmpb[i];
                }
                for (i = 0; i < thefont.length; i++) {
                    n = i * ntb + outnum * ntb;
						  long f = thefont[i];
                    for (int k = 0; k < ntb; k ++) {
                        outfont[n + k] = (byte) (f >> (ntb * (ntb - 1 - k)));
                    }
                }
            }


            // outfont now holds the base double-byte table followed by every non-null piece.
            nt.setDoubleByteFont(outfont);
        } else {
            // When nt is not in double-byte mode, no double-byte table is built and nt gets null.
            nt.setDoubleByteFont(null);
        }
    }

}
