/*
 * A read-only AWT text area whose VisualComponent font and text accessors pass straight through to
 * the inherited AWT methods.
 */
package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

public class TextArea extends java.awt.TextArea implements VisualComponent
{
	public TextArea() {
		super();
		setEditable(false);
	}			
	
	public Font getTheFont() {
		return getFont();	
	}
	
	public void setTheFont(Font f) {
		setFont(f);
	}
	
	public void setTheText(String s) {
		setText(s);
	}
}
