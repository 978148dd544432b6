package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class BlockBox extends InlineBox {

  // these vars are used in the layout
  protected boolean isPureBlock = false;
  private BlockBox lastAnon = null;
  protected int lines[] = new int[24];
  protected int sizeLines = 0;

  BlockBox markerBefore;
  /** the floaters placed beside this block's lines, at positions from its origin */
  final Vector floaters = new Vector();

  BlockBox(DElement e, CSSAttribs css, CSSLayout cl, byte generated) {
    super(e, css, cl, generated);
  }

  void dispose() {
    markerBefore = null;
    super.dispose();
  }

  void propagateVisibility(short vis, boolean save_this) {
    super.propagateVisibility(vis, save_this);
    if (markerBefore != null) {
      markerBefore.propagateVisibility(vis, save_this);
    }
  }

  int getType() {
    return 1;
  }

  /**
   * This method is important! it constructs the pureBlock/inline math by adding
   * anonymous boxes, while children are being added. in other words, whenever
   * we're added a block, all adjacent inlines will get wrapped inside an
   * anonymous block. Also, any leading text node which is only a single space
   * is not added.
   */
  CSSBox addChild(CSSBox box) {
    // The first block child makes this a pure block. The inline children gathered so far move into
    // one anonymous block (display 41) and are reparented to it. isPureBlock never returns to
    // false.
    if (box.getType() == 1) {
      if (!isPureBlock) {
        if (first != null) {
          CSSAttribs css = new CSSAttribs(cssLayout.sdata, this.css);
          css.display = 41;
          BlockBox anon = new BlockBox(element, css, cssLayout, (byte)0);
          anon.first = first;
          anon.last = last;
          for (CSSBox b = first; b != null; b = b.next) {
            b.setParentBox(anon);
          }
          last = null;
          first = null;
          super.addChild(anon);
        }
        isPureBlock = true;
      }
    }
    else if (box.getType() != 2) {
      if ((isPureBlock && lastAnon == null) || (first == null)) {
        // here we have an inline. if it's a space, then don't add it.
        // note - we do add spaces in the middle of a line. we just don't add
        // extra spaces to the beginning of the line. also, we don't add an
        // anonymous block if we're getting a single space.
        DNode n = box.getDomNode();
        if (n != null && n.getNameId() == 92) {
          DTextNode dt = (DTextNode)n;
          if ((dt.text.length == 1) &&
              (dt.text[0] == ' ')) {
            return this;
          }
        }
      }

      // Consecutive inlines share lastAnon. Any block or float that reaches the reset below ends
      // the run, so the next inline starts a new anonymous box.
      if (isPureBlock) {
        // here we possibly add this node to the last anonymous box.
        // note - parent of box does not have to be block box.
        if (lastAnon == null) {
          CSSAttribs css = new CSSAttribs(cssLayout.sdata, this.css);
          css.display = 41;
          lastAnon = new BlockBox(element, css, cssLayout, (byte)0);
          super.addChild(lastAnon);
        }
        lastAnon.addChild(box);
        return this;
      }
    }
    lastAnon = null;
    super.addChild(box);
    return this;
  }

  void calcMinMaxWidths() {
    // Results are cached: a positive minWidth means the box was already measured.
    if (minWidth > 0) {
      return;
    }

    if (markerBefore != null) {
      markerBefore.calcMinMaxWidths();
    }

    maxWidth = 1;
    minWidth = 1;

    int leftX = css.border_left_width + css.padding_left;
    int rightX = css.border_right_width + css.padding_right;

    // if a width() in pixel is specified, then this value
    // takes precedence over the children's widths
    int presetWidth = 0;
    // AUTO marks an unset value. A percentage width cannot be resolved here, so only a pixel
    // width is used.
    if ((css.width != CSSAttribs.AUTO) &&
        ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0)) {
      presetWidth = css.width;
    }

    if (isPureBlock) {
      for (CSSBox bb = first; bb != null; bb = bb.next) {
        CSSBox b = bb;
        if (b.getType() == 2) {
          b = ((FloatBox)b).getBlock();
        }
        b.calcMinMaxWidths();
        int t = 0;
        // Margins count only when set and not percentages (bits 0x80 and 0x100).
        if ((b.css.margin_left != CSSAttribs.AUTO) &&
            ((b.css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_LEFT) == 0)) {
          t += b.css.margin_left;
        }
        if ((b.css.margin_right != CSSAttribs.AUTO) &&
            ((b.css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_RIGHT) == 0)) {
          t += b.css.margin_right;
        }
        if (b.minWidth + t > minWidth) {
          minWidth = b.minWidth + t;
        }
        if (b.maxWidth + t > maxWidth) {
          maxWidth = b.maxWidth + t;
        }
      }
      if (presetWidth > 0) {
        // Table cells treat the preset width as preferred only; it can set maxWidth but never
        // raises minWidth.
        if (this instanceof TableCellBox) {
          // if presetWidth < minWidth, then let minWidth
          // be ruler ...
          if (presetWidth >= minWidth) {
            maxWidth = presetWidth;
          }
          else {
            maxWidth = minWidth;
          }
        }
        else {
          if (presetWidth >= minWidth) {
            minWidth = presetWidth;
            if (presetWidth > maxWidth) {
              maxWidth = presetWidth;
            }
          }
          else {
            // Writes back into css: a preset width below the children's minimum is replaced by
            // that minimum, which layout then uses.
            css.width = minWidth;
          }
        }
      }
      if (minWidth > maxWidth) {
        maxWidth = minWidth;
      }
      minWidth += leftX + rightX;
      maxWidth += leftX + rightX;

      // forced widths get min == max
      if ((css.misc & CSSAttribs.MISC_TD_NOWRAP) != 0) {
        minWidth = maxWidth;
      }

      return;
    }

    calcBreaks(); // to get the total width right
    if (numBreaks >= cssLayout.breaks.length) {
      // The shared scratch buffer is replaced without copying, since getBreaks refills it. The new
      // length is double the old, at least numBreaks+1 and at least 10. Example: 8 slots and 20
      // breaks give 21.
      int newLength = cssLayout.breaks.length * 2;
      if (numBreaks >= newLength) {
        newLength = numBreaks + 1;
      }
      if (newLength < 10) {
        newLength = 10;
      }
      cssLayout.breaks = new int[newLength];
    }
    int breaks[] = cssLayout.breaks;
    getBreaks(breaks, 0);

    // The tail after the last break counts as a line. Example: breaks {30,-50,80} and totalWidth
    // 100 give max = max(50, 100-50) = 50. The gaps 30, 20, 30, 20 give min = 30, and since 50 !=
    // 100, min becomes 29.
    if (numBreaks > 0) {
      // determine the max width by finding
      // the biggest gap between
      // forced line breaks
      int start = 0;
      for (int i=0; i<numBreaks; i++) {
        if (breaks[i] < 0) {
          int w = - breaks[i] - start;
          if (w > maxWidth) {
            maxWidth = w;
          }
          start = - breaks[i];
        }
      }
      if (totalWidth - start > maxWidth) {
        maxWidth = totalWidth - start;
      }

      // determine the min width by finding
      // the biggest gap between all
      // line breaks. for each line, this gap
      // is the min width for the line.
      // the width of the least wide line
      // is the required min width fo the
      // Box.
      int prevBreak = breaks[0];
      if (prevBreak < 0) {
        prevBreak = -prevBreak;
      }
      minWidth = prevBreak;
      for (int i=1; i<numBreaks; i++) {
        int t = breaks[i];
        if (t < 0) {
          t = -t;
        }
        if (t - prevBreak > minWidth) {
          minWidth = t - prevBreak;
        }
        prevBreak = t;
      }
      if (totalWidth - prevBreak > minWidth) {
        minWidth = totalWidth - prevBreak;
      }

      // if only one line exists, then adjust the min
      // width by 1 so that you don't get steady shrinkage
      if (maxWidth != totalWidth) {
        // Applies whenever a forced break left maxWidth different from totalWidth.
        minWidth--;
      }
    }
    else {
      if (totalWidth > minWidth) {
        minWidth = maxWidth = totalWidth;
      }
    }

    // Depth-first walk through inline descendants, so floats nested inside inline boxes also raise
    // minWidth. It climbs one level at a time until it is back at this box.
    CSSBox b = first;
    while (b != null) {
      if (b.getType() == 2) {
        CSSBox block = ((FloatBox)b).getBlock();
        block.calcMinMaxWidths();
        if (block.minWidth > minWidth) {
          minWidth = block.minWidth;
        }
      }
      if ((b instanceof InlineBox) && (((InlineBox)b).first != null)) {
        b = ((InlineBox)b).first;
      }
      else if (b.next != null) {
        b = b.next;
      }
      else {
        do b = b.parentBox; while (b != this && b.next == null);
        if (b == this) break;
        b = b.next;
      }
    }

    if (presetWidth > 0) {
      if (this instanceof TableCellBox) {
        // if presetWidth < minWidth, then let minWidth
        // be ruler ...
        if (presetWidth >= minWidth) {
          maxWidth = presetWidth;
        }
        else {
          maxWidth = minWidth;
        }
      }
      else {
        if (presetWidth >= minWidth) {
          minWidth = presetWidth;
          if (presetWidth > maxWidth) {
            maxWidth = presetWidth;
          }
        }
        else {
          // shrink it, unless the dimensions are forced
          if ((css.misc & CSSAttribs.MISC_OVERFLOW_HIDDEN) == 0) {
            // Here the width is instead reset to auto, so the next layout sizes from the parent.
            css.width = CSSAttribs.AUTO;
          }
        }
      }
    }
    if (minWidth > maxWidth) {
      maxWidth = minWidth;
    }
    minWidth += leftX + rightX;
    maxWidth += leftX + rightX;

    // forced widths get min == max
    if ((css.misc & CSSAttribs.MISC_TD_NOWRAP) != 0) {
      minWidth = maxWidth;
    }
  }

  private FloatManager curFloatManager;

  public void layout(int parentContentWidth, int parentContentHeight, FloatManager floats) {
    curFloatManager = floats;

    // parentContentWidth and parentContentHeight are the given numbers;
    // the different combinations of width and margins need to
    // be treated in a different manner.

    int leftX = css.border_left_width + css.padding_left;
    int rightX = css.border_right_width + css.padding_right;
    int leftMargin = 0;
    int rightMargin = 0;

    // with this position, we want the given parentWidth.
    if (css.position == 6) {
      width = parentContentWidth;
    }
    else if ((css.width == CSSAttribs.AUTO) || (css.display == 54)) {
      if ((css.margin_left != CSSAttribs.AUTO) || (css.margin_right != CSSAttribs.AUTO)) {
        if (css.margin_left != CSSAttribs.AUTO) {
          leftMargin = css.margin_left;
          if ((css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_LEFT) != 0) {
            leftMargin = leftMargin * parentContentWidth / 100;
          }
        }
        if (css.margin_right != CSSAttribs.AUTO) {
          rightMargin = css.margin_right;
          if ((css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_RIGHT) != 0) {
            rightMargin = rightMargin * parentContentWidth / 100;
          }
        }
        width = parentContentWidth - leftMargin - rightMargin;
      }
      else {
        width = parentContentWidth;
      }

      // Floated boxes shrink to their max width and the surplus goes to the right margin. Example:
      // 500 available and maxWidth 200 give width 200, with 300 added to rightMargin.
      if (((css.do_floats & (CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) != 0) &&
          (width > maxWidth)) {
        rightMargin += width - maxWidth;
        width = maxWidth;
      }
    }
    else if ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0) {
      // here we have no choice but to interpret
      // the width as percentage
      width = leftX + rightX + (css.width * parentContentWidth / 100);
      if ((css.margin_left==CSSAttribs.AUTO) && (css.margin_right==CSSAttribs.AUTO)) {
        leftMargin = rightMargin = (parentContentWidth - width) / 2;
      }
      else {
        if (css.margin_left != CSSAttribs.AUTO) {
          leftMargin = css.margin_left;
        }
        if (css.margin_right != CSSAttribs.AUTO) {
          rightMargin = css.margin_right;
        }
        // The right margin absorbs any slack or overflow. The left margin is cut only when width
        // plus left margin alone overflow.
        if (width + leftMargin + rightMargin < parentContentWidth) {
          rightMargin = parentContentWidth - width - leftMargin;
        }
        else if (width + leftMargin + rightMargin > parentContentWidth) {
          if (width >= parentContentWidth) {
            rightMargin = 0;
            leftMargin = 0;
          }
          else if (width + leftMargin >= parentContentWidth) {
            rightMargin = 0;
            leftMargin = parentContentWidth - width;
          }
          else {
            rightMargin = parentContentWidth - width - leftMargin;
          }
        }
      }
      // A width below the content minimum is raised, and the right margin shrinks by the same
      // amount, possibly below zero.
      if (width < minWidth) {
        rightMargin -= minWidth - width;
        width = minWidth;
      }
    }
    else {
      width = css.width + leftX + rightX;
      if (width < minWidth) {
        width = minWidth;
      }
      if ((css.margin_left == CSSAttribs.AUTO) && (css.margin_right == CSSAttribs.AUTO)) {
        leftMargin = rightMargin = (parentContentWidth - width) / 2;
      }
      else {
        if (css.margin_left != CSSAttribs.AUTO) {
          leftMargin = css.margin_left;
        }
        if (css.margin_right != CSSAttribs.AUTO) {
          rightMargin = css.margin_right;
        }
        if (width + leftMargin + rightMargin < parentContentWidth) {
          rightMargin = parentContentWidth - width - leftMargin;
        }
        else if (width + leftMargin + rightMargin > parentContentWidth) {
          if (width >= parentContentWidth) {
            // With min == max the box cannot shrink, so it hangs past the parent through a
            // negative right margin.
            if (minWidth == maxWidth) {
              // min == max logic
              leftMargin = 0;
              rightMargin = parentContentWidth - width - leftMargin;
            }
            else {
              rightMargin = 0;
              leftMargin = 0;
            }
          }
          else if (width + leftMargin >= parentContentWidth) {
            rightMargin = 0;
            leftMargin = parentContentWidth - width;
          }
          else {
            rightMargin = parentContentWidth - width - leftMargin;
          }
        }
      }
    }
    ox += leftMargin; // in case the margin was NOT auto
    // Narrows the float manager to this content area. The opposite translate near the end undoes
    // it, so no return may sit between the two.
    floats.translate(leftMargin + leftX, - rightMargin - rightX);

    int topY = css.border_top_width + css.padding_top;
    int bottomY = css.border_bottom_width + css.padding_bottom;

    int reqHeight = -1; // to determine whether, the box's height was set
    if (css.height != CSSAttribs.AUTO) {
      // A negative parentContentHeight means the parent height is unknown, and the percentage is
      // ignored; floaters and markers are laid out with -1.
      if ((css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) != 0) {
        // here we can have a percentage value; due to the fact,
        // that the parent's height can be set through a preset height,
        // we must use it; on the other hand, we could have an auto in there
        // in which we may only determine the height by ourselves ...
        if ((parentContentHeight >= 0) && !(this instanceof TableCellBox)) {
          reqHeight = css.height * parentContentHeight / 100;
        }
      }
      else {
        reqHeight = css.height;
      }
    }

    // Lets layout run again on the same box without keeping old lines.
    sizeLines = 0; // for multiple layouts.
    floaters.removeAllElements();

    if (isPureBlock) {
      // begin calculation of the height

      int contentWidth = width - leftX - rightX;
      height = topY;
      floats.advance(topY);

      int v_margin = 0;
      for (CSSBox b = first; b != null; b = b.next) {

        if (b.getType() == 2) {
          CSSBox fb = ((FloatBox)b).getBlock();
          addFloater(fb);
          floats.advance(0); // this is so that the floater gets translated by its oy
        }
        else {

          // perform clearing
          if ((b.css.do_floats & CSSAttribs.FLOATS_CLEAR_LEFT) != 0) {
            height += floats.clearLeft();
          }
          if ((b.css.do_floats & CSSAttribs.FLOATS_CLEAR_RIGHT) != 0) {
            height += floats.clearRight();
          }

          int aw = contentWidth;
          // calculate the boxes available width
          if (floats.hasActiveFloaters()) {
            aw = floats.getAvailableWidth();
          }

          // no box is ever allowed to grow beyond the content width
          if (aw > contentWidth) {
            aw = contentWidth;
          }

          // do margin collapsing
          if (v_margin < b.css.margin_top) {
            // Adjacent vertical margins collapse to the larger one: a 20 bottom margin followed by
            // a 10 top margin leaves a gap of 20. Negative or unset top margins never win here.
            v_margin = b.css.margin_top;
          }

          height += v_margin;
          floats.advance(v_margin);

          b.oy = height;
          b.ox = leftX;
          // Children resolve percentage heights against this box's required height when there is
          // one, otherwise against what this box received.
          int ref_height = reqHeight;
          if (ref_height < 0) {
            ref_height = parentContentHeight;
          }
          b.layout(contentWidth, ref_height - topY - bottomY, floats);

          // align narrower tables within the available width
          if (b instanceof TableBox) {
            if (b.width < aw) {
              if ((css.text_align == 2) || ((b.css.misc & CSSAttribs.MISC_BLOCK_CENTER) != 0)) {
                b.ox += (aw - b.width) / 2;
              }
              else if (css.text_align == 3) {
                b.ox += aw - b.width;
              }
            }
          }

          // Negative top margins are not collapsed; they pull the child up over what is above it.
          if ((b.css.margin_top < 0) && (b.css.margin_top != CSSAttribs.AUTO)) {
            b.oy += b.css.margin_top;
            height += b.height + b.css.margin_top;
            floats.advance(b.css.margin_top);
          }
          else {
            height += b.height;
          }
          if (b.css.margin_bottom >= 0) {
            v_margin = b.css.margin_bottom;
          }
          else {
            v_margin = 0;
          }
        }
      }
      height += v_margin;

      floats.advance(v_margin);
    }

    else {
      // here we have an inline block, where we perform line breaking.
      int ref_height = reqHeight;
      if (ref_height < 0) {
        ref_height = parentContentHeight;
      }
      height = ref_height - topY - bottomY;

      // to determine the required lines, we determine
      // the breaks with the correct width. so let's
      // set it.
      width -= leftX + rightX;
      calcBreaks(); // to get the total width right
      width += leftX + rightX;

      // now, let's get the breaks and determine
      // the height
      height = topY;

      floats.advance(topY);
      int n = numBreaks;
      // One extra slot: breaks[n] holds totalWidth, so the end of the text acts as a final
      // unforced break and the last line is recorded at breakIdx == n.
      int breaks[] = new int[n+1];
      getBreaks(breaks, 0);
      int startPos = 0;
      int breakIdx = 0;
      int lineStartBreakIdx = 0;
      breaks[n] = totalWidth;
      int pos;
      // Negative entries are forced breaks stored negated. A line grows until the next break would
      // exceed the available width, then ends at the previous break if that lies past startPos.
      // lineStartBreakIdx marks where the current line began, for re-runs.
      while (breakIdx <= n) {
        pos = breaks[breakIdx];
        if (pos < 0) {
          pos = -pos;
          if (pos - startPos > floats.getAvailableWidth() + 1) {
            int br = breakIdx;
            if (br > 0) {
              int temp = breaks[br - 1];
              if (temp < 0) {
                temp = -temp;
              }
              if (startPos != temp) {
                // Stepping back leaves the forced break unconsumed, so it is handled again as the
                // end of the next line.
                breakIdx--;
                pos = temp;
              }
            }

            if (recordLineChunk(startPos, pos)) {
              breakIdx = lineStartBreakIdx;
            }
            else {
              startPos = pos;
              breakIdx++;
              lineStartBreakIdx = breakIdx;
            }
          }
          else {
            if (recordLineChunk(startPos, pos)) {
              breakIdx = lineStartBreakIdx;
            }
            else {
              startPos = pos;
              breakIdx++;
              lineStartBreakIdx = breakIdx;
            }
          }
        }
        else {
          if (pos - startPos > floats.getAvailableWidth()) {
            int br = breakIdx;
            if (br > 0) {
              int temp = breaks[br - 1];
              if (temp < 0) {
                temp = -temp;
              }
              if (startPos != temp) {
                br--;
                pos = temp;
              }
            }

            // here we have a line chunk (or word) which is
            // too wide to fit in the line. what happens is, that we skip
            // up to the height, where a line can be placed.
            if ((br == breakIdx) && floats.hasActiveFloaters()) {
              int skipped = floats.skipTill(pos - startPos);
              // the table grows as in recordLineChunk
              if (sizeLines + 4 > lines.length) lines = java.util.Arrays.copyOf(lines, lines.length*2);
              lines[sizeLines + 0] = startPos; // line pos
              lines[sizeLines + 1] = 0; //start x
              lines[sizeLines + 2] = skipped; // size
              height += skipped;
              sizeLines += 3;
            }

            else {
              if (recordLineChunk(startPos, pos)) {
                breakIdx = lineStartBreakIdx;
              }
              else {
                startPos = pos;
                breakIdx = br + 1;
                lineStartBreakIdx = breakIdx;
              }
            }
          }
          else {
            // A break that still fits only extends the line; the line is recorded only at the end
            // sentinel.
            if (breakIdx == n) {
              if (recordLineChunk(startPos, pos)) {
                breakIdx = lineStartBreakIdx;
              }
              else {
                breakIdx++;
              }
            }
            else {
              breakIdx++;
            }
          }
        }
      }

      // now close off the last line
      lines[sizeLines] = totalWidth;
      // floaters at the very end of the text were not reached by a line: they go below it
      for (CSSBox b = first; b != null; b = nextInFlow(b)) {
        if (b.getType() == 2) {
          addFloater(((FloatBox)b).getBlock());
        }
      }

      // Halves the line table once less than half of it is used, but never below the initial 24
      // entries. sizeLines+1 entries are copied so the closing totalWidth entry survives, since
      // readers take lines[i+3] as the end of line i.
      if ((sizeLines + 4) < (lines.length / 2) && (lines.length > 24 /* 6*4 */)) {
        int tmp[] = new int [lines.length/2];
        System.arraycopy(lines, 0, tmp, 0, sizeLines+1);
        lines = tmp;
      }
    } // end if

    height += bottomY;
    floats.advance(bottomY);


    // Forced dimensions only ever shrink the box to the css values, never enlarge it.
    if ((css.misc & CSSAttribs.MISC_OVERFLOW_HIDDEN) != 0) {
      // IMPORTANT: if we force the height, then we ALSO force its width!
      width = ((css.width != CSSAttribs.AUTO) && (css.width < width)) ? css.width : width;
      height = ((css.height != CSSAttribs.AUTO) && (css.height < height)) ? css.height : height;
    }
    else if (
        (reqHeight >= 0) && (reqHeight > height) &&
        (
            (parentBox == null) ||
            !(parentBox instanceof TableCellBox) ||
            ((css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) == 0)
        )
        ) {
      // Floats advance by the same amount so they stay level with the height. A table cell first
      // keeps its content height in tbc_height.
      floats.advance(reqHeight - height);
      if (this instanceof TableCellBox) {
        ((TableCellBox)this).tbc_height = height;
      }
      height = reqHeight;
    }

    floats.translate(-leftMargin - leftX, rightMargin + rightX);
    // addFloater does nothing while this is null, so floaters are only registered during layout.
    curFloatManager = null;

    if (markerBefore != null) {
      FloatManager fm = new FloatManager(0, markerBefore.maxWidth);
      markerBefore.layout(markerBefore.maxWidth, -1, fm);
      if (css.directionFlag == CSSAttribs.DIR_RTL_SET) {
        markerBefore.ox = width + 5;
      }
      else {
        markerBefore.ox = -markerBefore.width;
      } // else
      markerBefore.oy = 0;
      int t1 = getFirstLineDescentAscent();
      // Descent is in the high 16 bits, ascent in the low 16.
      int d1 = t1 >> 16;
      int a1 = t1 & 0xffff;
      int t2 = markerBefore.getFirstLineDescentAscent();
      int d2 = t2 >> 16;
      // d1 cancels, so oy = a1 + d2 - marker height. For a marker whose height is just one line
      // (a2 + d2), this is a1 - a2, which puts both first baselines level. Example: a1 14, a2 10,
      // d2 3 and height 13 give 4.
      markerBefore.oy = a1 + d1 - markerBefore.height - d1 + d2;
    } // if

    if ((element != null) && (element.tagId == 42)) {
      if ((css.text_align == 3) && (width < parentContentWidth)) {
        ox += parentContentWidth - width;
      }
      else if ((css.text_align == 2) && (width < parentContentWidth)) {
        ox += (parentContentWidth - width) / 2;
      }
    } // if
  }

  /**
   * Returns descent<<16|ascent of the first line, following first children that are blocks. It
   * returns 0 when there is no such line.
   */
  private final int getFirstLineDescentAscent() {
    if (isPureBlock) {
      CSSBox b = first;
      if ((b != null) && (b instanceof BlockBox)) {
        BlockBox bb = (BlockBox)b;
        return bb.getFirstLineDescentAscent();
      }
      else {
        return 0;
      }
    }
    else {
      if (sizeLines == 0) {
        return 0;
      }
      return lines[2]; // descentAscent
    }
  }

  /**
   * Records one line over flow positions startPos..pos as a triple: flow start, x offset, and
   * descent<<16|ascent. It then advances height and floats by the line height. When the float
   * manager reports new floaters, nothing is recorded and true is returned, so the caller refits
   * the line from its first break.
   */
  private final boolean recordLineChunk(int startPos, int pos) {
    int chunkWidth = pos - startPos;
    int t = getChunkDescentAscent(startPos, chunkWidth);

    // in case there are new floaters added, then add them and continue
    if (curFloatManager.containsNewFloaters()) {
      curFloatManager.advance(0);
      return true;
    }

    // Grows once fewer than four slots remain: three for the new line and one for the closing end
    // position written after the loop. Example: length 24 and sizeLines 21 give 25 > 24, so the
    // table doubles to 48.
    if (sizeLines + 4 > lines.length) {
      int tmp[] = new int[lines.length*2];
      System.arraycopy(lines, 0, tmp, 0, lines.length);
      lines = tmp;
    }

    int ax = curFloatManager.getAvailableX();
    int aw = curFloatManager.getAvailableWidth();

    lines[sizeLines + 0] = startPos; // line pos
    if ((css.text_align == 3) && (chunkWidth < aw)) {
      lines[sizeLines + 1] = ax + aw - chunkWidth;
    }
    else if ((css.text_align == 2) && (chunkWidth < aw)) {
      lines[sizeLines + 1] = ax + ((aw - chunkWidth) / 2);
    }
    else {
      lines[sizeLines + 1] = ax;
    }
    lines[sizeLines + 2] = t; // size
    // Line height is descent plus ascent; 0x0004000C gives 4 + 12 = 16.
    t = (t >> 16) + (t & 0xffff);
    curFloatManager.advance(t);
    height += t;
    sizeLines += 3;
    return false;
  }

  /**
   * Lays out a floater and registers it with the current float manager,
   * unless there is none or the floater is already registered.
   */
  final void addFloater(CSSBox b) {
    FloatManager parentFloats = curFloatManager;
    if (parentFloats == null) return;

    if (parentFloats.contains(b)) return; // its already registered as a floater

    int leftX = css.border_left_width + css.padding_left;
    int rightX = css.border_right_width + css.padding_right;

    int contentWidth = width - leftX - rightX;
    b.ox = 0;
    b.oy = 0;

    if (b.css.margin_top > 0) {
      b.oy += b.css.margin_top;
    }

    b.calcMinMaxWidths();
    // Each floater gets a fresh float manager over this content width and is laid out with an
    // unknown height.
    FloatManager childFloats = new FloatManager(0, contentWidth);
    b.layout(contentWidth, -1, childFloats);
    parentFloats.addFloater(b);
    // from the content's left edge and the current line to this block's origin
    b.ox += leftX;
    b.oy += height;
    floaters.addElement(b);
  }

  /**
   * The next box after b in a depth-first walk of the inline content, or null.
   */
  final CSSBox nextInFlow(CSSBox b) {
    if ((b instanceof InlineBox) && !(b instanceof BlockBox) && (((InlineBox)b).first != null)) {
      return ((InlineBox)b).first;
    }
    while (b != this && b != null && b.next == null) {
      b = b.parentBox;
    }
    return (b == this || b == null) ? null : b.next;
  }

  void findAbsolutePosition(Point p) {
    if (!isPureBlock) {
      // this means we're an inline block; so let's find the
      // text within.
      int y = 0;
      for (int i = 0; i < sizeLines; i += 3) {
        int x1 = lines[i + 0];
        int x2 = lines[i + 0 + 3];

        // p.x enters as a flow position and is turned into an x within its line plus that line's
        // y.
        if ((p.x >= x1) && (p.x < x2)) {
          p.x -= x1; // this is the start x position
          p.x += lines[i + 1]; // this is the offset
          p.y += y; // this is the y
          break;
        }
        y += (lines[i + 2] >> 16) + (lines[i + 2] & 0xffff);
      }

      p.x += css.padding_left + css.border_left_width;
      p.y += css.padding_top + css.border_top_width;
    }
    p.x += ox;
    p.y += oy;

    // The climb stops for positions 125, 126 and 6, so the result is relative to that box.
    if ((css.position != 125) &&
        (css.position != 126) &&
        (css.position != 6) &&
        (parentBox != null)) {
      parentBox.findAbsolutePosition_int(p);
    }
  }

  void findAbsolutePosition_int(Point p) {
    findAbsolutePosition(p);
  }

  void findBoundingBox(Rectangle r) {
    Point p = new Point();
    findAbsolutePosition(p);
    r.x = p.x;
    r.y = p.y;
    r.width = width;
    r.height = height;
    if (css.position == 126) {
      r.width = maxWidth;
    }
  }

  void recordBoundingBoxForInline(Rectangle r, int x, int w) {
    int y = 0;
    int y1 = -1;
    for (int i = 0; i < sizeLines; i += 3) {
      int x1 = lines[i + 0];
      int x2 = lines[i + 0 + 3];

      // A span that continues onto a later line widens to the full box width, from its first
      // line's top to its end line's bottom.
      if (y1 >= 0) {
        // we're still on the board to find the end;
        // in case the x lies within, then set the height
        // for this line
        if (x2+1 >= x + w) {
          r.x = 0;
          r.width = width;
          r.y = y1;
          r.height = (y + (lines[i + 2] >> 16) + (lines[i + 2] & 0xffff) - y1);
          break;
        }
      }

      else if ((x >= x1) && (x < x2)) {
        // is the text totally in this line? is so
        // then set the height, otherwise, just
        // mark the start y coordinate.
        if ((x+w) <= x2+1) {
          r.x = lines[i + 1] + x - x1; // this is the start x position
          r.width = w;
          r.y = y;
          r.height = ((lines[i + 2] >> 16) + (lines[i + 2] & 0xffff));
          break;
        }
        else {
          y1 = y;
        }
      }

      y += (lines[i + 2] >> 16) + (lines[i + 2] & 0xffff);
    }

    // A positive width is taken as a match, so r should arrive with width zero or less.
    if (r.width > 0) {
      r.x += ox + css.border_left_width + css.padding_left;
      r.y += oy + css.border_top_width + css.padding_top;
    }
  }

  CSSBox getBoxAt(int ex, int ey, Point rv) {
    for (int i = floaters.size(); i-- > 0;) {
      CSSBox f = (CSSBox)floaters.elementAt(i);
      if (ex >= f.ox && ex < f.ox + f.width && ey >= f.oy && ey < f.oy + f.height) {
        return f.getBoxAt(ex - f.ox, ey - f.oy, rv);
      }
    }
    if (isPureBlock) {
      for (CSSBox bb = first; bb != null; bb = bb.next) {

        // children with position 125 are skipped
        if (bb.css.position == 125) {
          continue;
        }

        // The scan stops at the first child that starts below the point, which relies on children
        // being in vertical order.
        if (bb.oy + bb.height >= ey) {
          if (bb.oy > ey) {
            // we're out of luck
            break;
          }
          CSSBox box = bb.getBoxAt(ex - bb.ox, ey - bb.oy, rv);

          if (box != null) {
            return box;
          }

          // stop at the child whose (clipped) area contains the point
          if ((bb.css.clip != null)
              ? (ex >= bb.ox + bb.css.clip.left &&
                  ex < bb.ox + bb.css.clip.right &&
                  ey >= bb.oy + bb.css.clip.top &&
                  ey < bb.oy + bb.css.clip.bottom)
              : (ex >= bb.ox &&
                  ex < bb.ox + bb.width &&
                  ey >= bb.oy &&
                  ey < bb.oy + bb.height)) {
            // A child whose area holds the point ends the search even when none of its descendants
            // matched. In that case this box is returned with the point in rv.
            break;
          }
        }
      }
    }
    else {
      // this means we're an inline block; so let's find the
      // text within.
      int sx = css.border_left_width + css.padding_left;
      int sy = css.border_top_width + css.padding_top;
      int i;
      for (i = 0; i < sizeLines; i += 3) {
        // line pos
        sx = css.border_left_width + css.padding_left + lines[i + 1];
        int x = lines[i + 0];
        int w = lines[i + 0 + 3] - x;
        int ta = lines[i + 2];
        int td = ta >> 16;
        ta = ta & 0xffff;
        if ((ex >= sx) && (ex < sx + w) &&
            (ey >= sy) && (ey < sy + td + ta)) {

          // well, since we're here, let's delegate it,
          // since InlineBox deals with the children ...
          return super.getBoxAt(ex - sx + x, ey - sy, rv);
        }
        sy += td + ta;
      }
    }

    rv.x = ex;
    rv.y = ey;
    return this;
  }

  public void paint(Graphics og) {
    Graphics g = og;
    try {
      CSSRect clip = css.clip;
      if (clip != null) {
        g = og.create(0, 0, width, height);
        g.clipRect(clip.left, clip.top, clip.right - clip.left, clip.bottom - clip.top);
      }
      else if ((css.misc & CSSAttribs.MISC_OVERFLOW_HIDDEN) != 0) {
        g = og.create(0, 0, width, height);
      }

      Rectangle r = g.getClipBounds();

      if ((css.misc & CSSAttribs.MISC_VISIBILITY) != 0) {
        // we should _NOT_ repaint the root box!
        if (cssLayout.topBox != this) {
          paintBackground(g, r, 0, 0, width, height, 0);
        }
        paintBorders(g, r, 0, 0, width, height,
            (css.border_top_width > 0) && (css.border_top_style != 8),
            (css.border_bottom_width > 0) && (css.border_bottom_style != 8),
            (css.border_left_width > 0) && (css.border_left_style != 8),
            (css.border_right_width > 0) && (css.border_right_style != 8));
      }

      OutlinePainter outlinePainter = cssLayout.outlinePainter;

      if (isPureBlock) {
        for (CSSBox bb = first; bb != null; bb = bb.next) {

          // children with position 125 are not painted here
          if (bb.css.position == 125) {
            continue;
          }

          // The same vertical-order shortcut as in getBoxAt: painting stops at the first child
          // that starts below the clip.
          if (bb.oy + bb.height >= r.y) {
            if (bb.oy > r.y + r.height) {
              break;
            }

            outlinePainter.drawBox(g, bb, bb.ox, bb.oy);
          }
        }
      }
      else {
        int sx = css.border_left_width + css.padding_left;
        int sy = css.border_top_width + css.padding_top;
        for (int i = 0; i < sizeLines; i += 3) {
          // line pos
          int x = lines[i + 0];
          int ta = lines[i + 2];
          int td = ta >> 16;
          ta = ta & 0xffff;

          if (sy + ta + td < r.y) {
            sy += td + ta;
          }
          else {
            if (sy > r.y + r.height) {
              break;
            }
            if (lines[i + 0 + 3] == x) {
              // line is empty
              sy += td + ta;
            }
            else {
              outlinePainter.translate(g, sx - x + lines[i + 1], sy);
              paintChildren(g, x, lines[i + 0 + 3] - x, td, ta);
              // Undoes the line offset right away, so every line is placed from the same origin.
              outlinePainter.translate(g, -sx + x - lines[i + 1], -sy);
              sy += td + ta;
            }
          }
        }
      }

      if (markerBefore != null) {
        outlinePainter.drawBox(g, markerBefore, markerBefore.ox, markerBefore.oy);
      }
      for (int i = 0; i < floaters.size(); i++) {
        CSSBox f = (CSSBox)floaters.elementAt(i);
        outlinePainter.drawBox(g, f, f.ox, f.oy);
      }
    }
    finally {
      // Only a Graphics created here is disposed; the caller's is left alone.
      if (g != og) {
        g.dispose();
      }
    }
  }
}
