/*
 * Draws a list marker as a circle, square or filled disc scaled to the font, and never offers a
 * break point. calcBreaks must run first, because it sets the metrics and size that painting uses.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;

class BulletBox extends CSSBox {

   private int ascent, descent;
   private int size;
   private int type;

   BulletBox(DElement e, CSSAttribs css, int type, CSSLayout cssLayout) {
      super(e, css, cssLayout);
      this.type = type;
   }

   void dispose() {
      super.dispose();
      this.element = null;
   }

   DNode getDomNode() {
      return element;
   }

   int calcBreaks() {
      FontMetrics fm = css.getFontMetrics();
      this.ascent = fm.getAscent();
      this.descent = fm.getDescent();
      // Ascent 12 and descent 3 give size 5 and width 10.
      this.size = (ascent + descent) / 3;
      this.totalWidth = size * 2;
      return 0;
   }

   int getBreaks(int[] breaks, int idx) {
      return 0;
   }

   int getChunkDescentAscent(int x, int w) {
      return (descent << 16) + ascent;
   }

   void paintChunk(Graphics g, int x, int w, int descent, int ascent) {
      if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
         return;
      g.setColor(css.color);
      // The ascent here is the parameter, not the field. Any other type draws nothing.
      if (type == 'b')
         g.drawOval(x, ascent - ((3 * size) >> 1), size, size);
      else if (type == 'c')
         g.drawRect(x, ascent - ((3 * size) >> 1), size, size);
      else if (type == 'a')
         g.fillOval(x, ascent - ((3 * size) >> 1), size, size);
   }
}
