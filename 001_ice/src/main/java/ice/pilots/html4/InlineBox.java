package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * This is an inline box that is eligible to be drawn
 */ 
class InlineBox extends CSSBox {

int relX, relY; // relative offsets

protected CSSBox first, last; // children boxes

InlineBox( DElement element, CSSAttribs css, CSSLayout cssLayout, byte dynamic)
{
  super(element, css, cssLayout);
  this.dynamic = dynamic;
  last = null;
  first = null;
}


CSSBox getLast()
{
  return last;
}


/* to remove a box, we must first remove all its children
*/
void dispose()
{
  // Each child's next link is read before the child is disposed, so the walk never follows a link
  // of a disposed box.
  CSSBox b = first, bn;
  while (b != null)
  {
    bn = b.next;
    b.dispose();
    b = bn;
  }
  last = null;
  first = null;
  super.dispose();
  if (element != null)
  {
    // The element's back reference is cleared so it no longer points at a disposed box.
    element.hack_box = null;
    element = null;
  }
}


DNode getDomNode()
{
  return element;
}

int getType()
{
  return 0; //inbox
}

void propagateVisibility(short visibility, boolean checkElement)
{

  boolean r = (!checkElement) || setVisibility(visibility);
  if (r)
  {
    for (CSSBox bb = first; bb != null; bb = bb.next)
      bb.propagateVisibility(visibility,true);
  }
}

/*
 * Return the first child box,  or null if free
 */
CSSBox getFirstChild()
{
  return first;
}
/*
 * inlines inside blocks inside inlines
 */
BlockBox inline2Block()
{
  // The shared css object's display is changed before the BlockBox is built from it, so the new
  // box sees the block value.
  css.display = 41; 
  BlockBox newOne = new BlockBox(element, css, cssLayout, dynamic);
  newOne.element.hack_box = newOne;
  newOne.parentBox = parentBox;
  // The new block takes over this box's child chain and sibling link, and every child is
  // re-parented to it.
  newOne.first = first;
  newOne.last  = last;
  newOne.next = next;
  for (CSSBox b = newOne.first; b != null; b = b.next)
    b.setParentBox(newOne);

  CSSBox pp = parentBox;
  //substitute the content
  CSSBox child = pp.getFirstChild();
  // The parent's child list is rebuilt. Each child is unlinked first so addChild appends it alone,
  // and this box is swapped for the new block.
  Vector vec = new Vector();

  while (child != null)
  {
    CSSBox nextChild = child.next;
    child.next = null;
    if (child == this)
      child = newOne;
    vec.addElement(child);
    child = nextChild;
  }

  // Only an InlineBox parent has its list emptied before the children are re-added.
  if (pp instanceof InlineBox)
  {
    ((InlineBox)pp).last = null;
    ((InlineBox)pp).first = null;
  }

  // addChild may return a different box when the parent is itself converted, so pp follows the
  // returned box.
  for(int i = 0; i < vec.size(); i++)
    pp = pp.addChild((CSSBox)vec.elementAt(i));

  // This box is detached, and the layout records the new block as its replacement.
  last = null;
  first = null;
  parentBox = null;

  cssLayout.boxList.substitute(this, newOne);
  cssLayout.substBoxes.put(this, newOne);

  return newOne;
}


CSSBox addChild(CSSBox box)
{
  // Adding a type 1 box to an inline converts this box. Callers must continue with the returned
  // box, not this one.
  if (box.getType() == 1 && !(this instanceof BlockBox)) // block inside an inline: turn this inline into a block
  {
    BlockBox newOne = inline2Block();
    newOne.addChild(box);
    return newOne;
  }
  //normal add
  if(first == null)
  {
    // With an empty list, last is null, so the first box gets a null next link.
    box.next = last;
    last = box;
    first = box;
  } else
  {
    box.next = last.next;
    last.next = box;
    last = box;
  }

  box.setParentBox(this);
  return this;
}





/**
 * Only type 0 boxes add their left margin, border, padding and relative offset. Other types offset
 * by text_indent.
 */
void findAbsolutePosition(Point p)
{

  if( getType() == 0 ) //inbox
  {
    p.x += css.margin_left + css.border_left_width + css.padding_left;
    p.x += relX;
    p.y += relY;
  } else
  {
    p.x +=css.text_indent;
  }

  super.findAbsolutePosition(p);
}

/**
 * Walks up the parent chain, adding each left offset, until the first type 1 (BlockBox) ancestor
 * records the rectangle. If that ancestor records nothing, its own bounding box is used. Unless
 * its position is 126 or 6, the result is shifted by the parent's absolute position and relX/relY.
 */
void findBoundingBox(Rectangle r)
{
  CSSBox b = this;
  BlockBox bb = null;
  int x = 0;
  while (b.parentBox != null)
  {
    if( b.getType() == 0)
    {
      x += b.css.margin_left + b.css.border_left_width + b.css.padding_left;
      x += b.ox;
    } else
    {
      x += b.css.text_indent;
    }

    if (b.getType() == 1) 
    {
      bb = (BlockBox)b;
      bb.recordBoundingBoxForInline(r, x, totalWidth);

      if (r.width == 0) //nothing recorded for the block
      {
        r.height = r.width = r.y = r.x = 0;
        bb.findBoundingBox(r);
      }else if(b.css.position != 126 && b.css.position != 6 ) 
      {
        Point p=new Point(); 
        if(b.parentBox != null)
          b.parentBox.findAbsolutePosition(p);

        r.x += p.x; 
        r.y += p.y;
        r.x += relX; 
        r.y += relY;
      }

      break;  
    }

    b = b.parentBox;
  }
}


/**
 * Children sit side by side starting after the left offsets. A child whose position is 125 is
 * skipped and takes no width. The first child covering ex is asked with ex relative to its left
 * edge. If it returns null, the search stops and falls back to super.
 */
CSSBox getBoxAt(int ex, int ey, Point rv) 
{
  CSSBox b;
  //the x-coord of the rect we need to check against
  int x1 = 0;

  // if its not an inlinechunk
  if( getType() == 0 ) //inbox
  { 
    x1 += css.margin_left + css.border_left_width + css.padding_left;
  } else
  {
    x1 +=css.text_indent;
  }

  for (b = first; b != null ; b = b.next)
  {
    if (b.css.position != 125)
    {
      // check whether the point falls into this child's rectangle
      if (ex >= x1 && ex < x1 + b.totalWidth)
      {
        CSSBox box = b.getBoxAt(ex - x1, ey, rv);
        if (box != null)
          return box;
        else
          break;
      } else
      {
        x1 += b.totalWidth;
      }
    }
  }
  return super.getBoxAt(ex, ey, rv);
}


protected final boolean changeDynamicStyle(int event)
{
  CSSAttribs a = cssLayout.getDynamicStyle(this, event);
  if (a != null)
  {
    css = a;
    // Only events 0 and 4 carry the new style down to inline children.
    if (event == 0 || event == 4) // propagate to the inline children as well
    for (CSSBox b = first; b != null; b = b.next)
      if (b instanceof InlineBox)
          ((InlineBox)b).changeDynamicStyle(event);
    return true;
  }
  return false;
}

/*
 * adjust the style of this box and its inline children for the given event
*/
void applyDynamicStyle(int event)
{
  // Events map to dynamic styles as follows: 5 to 1, 3 to 2, 4 to 1 and else 0, 21 to 4, and 7 or
  // 22 to 0. Boxes with dynamic 0 defer to super.
  if( dynamic > 0 )
  {
    if (event == 5)
    {
      if (changeDynamicStyle(1))
        reqRepaint();
    }else if (event == 3)
    {
      if (changeDynamicStyle(2))
        reqRepaint();
    }else if (event == 4)
    {
      if( changeDynamicStyle(1))
        reqRepaint();
      else if( changeDynamicStyle(0))
        reqRepaint();
    }else if (event == 21)
    {
      if( changeDynamicStyle(4) )
        reqRepaint();
    }else if (event == 7 || event == 22)
    {
       if(css.cursor >= 0)
         cssLayout.docPane.setCursor(java.awt.Cursor.DEFAULT_CURSOR);

       if( changeDynamicStyle(0))
         reqRepaint();
    }
  }else 
   super.applyDynamicStyle(event);
}

/**
 * Example: margin_left 2, border 1 and padding 3 put the first child at ox 6. With children of
 * width 10 and 20, the second child's ox is 16. A right side of 4 makes totalWidth 40.
 */
int calcBreaks()
{
  // first, calculate the total dimension, including margins and paddings
  // coords of the first child will be calculated here as well
  int x = 0;
  int rightX = 0;

  if (getType() == 0) //inbox:
  {
    x += css.margin_left + css.border_left_width + css.padding_left;
    rightX += css.margin_right + css.border_right_width + css.padding_right;
  }else
  {
    x +=css.text_indent;
  } 
  
  totalWidth = x;

  numBreaks = 0;  

  for (CSSBox b = first; b != null; b = b.next)
  {
    numBreaks += b.calcBreaks();
    b.ox = totalWidth;
    totalWidth += b.totalWidth;
  }
  totalWidth += rightX;
  return numBreaks;
}


/**
 * Child breaks are shifted by the child's offset in this box. Negative breaks are shifted away
 * from zero so their sign survives: with x 6, 5 becomes 11 and -5 becomes -11.
 */
int getBreaks(int breaks[], int breaksStartRow) 
{
  // the offset preceding the first child
  int x = 0;

  if (getType() == 0) //inbox:
  {
    x += css.margin_left + css.border_left_width + css.padding_left;
  }else
  {
    x +=css.text_indent;
  } 
  
  int row = breaksStartRow;

  for (CSSBox b = first; b != null; b = b.next)
  {
    // the number of breaks in the current child
    int n = b.getBreaks(breaks, row);
    // offset the breaks by the current position; a leading zero break of the first child stays as is 
    for (int i = (b == first && x > 0 && n>0 && (breaks[row]==0)) ? 1 : 0; 
              i < n; i++)
    {
      if (breaks[row+i]>=0) //natural breaks
      	breaks[row+i] += x;
      else
      	breaks[row+i] -= x;
    }

    x += b.totalWidth;
    row += n;
  }
  return numBreaks;
}

/**
 * Returns (descent << 16) + ascent for the x range [start, start+len). Example: descent 3 and
 * ascent 12 give 196620. A range lying wholly in the left offset returns 0.
 */
int getChunkDescentAscent(int start, int len) 
{

  int descent = 0;

  int ascent = 0;
  
  boolean isInline = getType() == 0;

  //calc padding
  int x = 0;

  if (isInline)
  {
    x += css.margin_left + css.border_left_width + css.padding_left;
    if (start + len <= x)
      return 0;
  }else
  {
    x +=css.text_indent; 
    if (start + len <= x)
      return 0;
  }


  //calc child
  int t = x,
      bx, bw, n, ta, td;
  CSSBox b = first;

  // A zero-width child that begins exactly at start is not skipped.
  while (b != null && ( (t + b.totalWidth <= start) && !(t == start && b.totalWidth == 0) ) ) 
  {
    t += b.totalWidth;
    b = b.next;
  }

  if (b == null)
    return 0;

  // A start inside the left offset is moved to the first child, and the range shrinks with it.
  bx = start - t;       if( bx < 0) { len += bx; bx = 0; }  //position
  bw = b.totalWidth - bx; //width

  if (bw > len)
    bw = len;

  // Under vertical_align_type 16, descent is 0 and ascent holds the tallest child's full height.
  if ( isInline && css.vertical_align_type == 16 )   
  {
    n = b.getChunkDescentAscent(bx, bw);
    td = n>>16;     ta = n & 0xffff;
    ascent =ta + td;
    
    t += b.totalWidth;
    b = b.next;

    len -= bw;
    while (len > 0 && b != null)
    {
       bw = b.totalWidth;
       if (bw > len)
         bw = len;
       n = b.getChunkDescentAscent(0, bw);
       td = n>>16;     ta = n & 0xffff;

       if( ta + td > ascent )         
         ascent = ta + td;

       t += bw;
       len -= bw;
       b = b.next;
    }
  }else if( isInline && css.vertical_align_type == 17 )
  {
    n = b.getChunkDescentAscent(bx, bw);
    td = n>>16;     ta = n & 0xffff;
    descent = td;   ascent =ta;

    int yy = descent + ascent;
    
    t += b.totalWidth;
    b = b.next;

    len -= bw;
    while (len > 0 && b != null)
    {
       bw = b.totalWidth;
       if (bw > len)
         bw = len;
       n = b.getChunkDescentAscent(0, bw);
       td = n>>16;     ta = n & 0xffff;

       if( ta + td > yy )
         yy = ta + td;

       t += bw;
       len -= bw;
       b = b.next;
    }

    ascent = yy - descent;  

  }else
  {
    //this sets descent and ascent 
    n = b.getChunkDescentAscent(bx, bw);
    descent = n>>16;     ascent = n & 0xffff;
    
    t += b.totalWidth;
    b = b.next;

    len -= bw;
    while (len > 0 && b != null)
    {
       bw = b.totalWidth;
       if (bw > len)
         bw = len;
       n = b.getChunkDescentAscent(0, bw);
       ta = n & 0xffff;  td = n>>16;
    
       if( ta > ascent )         
         ascent = ta;

       if (td >descent)
         descent = td;

       t += bw;
       len -= bw;
       b = b.next;
    }
  }

  n = (descent << 16) + ascent;
  return n;

}


/**
 * Here y and h are the horizontal start and width of the chunk. The left margin and left border
 * apply only to the chunk starting at 0. The right margin and right border apply only to the chunk
 * ending at totalWidth.
 */
void paintChunk(Graphics g, final int y,
                            final int h,
                            final int descent, final int ascent)
{



  if ((css.misc & CSSAttribs.MISC_VISIBILITY) != 0)
  { 
    if (relX != 0 || relY != 0) {
      g = g.create();
      g.translate(relX, relY);
    }
    
    java.awt.Rectangle r = g.getClipBounds();
    // sx, sw - the rect where background will paint
    int sx = y, 
        sw = h;
    
    if(y == 0)
    {
      sx = css.margin_left;  
      sw -= sx;
    }
    if (y + h == totalWidth)
    {
      sw -= css.margin_right;
    }


    int sy = -css.padding_top - css.border_top_width;
    int sh = -sy + ascent + descent + css.padding_bottom + css.border_bottom_width;

    paintBackground(g, r,  sx, 0, sw, ascent + descent, 0);

//paint border
    paintBorders(g, r, sx, sy, sw, sh, 
                 css.border_top_width > 0 && css.border_top_style != 8, 
                 css.border_bottom_width > 0 && css.border_bottom_style != 8, 
                 css.border_left_width > 0 && css.border_left_style != 8 &&  (y == 0),
                 css.border_right_width > 0 && css.border_right_style != 8 && (y + h == totalWidth)
                 );
  }
  paintChildren(g, y, h, descent, ascent);
}

protected void paintChildren(Graphics g, final int y, 
                                  final int h, 
                                  final int descent, final int ascent )
{
  // first, calculate the total dimension, including margins and paddings
  // coords of the first child will be calculated here as well
  int rightX = 0;
  int x = 0;
  
  if (getType() == 0 ) //inbox:
  {
    x += css.margin_left + css.border_left_width + css.padding_left;
    rightX += css.margin_right + css.border_right_width + css.padding_right;

    if( y + h <= x )
      return;
  }else
  {
    x +=css.text_indent; //calc indent 
    if( y + h <= x )
      return;
  }

  // When the chunk touches an end of the box, the left or right offsets are taken off the child
  // width being painted.
  int len = h;
  int start = y;

  if(  y + h == totalWidth)
    len -= rightX;    
   
  if ( y == 0 )
    len -= x;


  //calc child
  int t = x,
      bx, bw;
  CSSBox b = first;

  while (b != null && t + b.totalWidth <= start) 
  {
    t += b.totalWidth;
    b = b.next;
  }

  if (b == null)
    return;

  // bx is clamped because start can lie inside the left offset.
  bx = start - t;      if( bx < 0) bx = 0;  //position
  bw = b.totalWidth - bx; //width

  if (bw > len)
    bw = len;

  final OutlinePainter outlinePainter = cssLayout.outlinePainter;

    //paint child
    outlinePainter.translate(g, t, 0);
    b.paintChunk(g, bx, bw, descent, ascent);
    outlinePainter.translate(g, -t, 0);

    // width of the child, including margins
    t += b.totalWidth;
    b = b.next;

    len -= bw;
    while (len > 0 && b != null)
    {
      bw = b.totalWidth;
      if (bw > len)
        bw = len;

    //paint child
       outlinePainter.translate(g, t, 0);
       b.paintChunk(g, 0, bw, descent, ascent);
       outlinePainter.translate(g, -t, 0);

       t += bw;
       len -= bw;
       b = b.next;
    }

}

} // ~InlineBox
