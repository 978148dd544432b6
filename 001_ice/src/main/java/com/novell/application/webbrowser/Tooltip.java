/*
 * Tooltip window that listens to DOM mouse events, finds the title or alt text above the pointer,
 * hides itself when there is none, and otherwise schedules a Shower that fills, sizes and places
 * the window. currentTooltipNode is shared between handleEvent and Shower, so a delayed Shower
 * shows only if the pointer is still over the same node.
 */
package com.novell.application.webbrowser;

import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MouseEvent;

public class Tooltip extends Window 
	implements EventListener
{
  private StormBase storm;
  private MultiLabel myLabel;
  private Node currentTooltipNode;

  public Tooltip(Frame frame, StormBase storm)
  {
  	super(frame);

  	this.storm = storm;

  	setSize(200, 30);
  	setBackground(new Color(255, 255, 225));
  	enableEvents(0);

  	myLabel = new MultiLabel();
  	myLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
  	add(myLabel);
  }

  public void dispose()
  {
  	// Clearing the node makes any pending Shower skip the disposed window.
  	currentTooltipNode = null;
  	super.dispose();
  }

  public void handleEvent(Event ev)
  {
  	MouseEvent m = (MouseEvent)ev;
  	String type = m.getType();
  	Node target = (Node)m.getTarget();

  	if (!type.equals("mouseover") && !type.equals("mouseout"))
  		return;
  	
  	//
  	//	look for an enclosing node that has either a title or an alt
  	//		attribute.
  	//
  	String title = "";
  	Node tooltipnode = target;
		// The walk goes on to the root and each element whose lookup is non-null overwrites title,
		// so the outermost one wins; with none found, tooltipnode stays the event target and title
		// stays empty, which hides the window.
		while (target != null) 
		{
			if( target instanceof Element ) 
			{
				Element te = (Element) target;
				String s = te.getAttribute("title");
				if (s == null)
					s = te.getAttribute("alt");

				if (s != null) 
				{
					title = s.trim();
					tooltipnode = target;
				}
			}
			
			target = target.getParentNode();
		}
  	

  	//
  	//	if there's any sign of an enclosing tool tip then show it
  	//
  	if( currentTooltipNode != tooltipnode )
  	{
  		currentTooltipNode = tooltipnode;
  		if( (currentTooltipNode == null) || title.equals("") )
  		{
  			setVisible(false);
  			return;
  		}
  	}
		else
		{
			return;
		}

		// The second argument, 500, delays the show; any node change before it runs makes Shower
		// skip.
		storm.runOnEventThreadLater( new Shower( this, tooltipnode, title, m.getScreenX(), m.getScreenY() ), 500 );
  }

  static class Shower implements Runnable
  {
  	Tooltip master;
  	Node tooltipNode;
  	String title;
  	int eventX;
  	int eventY;
  	Shower( Tooltip master, Node tooltipNode, String title, int eventX, int eventY )
  	{
	  	this.master = master;
  		this.tooltipNode = tooltipNode;
  		this.title = title;
  		this.eventX = eventX;
  		this.eventY = eventY;
  	}
  	public void run()
  	{
  		if( this.master.currentTooltipNode == this.tooltipNode )
  		{
				master.myLabel.setText(title, true);
				master.myLabel.invalidate();
				master.invalidate();
				master.pack();
				// Placed 5 pixels right of and below the pointer's screen position.
				master.setLocation(eventX + 5, eventY + 5);
  			master.setVisible(true);
  		}
  	}
  }
}
