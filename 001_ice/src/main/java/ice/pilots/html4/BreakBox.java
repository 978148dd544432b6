/*
 * Models a forced line break: it always yields one break and width 1, and adds its font's descent
 * and ascent to the line only when it opens a line or follows another break. getBreaks sets the
 * flag that getChunkDescentAscent reads.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;

class BreakBox extends CSSBox {

   private int descentAscent = 0;
   private boolean tall = false;

   BreakBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
      super(e, css, cssLayout);
      this.numBreaks = 1;
      this.totalWidth = 1;

      FontMetrics fm = css.getFontMetrics();
      int descent = fm.getDescent();
      int ascent = fm.getHeight() - descent;

      // Descent sits in the high 16 bits and ascent in the low 16: a descent of 3 and a height of
      // 15 give (3 << 16) + 12.
      this.descentAscent = (descent << 16) + ascent;
   }

   void dispose() {
      super.dispose();
      this.element = null;
   }

   DNode getDomNode() {
      return element;
   }

   int calcBreaks() {
      return 1;
   }

   int getBreaks(int[] breaks, int idx) {
      tall = false;
      if (idx == 0) {
         if (parentBox instanceof BlockBox) {
            DNode n = parentBox.getDomNode();
            if (n != null && n.getNameId() == 14) {
               // ignore
            } else
               tall = true;
         } else if (parentBox instanceof InlineBox) {
            if (((InlineBox)parentBox).first == this)
               tall = true;
         } else
            tall = true;
      } else if (breaks[idx-1] < 0)
         tall = true;
      breaks[idx] = -1;
      return 1;
   }

   int getChunkDescentAscent(int x, int w) {
      return tall ? descentAscent : 0;
   }

}
