/*
 * AWT component that displays an NSPilot and, when enabled, paints a save button near its top left
 * corner, handling clicks on it by asking the pilot to save. Button bounds are computed during
 * paint and read by mouseClicked.
 */
package com.novell.application.webbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

class MyComponent 
	extends Component
	implements MouseListener 
{ 
	private boolean showSaveButton = false;
	private NSPilot pilot;
	int buttonx = 10;
	int buttony = 10;
	int buttonwidth = 0;
	int buttonheight = 0;

		MyComponent(NSPilot pilot) 
		{ 
			this.pilot=pilot; 
			addMouseListener(this);
		} 

	  public void setShowSaveButton(boolean onOff)
	  {
	  	this.showSaveButton = onOff;
	  }

		public void paint(Graphics g) 
		{ 
			Dimension dim = getSize(); 
			String imageText = Shell.resources.getString("saveContents");
			
			// Keeps the pilot's own width and height equal to this component's size before the
			// pilot paints.
			if ((dim.width != pilot.getWidth()) || (dim.height != pilot.getHeight())) 
			{
				pilot.setSize(dim.width, dim.height);}
			pilot.paint(g); 
			
			//
			//	show the save button ONLY if we are not an image
			//
			if( !showSaveButton )
			  return;
			
			g.setFont( new Font("dialog", Font.PLAIN, 12));
			FontMetrics m = g.getFontMetrics();
			// Button size follows the text: an ascent of 12 and a text width of 80 give a 90 by 22
			// box at 10,10.
			buttonheight = m.getMaxAscent()+10;
			buttonwidth = m.stringWidth(imageText) + 10;
			g.setColor(Color.lightGray);
			g.fillRect(buttonx,buttony,buttonwidth,buttonheight);

			g.setColor(Color.black);
			g.drawRect(buttonx,buttony,buttonwidth,buttonheight);
			
			g.drawString(imageText,buttonx+5,buttony+buttonheight-5);

		} 
		public void mouseEntered(MouseEvent e) 
		{}
		public void mouseExited(MouseEvent e) 
		{}
		public void mouseClicked(MouseEvent e) 
		{
			if( !showSaveButton )
			  return;
			
			// Bounds are exclusive and come from the last paint, so before the first paint the
			// width is 0 and no click hits; with the 90 by 22 example x must lie strictly between
			// 10 and 100.
			if ((e.getX() > buttonx) && (e.getX() < (buttonx + buttonwidth))
				&& (e.getY() > buttony) && (e.getY() < (buttony + buttonheight))) {
				try {
					pilot.doSave();
				}
				catch (IOException ioe) {
					// a failed save is told
					javax.swing.JOptionPane.showMessageDialog( this, ioe.getMessage( ) );
				}
			}
		}
		public void mousePressed(MouseEvent e) 
		{}
		public void mouseReleased(MouseEvent e) 
		{}
	}
