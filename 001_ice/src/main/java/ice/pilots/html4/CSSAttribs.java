/*
 * Holds one box's computed style as plain fields with defaults. It is built either as a root from
 * the font cache and a zoom level, or by copying only the inherited properties from a parent.
 * Several fields pack independent bit flags, and page breaks pack three 3-bit slots into one int.
 * Font lookups go through sdata.fontCache. equals compares most fields, colors and the background
 * image by reference, and hashCode mixes only fields that equals also compares.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

/*
 *  Cascading Style Sheets are stored here.
 */
class CSSAttribs {

   /**
    * Shared store whose fontCache serves every font query below; it is not part of equals.
    */
   StormData sdata;

   //  A magic value for "auto".
   static final int AUTO = -123456;

   //  percentage_flags
   static final int PERCENTAGE_BACKGROUND_POSITION_X = 1;
   /**
    * Each flag is a distinct power of two, so any set of them fits in percentage_flag and is
    * tested with &.
    */
   static final int PERCENTAGE_BACKGROUND_POSITION_Y = 2;
   static final int PERCENTAGE_BOTTOM = 4;
   static final int PERCENTAGE_HEIGHT = 8;
   static final int PERCENTAGE_LEFT = 16;
   static final int PERCENTAGE_MARGIN_TOP = 32;
   static final int PERCENTAGE_MARGIN_BOTTOM = 64;
   static final int PERCENTAGE_MARGIN_LEFT = 128;
   static final int PERCENTAGE_MARGIN_RIGHT = 256;
   static final int PERCENTAGE_MAX_HEIGHT = 512;
   static final int PERCENTAGE_MAX_WIDTH = 1024;
   static final int PERCENTAGE_MIN_HEIGHT = 2048;
   static final int PERCENTAGE_MIN_WIDTH = 4096;
   static final int PERCENTAGE_PADDING_TOP = 8192;
   static final int PERCENTAGE_PADDING_BOTTOM = 16384;
   static final int PERCENTAGE_PADDING_LEFT = 32768;
   static final int PERCENTAGE_PADDING_RIGHT = 65536;
   static final int PERCENTAGE_RIGHT = 131072;
   static final int PERCENTAGE_TEXT_INDENT = 262144;
   static final int PERCENTAGE_TOP = 524288;
   static final int PERCENTAGE_WIDTH = 1048576;
   static final int PERCENTAGE_LINE_HEIGHT = 2097152;

   /**
    * Root style: the font size comes from the cache for level 3 at the given zoom, and the family
    * is the cache's default; every other field keeps its default.
    */
   CSSAttribs(StormData sdata, int zoom) {
      this.sdata = sdata;
      this.font_size = sdata.fontCache.getFontSizeAbs(3, zoom);
      this.font_family = sdata.fontCache.defaultFontFamily;
   }
   /**
    * Copies only inherited properties; margins, borders, padding, background, size and display
    * stay at their defaults. A null parent leaves everything but sdata at defaults.
    */
   CSSAttribs(StormData sdata, CSSAttribs pp) {
      this.sdata = sdata;
      if (pp == null)
         return;
      // misc starts as MISC_INHERIT and, over these lines, gains only the parent's visibility,
      // outline and nowrap bits: a parent misc of 0xA5 yields 0x25, dropping MISC_OVERFLOW_HIDDEN.
      this.misc |= pp.misc & MISC_VISIBILITY;
      this.directionFlag = pp.directionFlag;
      this.z_index = pp.z_index;
      this.color = pp.color;
      this.cursor = pp.cursor;
      this.font_family = pp.font_family;
      this.font_style = pp.font_style;
      this.font_size = pp.font_size;
      // The child's text_decoration starts at DECORATION_NONE, so this yields the parent's bits.
      this.text_decoration |= pp.text_decoration;
      this.text_align = pp.text_align;
      this.text_indent = pp.text_indent;
      this.line_height = pp.line_height;
      // Only the line-height percentage bit follows the copied line_height; the other percentage
      // bits belong to properties not copied here.
      this.percentage_flag |= pp.percentage_flag & PERCENTAGE_LINE_HEIGHT;
      this.listStyleType = pp.listStyleType;
      this.misc |= pp.misc & MISC_OUTLINE;
      this.misc |= pp.misc & MISC_NOWRAP;
   }

   /**
    * Black by value but a separate instance; equals below compares colors by reference, so it
    * never matches Color.black there.
    */
   static final Color COLOR_TRANSPARENT = new Color(0, 0, 0);

   int percentage_flag = 0;

   int display = 0;

   byte directionFlag = DIR_LTR_DEF;
   static final byte DIR_LTR_DEF = 0; //  default
   static final byte DIR_RTL_SET = 1;
   static final byte DIR_LTR_SET = 2;

   //  Positions.
   int position = 124;

   //  Position coordinates.
   int top = AUTO;
   int bottom = AUTO;
   int left = AUTO;
   int right = AUTO;

   //  css_floats
   byte do_floats = FLOATS_NONE;
   /**
    * Float and clear flags are separate bits, so do_floats can combine them, e.g. FLOATS_LEFT |
    * FLOATS_CLEAR_RIGHT = 0x9.
    */
   static final byte FLOATS_NONE = 0x0;

   static final byte FLOATS_LEFT = 0x1;

   static final byte FLOATS_RIGHT = 0x2;

   static final byte FLOATS_CLEAR_LEFT = 0x4;

   static final byte FLOATS_CLEAR_RIGHT = 0x8;

   CSSRect clip = null;

   //  Border stuff.
   int border_top_width = 0;
   int border_bottom_width = 0;
   int border_left_width = 0;
   int border_right_width = 0;

   Color border_top_color = null;
   Color border_bottom_color = null;
   Color border_left_color = null;
   Color border_right_color = null;

   int border_top_style = 8;
   int border_bottom_style = 8;
   int border_left_style = 8;
   int border_right_style = 8;

   int margin_top = 0;
   int margin_bottom = 0;

   int margin_left = 0;
   int margin_right = 0;

   int padding_top = 0;
   int padding_bottom = 0;
   int padding_left = 0;
   int padding_right = 0;

   Color background_color = null;
   Object background_image = null;

   //  background_params
   byte background_params = 0;
   /**
    * Bits for background_params; finalize checks BACKGROUND_PRETILED, and stealBackgroundFrom
    * moves the whole byte together with the color and image.
    */
   static final byte BACKGROUND_NOREPEAT_X = 0x1; // no repeat X
   static final byte BACKGROUND_NOREPEAT_Y = 0x2; // no repeat Y

   static final byte BACKGROUND_FIXED = 0x4; // not to scroll

   static final byte BACKGROUND_PRETILED = 0x8; // already done

   static final byte BACKGROUND_ALIGN_RIGHT = 0x10; // align to right

   int text_align = 15;

   int vertical_align_type = 140;

   int line_height = 0;

   int width = AUTO;
   int height = AUTO;
   int border_spacing_x = 3;
   /**
    * Field initializers run in order, so this copies the already-set 3.
    */
   int border_spacing_y = border_spacing_x;

   int cursor = -1;

   Color color = Color.black;
   short text_indent = 0;
   int z_index = 0;

   byte text_decoration = DECORATION_NONE;
   static final byte DECORATION_NONE = 0x0;

   static final byte DECORATION_UNDERLINE = 0x1;

   static final byte DECORATION_LINE_THROUGH = 0x2; // s and strike in HTML

   static final byte DECORATION_OVERLINE = 0x4;

   int outline_width = 0;

   Color outline_color = null;

   short outline_style = 8;

   byte listStyleType = 97;

   /**
    * Defaults to MISC_INHERIT alone; the constructor that copies from a parent adds to this value
    * rather than replacing it.
    */
   short misc = MISC_INHERIT;
   static final short MISC_VISIBILITY = 0x1;

   static final short MISC_OUTLINE = 0x2;

   static final short MISC_NOWRAP = 0x4;

   static final short MISC_TD_NOWRAP = 0x8;

   static final short MISC_OVERFLOW_SCROLL = 0x10;

   static final short MISC_INHERIT = 0x20;

   static final short MISC_BLOCK_CENTER = 0x40;

   static final short MISC_OVERFLOW_HIDDEN = 0x80;

   // internal description of page breaks
   static final int PAGE_BREAK_AUTO = 0x0;
   /**
    * The five break types fit in 3 bits; BEFORE, AFTER and INSIDE pick which 3-bit slot of
    * page_break holds one.
    */
   static final int PAGE_BREAK_ALWAYS = 0x1;
   static final int PAGE_BREAK_AVOID = 0x2;
   static final int PAGE_BREAK_LEFT = 0x3;
   static final int PAGE_BREAK_RIGHT = 0x4;

   static final int PAGE_BREAK_BEFORE = 0x0;
   static final int PAGE_BREAK_AFTER = 0x1;
   static final int PAGE_BREAK_INSIDE = 0x2;

   int page_break = PAGE_BREAK_AUTO;

   /**
    * Clears the 3-bit slot for where and stores type there: where AFTER (1) and type AVOID (2)
    * clear bits 3 to 5 and OR in 16. A type above 7 would spill into the next slot.
    */
   void setPageBreak(int where, int type) {
      where *= 3;
      page_break &= ~(7 << where);
      page_break |= type << where;
   }

   /**
    * Reads back the slot: with page_break 16 and where AFTER, (16 >> 3) & 7 = 2.
    */
   int getPageBreak(int where) {
      where *= 3;
      return (page_break >> where) & 7;
   }

   //  Font stuff
   int font_family = 0;
   int font_size = 12;
   int font_style = 0;

   /**
    * Goes through the cached metrics, so the font matches the one getFontMetrics measures with.
    */
   Font getFont() {
      return getFontMetrics().getFont();
   }
   String[] getAvailableFontFamilies() {
      return sdata.fontCache.getAvailableFontFamilies();
   }
   FontMetrics getFontMetrics() {
      return sdata.fontCache.getFontMetrics(this);
   }
   /**
    * Returns the metrics' width table, which covers the first 256 chars. If 'a' measures 0, the
    * table is treated as unfilled, and each entry is measured one character at a time with
    * stringWidth.
    */
   int[] getFontCharWidths() {
      FontMetrics fm = sdata.fontCache.getFontMetrics(this);
      int[] charWidth = fm.getWidths();
      // if the width of 'a' is 0 -> widths not initialized
      if (charWidth['a'] == 0) {
         for (int i = 0; i < 256; i++) {
            charWidth[i] = fm.stringWidth("" + ((char)i));
         }
         return charWidth;
      } else
         return charWidth;
   }
   /**
    * Flushes the background only when it is an Image marked BACKGROUND_PRETILED; other images are
    * left alone.
    */
   public void finalize( ) {
      if (background_image != null &&
            background_image instanceof Image &&
            (background_params & BACKGROUND_PRETILED) != 0) {
         ((Image)background_image).flush();
      }
   }

   /**
    * Moves rather than copies: p ends with no background color, no image and zero params.
    */
   void stealBackgroundFrom(CSSAttribs p) {
      this.background_color = p.background_color;
      p.background_color = null;
      this.background_image = p.background_image;
      p.background_image = null;
      this.background_params = p.background_params;
      p.background_params = 0;
   }

   /**
    * display, font_size and font_style are all compared in equals, so equal objects hash alike.
    */
   public int hashCode() {
      return display ^ font_size ^ font_style;
   }

   /**
    * Colors and the background image are compared by reference, so equal-valued but distinct Color
    * objects differ. sdata, directionFlag and listStyleType are not compared.
    */
   public boolean equals(Object o) {
      if (!(o instanceof CSSAttribs)) {
         return false;
      };
      CSSAttribs p = (CSSAttribs)o;

      if (this.percentage_flag != p.percentage_flag)
         return false;
      if (this.display != p.display)
         return false;
      if (this.position != p.position)
         return false;
      if (this.top != p.top)
         return false;
      if (this.bottom != p.bottom)
         return false;
      if (this.left != p.left)
         return false;
      if (this.right != p.right)
         return false;
      if (this.do_floats != p.do_floats)
         return false;
      // Two null clips match, and a null against a set clip does not; otherwise CSSRect.equals
      // decides.
      if (this.clip != null || p.clip != null) {
         if (this.clip == null || p.clip == null) {
            return false;
         } else {
            if (!this.clip.equals(p.clip))
               return false;
         }
      }
      if (this.border_top_width != p.border_top_width)
         return false;
      if (this.border_bottom_width != p.border_bottom_width)
         return false;
      if (this.border_left_width != p.border_left_width)
         return false;
      if (this.border_right_width != p.border_right_width)
         return false;
      if (this.border_top_color != p.border_top_color)
         return false;
      if (this.border_bottom_color != p.border_bottom_color)
         return false;
      if (this.border_left_color != p.border_left_color)
         return false;
      if (this.border_right_color != p.border_right_color)
         return false;
      if (this.border_top_style != p.border_top_style)
         return false;
      if (this.border_bottom_style != p.border_bottom_style)
         return false;
      if (this.border_left_style != p.border_left_style)
         return false;
      if (this.border_right_style != p.border_right_style)
         return false;
      if (this.margin_top != p.margin_top)
         return false;
      if (this.margin_bottom != p.margin_bottom)
         return false;
      if (this.margin_left != p.margin_left)
         return false;
      if (this.margin_right != p.margin_right)
         return false;
      if (this.padding_top != p.padding_top)
         return false;
      if (this.padding_bottom != p.padding_bottom)
         return false;
      if (this.padding_left != p.padding_left)
         return false;
      if (this.padding_right != p.padding_right)
         return false;
      if (this.background_color != p.background_color)
         return false;
      if (this.background_image != p.background_image)
         return false;
      if (this.background_params != p.background_params)
         return false;
      if (this.text_align != p.text_align)
         return false;
      if (this.vertical_align_type != p.vertical_align_type)
         return false;
      if (this.line_height != p.line_height)
         return false;
      if (this.width != p.width)
         return false;
      if (this.height != p.height)
         return false;
      if (this.border_spacing_x != p.border_spacing_x)
         return false;
      if (this.border_spacing_y != p.border_spacing_y)
         return false;
      if (this.cursor != p.cursor)
         return false;
      if (this.color != p.color)
         return false;
      if (this.text_indent != p.text_indent)
         return false;
      if (this.z_index != p.z_index)
         return false;
      if (this.text_decoration != p.text_decoration)
         return false;
      if (this.outline_width != p.outline_width)
         return false;
      if (this.outline_color != p.outline_color)
         return false;
      if (this.outline_style != p.outline_style)
         return false;
      if (this.misc != p.misc)
         return false;
      if (this.page_break != p.page_break)
         return false;
      if (this.font_family != p.font_family)
         return false;
      if (this.font_size != p.font_size)
         return false;
      if (this.font_style != p.font_style)
         return false;
      return true;
   }
}
