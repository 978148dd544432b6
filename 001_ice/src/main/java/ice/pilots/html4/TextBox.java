package ice.pilots.html4;

import ice.util.Defs;
import ice.util.alg.Bidi;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

class TextBox extends CSSBox {
    private DTextNode textNode;
    private int[] breakOffsetInPixels;

    private int spaceWidthInPixels = 0;
    private int textDescent = 0;
    private int textAscent = 0;
    private boolean reverseText = false;

    private static boolean checkGlyph = false;
    static {
            // Read once when the class loads. When false, paintChunk never checks glyph coverage.
            checkGlyph = Defs.sysPropertyBoolean("ice.pilots.html4.testallglyphs", false);
    }

//
//  constructors
//
    TextBox(DTextNode tn, CSSLayout newcl) {
        super(newcl);
        textNode = tn;
    }

//
//  get rid of stuff
//
    void dispose() {
        super.dispose();
        // After this, isEmpty and getDomNode no longer have a text node.
        breakOffsetInPixels = null;
        textNode = null;
    }

//
//  whether this textnode has no text
//
    boolean isEmpty() {
        return textNode.isEmpty();
    }

//
// -- get DNode for this box (should only be DTextNode)
//
    DNode getDomNode() {
        return textNode;
    }

//
// -- get number of breaks in chunk
//
    int calcBreaks() {
        // A zero space width doubles as the not-yet-measured mark, so initBreaks runs again on
        // every call while the font reports a zero-width space.
        if (spaceWidthInPixels == 0)
            initBreaks();
        return numBreaks;
    }

//
// -- get pixel offsets for breaks within chunk
//
    int getBreaks(int[] breaks, int idx) {
        // calcBreaks must run first, and breaks needs room for numBreaks entries from idx.
        System.arraycopy(breakOffsetInPixels, 0, breaks, idx, numBreaks);
        return numBreaks;
    }

//
// -- text descent in the upper 16 bits, text ascent in the lower ones
//
    int getChunkDescentAscent(int x, int w) {
        // x and w are ignored. The ascent must stay in 0..65535 to be read back from the low half;
        // for descent 3 and ascent 12 the result is 3*65536+12 = 196620.
        return (textDescent << 16) + textAscent;
    }


//
// -- when rendering, it happens we need to stop/start certain text, e.g.
//    whitespace at the beginning of a line, or the final '\n' in a chunk.
//    so if we define any break positions at all, we must do them all.
//
    private final void initBreaks() {
        // -- establish text reversal for arabic, etc.
        DElement tmpe = parentBox.element;
        // Reversal is decided only here from the direction of both the parent and the grandparent
        // box, and it is never cleared afterwards.
        if (tmpe != null && tmpe.tagId == 10) {
            int tmps, df = parentBox.css.directionFlag;
            tmps = parentBox.parentBox.css.directionFlag;
            if (df == 1 && df != tmps)
                reverseText = true;
            else if (df == 2 && tmps == 1)
                reverseText = true;
        }
        // -- use css attribs of parent.  assume guaranteed not null
        css = parentBox.css;
        // -- can care less about breaks if white-space:no-wrap or pre
        if ((css.misc & CSSAttribs.MISC_NOWRAP) != 0)
            numBreaks = 0;
        else
            numBreaks = textNode.numBreaks;
        // With wrapping disabled the array is empty, and paintChunk then draws from the first
        // character to the end.
        breakOffsetInPixels = new int[numBreaks];
        char[] text = textNode.text;
        int[] breakOffset = textNode.breakOffset;
        FontMetrics fm = css.getFontMetrics();
        textDescent = fm.getDescent();
        // Ascent is the font height minus descent, so any leading counts above the baseline.
        textAscent = fm.getHeight() - textDescent;
        // -- do we apply line height?
        if (css.line_height != 0) { // 0 means unspecified
            // With a factor of 150, descent 4 and ascent 12 become 6 and 18.
            if ((css.percentage_flag & CSSAttribs.PERCENTAGE_LINE_HEIGHT) != 0) {
                // line_height is percentage of 100, so use that as base
                textDescent = (textDescent*css.line_height) / 100;
                textAscent = (textAscent*css.line_height) / 100;
            }
            else {
                // line_height is specific size, so center text vertically
                int tmp = (css.line_height - fm.getHeight()) >> 1;
                textAscent += tmp;
                textDescent += tmp;
            }
        }

        spaceWidthInPixels = fm.charWidth(' ');
        int ww = 0;

        int[] charWidth = css.getFontCharWidths(); // use our own cache

        int i = 0;
        for (int bi = 0; bi < numBreaks; bi++) {
            int nextBreakPos = breakOffset[bi];
            // A negative entry marks its break kind by sign only; the character position is its
            // magnitude.
            if (nextBreakPos < 0) nextBreakPos = -nextBreakPos;

            for (; i<nextBreakPos; i++){
                if (text[i] >= charWidth.length) // outside the cache, ask the font metrics
                    ww += fm.charWidth(text[i]);
                else if (text[i] == '\n') {
                    // last char in chunk cannot make it if we tried
                    // to print it during rendering
                    ++ww;  // compensate in advance
                }
                else ww += charWidth[text[i]];
            }
            // The sign of each character break is carried onto its pixel offset so paintChunk can
            // match either kind; the magnitudes are always the character position and the running
            // width.
            if (breakOffset[bi] < 0) {
                breakOffsetInPixels[bi] = -ww;
            }
            else {
                breakOffsetInPixels[bi] = ww;
            }
        }
        // Characters after the last break, a trailing '\n' included, are measured at their cached
        // width, so totalWidth equals the last break offset only when nothing follows it.
        for (; i<text.length; i++) {
            if (text[i] >= charWidth.length) // outside the cache, ask the font metrics
                ww += fm.charWidth(text[i]);
            else
                ww += charWidth[text[i]];
        }

        totalWidth = ww;
    }

    /** Method"getCorrectFont"
    * 
    * This method will check that the selected font can display the 
    * characters supplied in the array i.e. text. If not, it will 
    * go through the list of available font families and select that 
    * font which will display all the characters in the array.
    * 
    * @param text char[] holds all the characters to be printed to screen
    * @param start int The start index in the text array
    * @param limit int The limit index in the text array
    * 
    */

    private Font getCorrectFont(char[] text, int start, int limit){
        String[] allfonts = css.getAvailableFontFamilies();

          for(int i=0;i<allfonts.length;i++){
                Font f = new Font(allfonts[i], css.font_style, css.font_size);
        
                  if( canDisplayChars( f, text, start, limit) )
                     return f;
          } 

        // Null when no available family passes for this style and size.
        return null;
    }

    private boolean canDisplayChars(Font f, char[] text, int start , int limit){

        // The method is found by reflection. Any Throwable, a missing method included, reports the
        // text as displayable, so the caller keeps its current font.
        try {
            Class c = f.getClass();
                Method m = c.getMethod("canDisplayUpTo", new Class[]{ text.getClass(), int.class, int.class});
                Object res = m.invoke(f, new Object[]{text, new Integer(start), new Integer(limit)});

                int i = ((Integer)res).intValue();
                
                // canDisplayUpTo answers -1 when every character of the range can be shown.
                return (i == -1);
          }

          catch(java.lang.Throwable t){
              return true;
              
          }

    }
    
//
// -- draw appropriate chars
//
    void paintChunk(Graphics g, int x, int w, int descent, int ascent) {
                // had better be defined
                css = parentBox.css;
                if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
                        return;
        int pos = 0;
                int pos2 = textNode.text.length;
                int i=0, temp=0;

                if (x != 0) {
                    for (i=0; i<numBreaks; i++) {
                        temp = breakOffsetInPixels[i];
                        // Chunk edges are matched exactly against break pixel offsets of either
                        // sign; if x matches none, drawing starts at character 0.
                        if (((temp < 0) && (temp == -x)) || ((temp >= 0) && (temp == x))) {
                            pos = textNode.breakOffset[i];
                            if (pos < 0)
                                pos = -pos;
                            break;
                        }
                    }
                }
                // With no start match the end search scans all breaks; with a match it continues
                // from that break onward.
                if (i==numBreaks) i = 0;
                // When the chunk ends at totalWidth and the last break is a negative one at
                // exactly that width, the final character is left out.
                if ((x+w) != totalWidth) {
                    for (; i<numBreaks; i++) {
                        temp = breakOffsetInPixels[i];
                        if (((temp < 0) && (temp == -(x+w))) || ((temp >= 0) && (temp == (x+w)))) {
                            pos2 = textNode.breakOffset[i];
                            if (pos2 < 0)
                                pos2 = -pos2;
                            // A space or newline just before the end break is not drawn.
                            char c = textNode.text[pos2-1];
                            if ((c == ' ') || (c == '\n'))
                                --pos2;
                            break;
                        }
                    }
                }
                else if ((numBreaks > 0) && (breakOffsetInPixels[numBreaks-1] == -totalWidth))
                    --pos2;

        // An empty range draws nothing, and the decorations, outline and selection are skipped as
        // well.
        if (pos >= pos2)
                        return;
        
        Font f = css.getFont();
        // set font to correct font
        if( g.getFont() != f )
            g.setFont( f );

        // The last character is left out of both the check and the search. The graphics font is
        // replaced only when another family passes; otherwise f stays.
        if( checkGlyph )
            if( !canDisplayChars(f, textNode.text, 0, textNode.text.length - 1 ) ){
                  Font goodFont = getCorrectFont(textNode.text, 0, textNode.text.length - 1);
                  if( goodFont != null ){
                      g.setFont( goodFont );
                  }
            }

        boolean selectMode = false;
        // A node wholly inside the selection gets its whole chunk filled and drawn white. A node
        // holding a selection end is drawn normally first and highlighted in part below.
        if (cssLayout.somethingSelected && cssLayout.selection.isInside(textNode)) {
            if (cssLayout.selection.startContainer == textNode || cssLayout.selection.endContainer == textNode) {
               selectMode = true;
               g.setColor(css.color);
            }
            else {
               g.setColor(Color.blue);
               g.fillRect(x, 0, w, (ascent + descent));
               g.setColor(Color.white);
            }
        }
        else
           g.setColor(css.color);

        // -- need to align text within their appointed space, if unequal
        if (css.vertical_align_type == 16)
            ascent = textAscent;
        else if (css.vertical_align_type == 17)
            ascent = (ascent + descent) - textDescent;
        
        // Reversal takes precedence over the Bidi path, which runs only for a non-zero charset id.
        if (reverseText) {
            // -- we are rendering under a text element, and our
            //    inheritor is rtl, while we are ltr.  so reverse text
            int sz = pos2-pos;
            char[] buf = new char[sz];
            int j = 0;
            for (int ii = (pos2-1); ii>=pos; ii--)
                buf[j++] = textNode.text[ii];
            g.drawChars(buf, 0, sz, x, ascent);
        }
        else if (textNode.doc.charsetId != 0) { // don't waste time unless there are diffs
            Bidi bidi = Bidi.createBidi(this.textNode.doc.charsetId, this.textNode.text, pos, pos2);
            char[] arr = bidi.getChars();
            if (arr != null) {
                FontMetrics fm = g.getFontMetrics();
                int xx = x;
                for (int j=0; j<arr.length; j++) {
                    // Each character advances by the width from the graphics font metrics, not the
                    // layout cache.
                    g.drawChars(arr, j, 1, xx, ascent); // draw one char at a time
                    xx += fm.charWidth(arr[j]);
                }
            }
        }
        else
            g.drawChars(textNode.text, pos, pos2-pos, x, ascent);
        // All three lines are placed from the chunk height. With ascent+descent 20, textAscent 12
        // and textDescent 4 they fall at y 18, 5 and 12; the middle one rounds toward 18 because
        // the halved negative difference truncates.
        if ((css.text_decoration & CSSAttribs.DECORATION_UNDERLINE) != 0) {
            final int y1 = ascent + descent - 2;
            g.drawLine(x, y1, x + w, y1);
        }
        if ((css.text_decoration & CSSAttribs.DECORATION_OVERLINE) != 0) {
            final int y1 = ascent + descent - textAscent - textDescent + 1;
            g.drawLine(x, y1, x + w, y1);
        }
        if ((css.text_decoration & CSSAttribs.DECORATION_LINE_THROUGH) != 0) {     
           final int y1 = ascent + descent - 2;
           final int y2 = ascent + descent - textAscent - textDescent + 1;
           g.drawLine(x, y1 + (y2-y1)/2, x + w, y1 + (y2-y1)/2);
        }


        if ((css.misc & CSSAttribs.MISC_OUTLINE) != 0) {
            cssLayout.outlinePainter.addRectangle(this, x, 0, w, ascent + descent);
        }

        if (selectMode) {
           // if Selectmode Highlight inputted text
           int tpos = pos;               // where to start highlighting
           int tpos2 = pos2;             // where to end highlighting
           int tx = x;                   // x value of start of broken
           int tx2 = x + w;              // x value of end of broken
           int tx_break = tx2;           // x value of the end of highlight
           int tx_Start_break = tx;      // x value of start of highlight
           int tt=0;
           FontMetrics fm = css.getFontMetrics();        //for wdith of char
           // Get whether start or end
           if (cssLayout.selection.startContainer == textNode) {
              tpos = cssLayout.selection.startOffset;
              // A start offset at or past the chunk end leaves nothing of this chunk to highlight;
              // the plain text is already drawn.
              if (tpos >= pos2) {
                 // If at the end To prevent extra highlighting
                 return;
              }
              else if (tpos > pos) {
                 // In middle so get first char and its pixel x value
                 for (i=0; i<numBreaks; i++) {
                    tt = textNode.breakOffset[i];
                    if (tt < 0) tt = -tt;
                    // Takes the pixel offset of the first break at or after the offset and
                    // subtracts one character width for each character between them.
                    if (tt >= tpos) {// in middle of or begin line
                       tx = breakOffsetInPixels[i];  //x value
                       if (tx < 0) // get offset of that point
                           tx = -tx;
                       int q;                   //actual pos of last char of line
                       q = textNode.breakOffset[i];
                       if(q < 0) q = -q;
                       tx_Start_break =tx;
                       for (int p = (q - tpos); p > 0; p--) {
                          tx_Start_break = tx_Start_break - fm.charWidth(textNode.text[tt - p]); //back up to actual pos
                       }
                       break;
                    }
                 }
                 // No break lies at or after the offset, so the start x is measured forward from
                 // the last break, or from 0 when there are none.
                 if (i==numBreaks) {  //at end of text so calc x value
                    tx_Start_break = tx;
                    int startChar = 0;
                    if (i > 0) {
                       startChar = textNode.breakOffset[(i - 1)];
                       if (startChar < 0)
                          startChar = -startChar;
                       tx_Start_break = breakOffsetInPixels[(i - 1)];
                       if (tx_Start_break < 0)
                          tx_Start_break = -tx_Start_break;
                    }
                    for(int k = startChar; k < tpos; k++) {
                       tx_Start_break += fm.charWidth(textNode.text[k]);
                    }
                }
              }
              else {
                 //at start of word or part way into word
                 tpos = pos;
              }
           }
           if (cssLayout.selection.endContainer == textNode) {
              tpos2 = cssLayout.selection.endOffset;
              if (tpos2 <= pos) {
                 // If at the end To prevent extra highlighting
                 return;
              }
              else if (tpos2 < pos2) {
                 // In middle so get first char and its pixel x value
                 for (i=0; i<numBreaks; i++) {
                    tt = textNode.breakOffset[i];
                    if (tt < 0) tt = -tt;
                    if (tt >= tpos2) {// in middle of or begin line
                       tx2 = breakOffsetInPixels[i];  //x value
                       if (tx2 < 0) // get offset of that point
                          tx2 = -tx2;
                       tx_break = tx2;
                       for (int p = (tt - tpos2); p > 0; p--) {
                          tx_break = tx_break - fm.charWidth(textNode.text[tt-p]); //back up to actual pos
                       }
                       break;
                    }
                 }
                 // Past the last break, the end x is tx2, which still holds x + w, minus the
                 // widths of every character after the offset.
                 if (i==numBreaks) {  //at end of text so calc x value
                    int extraChars  = (textNode.text.length - tpos2);
                    tx_break = tx2;
                    for(int k = 0; k < extraChars; k++) {  
                       tx_break -= fm.charWidth(textNode.text[textNode.text.length - k -1]);
                    }
                 }
             }
             else {
                 //at end of word or part way into word
                 tpos2 = pos2;
             }
          }
          // An empty or inverted range paints no highlight.
          if (tpos < tpos2) {
              g.setColor(Color.blue);
              g.fillRect(tx_Start_break, 0, (tx_break - tx_Start_break), (ascent + descent));
              g.setColor(Color.white);
              g.drawChars(textNode.text, tpos, tpos2-tpos, tx_Start_break, ascent);
              tpos = tpos - 15;
          }
        }// if selectMode
    }

    public int getRenderedLineNumber(int yPosInBox) {
        int lineNumber = 0;
        
        // Every line is taken as textAscent + textDescent tall. A non-positive metric gives line
        // 0.
        if( textDescent <= 0 || textAscent <=0 )
            return lineNumber;
        
        int sumPixels=0;
        for(int i=0; i < breakOffsetInPixels.length; i++){
            sumPixels+=textDescent+textAscent;            
            if( yPosInBox < sumPixels){
                break;
            }
            // The result ranges from 0 to numBreaks. With ascent 12, descent 4 and y 35, the sums
            // 16, 32 and 48 give line 2.
            lineNumber++;                
        }            
        return lineNumber;        
    }        

//
// -  get the index of character in textnode that is under the xpixel location of pixelX
//    int pixelX - x coor in pixels that is being looked for in textnode
//    boolean atStart - true if looking for begining of word, false if end of word
// - returns int index of character in textnode that is under the xpixel location of pixelX
//
    int getCharacterIndex(int pixelX, boolean atStart) {
        // Requires initBreaks to have run, since css and the pixel offsets come from it.
        FontMetrics fm = css.getFontMetrics();        //for width of char
        
        if(atStart){
            // --find word at at or just after pixelX if pixelX is before begining of word
            for(int i=0; i<numBreaks; i++) {
                int t = breakOffsetInPixels[i];
                if (t < 0) t = -t;
                // Break pixel offsets are compared by magnitude, and the first break beyond pixelX
                // bounds the run searched.
                if (pixelX < t){
                    // -- cursor is before end of word.
                    //    so find first word or part of word at or before current cursor location (pixelX)
                    
                    // -- get pixel location and char offset of start of word
                    if (i==0) t =0;
                    else t = textNode.breakOffset[i-1];
                    int p = textNode.breakOffset[i];  // actual pos of last char of line
                    int startPix = breakOffsetInPixels[i];    // initial value is x value of end of line, change to x value of start of line
                    if (startPix < 0) startPix = -startPix;
                    if (t < 0) t = -t;
                    if (p < 0) p = -p;                    
                    String selectedWord = new String(textNode.text).substring(t, p);
                    
                    // Scans backwards from the run end and returns the first character whose left
                    // edge lies before pixelX.
                    for(int j= selectedWord.length()-1; j>=0; j--) {
                        startPix-=fm.charWidth( selectedWord.charAt(j) ); // get pixel offset at this point in word
                        if (startPix < pixelX){
                            return t + j;  // cursor is in middle of word and at or before current cursor location (pixelX)
                        }
                    }
                    return t;  // cursor is before 1st char in word
                }
            }
        
            //  cursor is after all complete words, so start at begining of any characters after last complete word
            int startPix = 0; 
            String theWord = new String(textNode.text);
            int k = 0;
            if( numBreaks > 0 ){
                startPix = breakOffsetInPixels[breakOffsetInPixels.length-1]; // initial value is x value of end of line, change to x value of start of line
                 if (startPix < 0) startPix = -startPix;
                 k = textNode.breakOffset[ textNode.breakOffset.length-1 ];  // actual pos of last char of last complete word line
                 if (k < 0) k = -k;
            }
            for (int j= k; j<theWord.length(); j++) {
                startPix+=fm.charWidth( theWord.charAt(j) ); // get pixel offset at this point in word
                if (startPix > pixelX){
                    return j;  // cursor is in middle of word and at or before current cursor location (pixelX)
                }
            }
             // When pixelX lies beyond the last character, the start search yields 0.
             return  0;
        }
        else{

            // --we are looking for an end of word.  get its location and char offset for end of word or part of word at or after CURSOR location.

            for(int i=0; i<numBreaks; i++) {
                int t = breakOffsetInPixels[i];
                if (t < 0) t = -t;
                if (pixelX < t){
                    // -- cursor is before end of word.
                    //    so find first word or part of word at or after current cursor location (pixelX)
                    
                    // -- get pixel location and char offset of end of word
                    t = textNode.breakOffset[i];
                    int p = 0; // actual pos of last char of previous line
                    int startPix = 0; 
                    if( i > 0){  // if this is not the first line
                        p = textNode.breakOffset[i-1];
                        startPix = breakOffsetInPixels[i-1]; // initial value is x value of end of line, change to x value of start of line
                    }
                     if (startPix < 0) startPix = -startPix;
                     if (t < 0) t = -t;
                     if (p < 0) p = -p;
                    
                    // The character just before the break is left out of the scanned run. A hit
                    // returns the index after the character under pixelX.
                    String selectedWord = new String( textNode.text ).substring( p, t-1 );
                    
                    for (int j= 0; j<selectedWord.length(); j++) {
                        startPix+=fm.charWidth( selectedWord.charAt(j) ); // get pixel offset at this point in word
                        if (pixelX < startPix){
                            return p + j + 1;  // cursor is in middle of word and at or after current cursor location (pixelX)
                        }
                    }
                    return t;  // cursor is after all characters in word
                }
            }

            //  cursor is after all complete words, so end of all characters after last complete word
            int z = 0; 
            int b = 0;
            String endWord = "";
            if( breakOffsetInPixels.length > 0 ){
                z = breakOffsetInPixels[breakOffsetInPixels.length-1]; // initial value is x value of end of line, change to x value of start of line
                 if (z < 0) z = -z;
                 b = textNode.breakOffset[ textNode.breakOffset.length-1 ];  // actual pos of char after last complete word
                 if( b < 0 ) b = -b;
                 int k = textNode.breakOffset[ textNode.breakOffset.length-1 ];   // pos of char after last complete word
                 if( k < 0 ) k = -k;
                 // The last character of the text is left out of the scan. Past all characters the
                 // node length is returned.
                 // Nothing follows a last break at the end of the text.
                 if (k < textNode.text.length)
                     endWord = new String( textNode.text ).substring( k, textNode.text.length-1 );
            }
            else 
                endWord = new String(textNode.text);
            
            for (int j= 0; j<endWord.length(); j++) {
                z+=fm.charWidth( endWord.charAt(j) ); // get pixel offset at this point in word
                if (pixelX < z)
                    return b + j +1;  // cursor is in middle of word and at or after current cursor location (pixelX)
            }                        

            return textNode.getLength();  // cursor is after all characters in textnode
        }
    }

    void findBoundingBox(Rectangle r) {
        // Go up the parent list until box without offset is hit.
        //or reach an inline with width at which point recursively call findBoundingBox
        // on that inline making it the start of the current link in terms of finding
        // bounding boxes
        BlockBox bb = null;
        int x = ox;
        
        CSSBox b = parentBox;
        
        // The topmost box is never examined, so the walk stops only at a box of type 1 that has a
        // parent.
        while(b.parentBox!=null){
            if(b.getType()==0){
               // Type 0 boxes add their own left margin, border, padding and offset; all other
               // boxes add only text_indent.
               x+= b.css.margin_left+b.css.border_left_width+b.css.padding_left;
               x+=b.ox;
            } else{
                x+= b.css.text_indent;
            }//End else
            
            if(b.getType()!=1)
                b = b.parentBox;
            else
               break;
        }//end while not html tag

        // reached the top without finding a box of type 1
        if(b.parentBox == null)
            return;

        bb=(BlockBox) b;
        bb.recordBoundingBoxForInline(r, x, totalWidth);
        
        // When the block records a zero width, r is reset and replaced by the block's own bounding
        // box.
        if(r.width == 0){
           r.height = 0;
           r.width = 0;
           r.y = 0;
           r.x = 0;
           bb.findBoundingBox(r);
           return;
        }
        
        // For these two position values r stays relative to the block. Otherwise the absolute
        // position of the block's parent is added.
        if( b.css.position == 126 || b.css.position == 6 ) 
            return;        
                
        Point p = new Point();
        b=b.parentBox;
        if(b != null){
            b.findAbsolutePosition(p);
        }
        r.x += p.x;
        r.y += p.y;                
    }

}
