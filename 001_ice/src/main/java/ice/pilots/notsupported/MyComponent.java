package ice.pilots.notsupported;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

/**
 * Draws the pilot's output and, when enabled, a "Save content" button; the click test in
 * mouseClicked must match the rectangle drawn in paint.
 */
class MyComponent extends Component implements MouseListener{
  private boolean  showSaveButton  = false;
  private ThePilot p;

  MyComponent(ThePilot p){ 
    this.p = p;
    addMouseListener( this ); 
  }

  public void setShowSaveButton(boolean  im){ showSaveButton = im; }  
  
  public void paint(Graphics g){    
    Dimension d = getSize();
    // Keeps the pilot's size in step with the component so the pilot paints to the current bounds.
    if (d.width != p.getWidth() || d.height != p.getHeight()) { p.setSize(d.width, d.height);}
    p.paint(g);
    
    if (!showSaveButton) {return;}

    //paint the Save button
    g.drawRect(10,60,80,15);
    g.setFont(new Font("sans serif",Font.PLAIN,12));
    g.drawString("Save content ",15,72);
  }

  public void mouseEntered(MouseEvent e){}
  
  /** This method is invoked when the mouse exits the component */
  public void mouseExited(MouseEvent e){} 
  
  /** This method is invoked when the mouse has been clicked on the component */
  public void mouseClicked(MouseEvent e){
    if (!showSaveButton) {return;}
    // Strict bounds inside the 80x15 box at (10,60), so clicks on the border pixels are ignored.
    if (   e.getX() > 10 
        && e.getX() < 90 
        && e.getY() > 60 
        && e.getY() < 75){ 
      try{
        p.doSave();
      } catch (IOException ex){}
    }
  }
    
  /** This method is invoked when the mouse button has been pressed on the component */
  public void mousePressed(MouseEvent e){}

  /** This method is invoked when the mouse button has been released on the component */
  public void mouseReleased(MouseEvent e){}

}
