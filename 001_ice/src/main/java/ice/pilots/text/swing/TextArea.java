/*
 * A non-editable Swing text area inside a scroll pane. The VisualComponent font and text accessors
 * act on the inner text area, not on the pane that holds it.
 */
package ice.pilots.text.swing;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

public class TextArea extends javax.swing.JScrollPane implements VisualComponent
{	
	private javax.swing.JTextArea text;
	
	public TextArea() {
		super();
		text = new javax.swing.JTextArea();
		text.setEditable(false);
		this.setViewportView(text);
	}			
	
	public Font getTheFont() {
		return text.getFont();	
	}
	
	public void setTheFont(Font f) {
		text.setFont(f);
	}

	public void setTheText(String s) {
		text.setText(s);
	}
}
