/*
 * Wraps a button's content in a single inner BlockBox that calcBreaks lays out once at its maximum
 * width. The button then sits in a line as one unbreakable chunk of that width. Children added to
 * the button go into that block.
 */
package ice.pilots.html4;

import java.awt.Graphics;

class ButtonBox extends InlineBox {

   private BlockBox block;
   private int dy = 0;

   ButtonBox(DElement element, CSSAttribs css, CSSLayout cssLayout,
         byte dynamic) {
      // The outer box gets a fresh object holding only inherited values, while the caller's css
      // object itself is changed below and handed to the block.
      super(element, new CSSAttribs(cssLayout.sdata, css), cssLayout, dynamic);

      CSSAttribs blockCss = css;
      blockCss.display = 41;

      this.block = new BlockBox(element, blockCss, cssLayout, dynamic);
      block.setParentBox(this);
      this.first = this.last = block;
   }

   void dispose() {
      block.dispose();
      block = null;
      super.dispose();
   }

   BlockBox getBlock() {
      return block;
   }

   CSSBox addChild(CSSBox b) {
      this.block = (BlockBox)block.addChild(b);
      return this;
   }

   int calcBreaks() {
      block.calcMinMaxWidths();
      this.minWidth = block.minWidth;
      this.maxWidth = block.maxWidth;
      this.totalWidth = block.maxWidth;
      FloatManager fm = new FloatManager(0, totalWidth);
      block.layout(block.maxWidth, -1, fm);

      // With a left padding of 4 and a left border of 2, ox is -6.
      block.ox = -block.css.padding_left - block.css.border_left_width;
      block.oy = -block.css.padding_top - block.css.border_top_width;

      return 0;
   }

   int getBreaks(int[] breaks, int idx) {
      return 0;
   }

   int getChunkDescentAscent(int x, int w) {
      return block.height;
   }

   void paintChunk(Graphics g, int x, int w, int ascent, int descent) {
      if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
         return;
      block.paint(g);
   }
}
