/*
 * Shows an HTML textarea element as a scrollable JTextArea and mirrors it both ways. Rows and
 * columns come from the element's attributes, with fallbacks for negative values. Each document
 * edit writes the whole text into the element's value. Attribute changes copy the read-only state,
 * and also the value when it differs from the text shown. A caret move that leaves a non-empty
 * selection sends the selected range to the element.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormTextArea
    extends JScrollPane
    implements ObjectPainter, DocumentListener, CaretListener, Movable
{
  private DocView docView;
  private DTextAreaElement text;
  private ObjectBox box;
  private JTextArea textArea;

  FormTextArea(DocView docView, DElement e) {
    super();
    
    this.docView = docView;
    this.text = (DTextAreaElement)e;

    // A negative value falls back to 3 rows or 20 columns; zero is kept as it is.
    int rows = e.getAttributeAsInt("rows");
    int cols = e.getAttributeAsInt("cols");

    if (rows < 0) {
      rows = 3;
    }
    if (cols < 0) {
      cols = 20;
    }

    textArea = new MyTextArea(rows, cols, docView, text);
    
    this.setViewportView(textArea);

    // The value is copied before any listener is attached, so the first setText does not write
    // back to the element.
    copyAttributes();
    // Puts the caret at the start of the text rather than where setText left it.
    textArea.setCaretPosition(0);

    textArea.getDocument().addDocumentListener(this);
    textArea.addCaretListener(this);
    
    this.setOpaque(true);
  }

  /**
   * A null value leaves the text as it is. Equal text is not set again, because setText fires the
   * document listeners, which would write the same value back, and it also moves the caret.
   */
  private void copyAttributes() {
    boolean edit = !text.getReadOnly();
    textArea.setEditable(edit);
    String s = text.getValue();
    if (s != null && s.equals(this.textArea.getText()) == false) {
      this.textArea.setText(s);
    }
  }

  // *** DocumentListener interface

  public void insertUpdate(DocumentEvent e) {
    // Each edit writes the whole text, not only the part that changed.
    text.setValue(textArea.getText());
  }
  public void removeUpdate(DocumentEvent e) {
    text.setValue(textArea.getText());
  }
  public void changedUpdate(DocumentEvent e) {
    text.setValue(textArea.getText());
  }

  // *** end interface

  public void onElementAttrChange(DElement elem, DAttr attr) {
    copyAttributes();
  }

  // *** CaretListener interface

  public void caretUpdate(CaretEvent e) {

    // The dot is the caret position and the mark is where the selection began. They are ordered so
    // that start is not greater than end: a drag from 10 back to 4 gives start 4 and end 10. Equal
    // values mean there is no selection, and nothing is sent.
    int caret = e.getDot();
    int selMark = e.getMark();
    if (caret != selMark) {
      int start, end;
      if (caret < selMark) {
	start = caret;
	end = selMark;
      } else {
	end = caret;
	start = selMark;
      }

      text.dispatchSelection(start, end);
    }
  }

  // *** end interface
  
  public void setFont(Font f) {
    super.setFont(f);
    // The null check covers calls made before the constructor assigns textArea.
    if (textArea != null)
      textArea.setFont(f);
  }
  public void setBackground(Color c) {
    super.setBackground(c);
    if (textArea != null)
      textArea.setBackground(c);
  }
  public void setForeground(Color c) {
    super.setForeground(c);
    if (textArea != null)
      textArea.setForeground(c);
  }

  public void dispose() {
    Container c = this.getParent();
    if (c != null)
      c.remove(this);
  }

  /**
   * Unlike the select list, attaching a box does not copy anything from the element again.
   */
  public void setBox (ObjectBox box) {
    this.box = box;
    docView.checkAwtTree(box, this);
  }

  public ObjectBox getBox () {
    return box;
  }

  public int getPrefWidth () {
    return getPreferredSize().width;
  }

  public int getPrefHeight () {
    return getPreferredSize().height;
  }

  public void setPainterSize(int w, int h) {
    setSize(w, h);
  }

  /**
   * The area can take focus but is not a traversal stop, and Tab reaches it as an ordinary key
   * event.
   */
  public boolean getFocusTraversalKeysEnabled() {
    return false;
  }
  public boolean isFocusable() {
    return true;
  }
  public boolean isFocusTraversable() {
    return false;
  }
  public boolean isManagingFocus() {
    return true;
  }
  
  public void draw(Graphics g) {
  }
  
  public void syncDom(int x, int y, boolean visible) {
    setLocation(x, y);
    setVisible(visible);
  }
}
