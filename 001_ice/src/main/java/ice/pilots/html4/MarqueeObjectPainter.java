package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Paints the scrolling text of a marquee element.
 */
class MarqueeObjectPainter extends DocAction implements ObjectPainter
{
private static final long delay = 100L;

// text scrolling behavior
private static final int SCROLL   = 0;
private static final int ALTERNATE = 1;
private static final int SLIDE = 2;

private ThePilot pilot;
private ObjectBox box;
private int width, height;
private int prefWidth, prefHeight;

private int behavior = SCROLL; 

private Font font;
private FontMetrics fm;
private Color textcolor;
private String text;

// state variables
private boolean running = false;
private boolean done = false;
private boolean posted = false; // a step waits to run
private int textLength = -1;

// scrolling text starting coords and delta
private int _x, _y;
/**
 * The text moves 4 pixels to the left on each step, one step every delay milliseconds.
 */
private int _dx = -4;


MarqueeObjectPainter(DDocument doc)
{
 super(doc);
}

private void init()
{
  // The marquee element is the DOM node of this box's parent box.
  DElement marquee = (DElement)box.parentBox.getDomNode();
  pilot = marquee.getPilot();
  String tmp = marquee.getAttribute("behavior"); // or "behaviour"
  if(tmp == null)
    tmp = marquee.getAttribute("behaviour");
  if(tmp != null)
  {
    if( tmp.equalsIgnoreCase("alternate") )
      behavior = ALTERNATE;
    else if( tmp.equalsIgnoreCase("slide") )
      behavior = SLIDE;
  }
  text = marquee.getInnerText();
  font = box.css.getFont();
  fm = box.css.getFontMetrics();
  
  prefHeight = box.css.height;
  prefWidth = box.css.width;

  textcolor = box.css.color;
  textLength = fm.stringWidth(text);
}

/**
 * Return a preferred painter's width,
 */
public int getPrefWidth()
{
 return prefWidth;
}

public int getPrefHeight()
{
 return prefHeight;
}

/**
 * Reports width and height of the painter
 */
public void setPainterSize(int w, int h)
{
  width = w;    height = h;
  //  fixup
  _y = fm.getMaxAscent() + fm.getLeading() + 1;

  // set the starting coords
  if( behavior == SLIDE && width != 0 && !done )
  {
    _x = width;
  }
  // The running flag keeps more than one step chain from being posted; a step still waiting from
  // an earlier box carries the chain on.
  if( !running && !done )
  {
      running = true;
      if( !posted )
      {
          posted = true;
          postToEventThread( delay );
      }
  }
}

public void dispose()
{

}

public void setBox(ObjectBox box)
{
  this.box = box;
  if(box == null)
  {
    // With running false, the next doit posts no further step.
    running = false;
    return;
  }
  init();
}

public ObjectBox getBox()
{
 return box;
}

public void setForeground(Color  c)
{

}
  
public void setBackground(Color  c)
{

}

public void draw(Graphics og)
{
    Graphics g = og.create(0,0,width,height);
    try {
      
      if( g.getFont() != font)
	g.setFont( font );

      g.setColor( textcolor );
  
      g.drawString(text, _x, _y);
      
    } finally {
      g.dispose();
    }	  
}

/**
 * Called on element attribute change.
 */
public void onElementAttrChange(DElement elem, DAttr attr)
{
}

/**
 * Alternate reverses direction at the box edges when the text is narrower than the box, and at the
 * text's own ends when it is wider. Slide stops at the left edge, or right-aligned when the text
 * is wider. Scroll restarts at the right edge once the text has fully left the box. A new step is
 * only posted while running and not done.
 */
protected void doit(final DDocument doc)
{
  posted = false;
   // determine the new position of the text
  _x += _dx;
  //
  if (behavior == ALTERNATE)
  {
    if( _dx < 0 ) //moving left
    {
      if( textLength < width)     //text size is less then the box
      {
        if( _x  < 0)             //check left boundary
        {
          _dx = -_dx;           //revert
          _x += _dx;
        }
      } else if( (_x + textLength) < width)  //check right end of the text
      {
        _dx = -_dx;           //revert
        _x += _dx;
      }
    }else  //moving right
    {
      if( textLength < width)       //text width is less then box
      {
        if( (_x + textLength) > width)   //check x right boundary
        {
          _dx = -_dx;                   //invert
          _x += _dx;                    //and correct x-position
        }
      }else if( _x > 0 )              //check left end of the text
      {
        _dx = -_dx;
        _x += _dx;
      }
    }

  }else if (behavior == SLIDE)
  {
    if( textLength < width )
    {
      if( _x <= 0 ) //x leftmost
      {
        _x = 0;
        done  = true;
      }
    }else if( (_x + textLength) <= width ) //x rightmost
    {
      _x = (width - textLength);
      done = true;
    }
  }
  else
  {
    if( (_x + textLength) < 0 )
      _x = width;
  }

  // repaint and schedule the next step
  if(running && !done)
  {
	if( box != null )
	  box.reqRepaint();
	posted = true;
	postToEventThread( delay );
  }
}

} // ~MarqueeObjectPainter
