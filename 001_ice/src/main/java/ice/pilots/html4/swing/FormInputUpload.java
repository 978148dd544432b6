/*
 * Shows an HTML file input as a panel holding a text field and a Browse button that opens a file
 * chooser. Every document edit in the text field, including a path filled in by the chooser, is
 * written straight to the DOM element's value. Attribute changes copy readonly, disabled and value
 * back to the field. Focus events on the panel record the field text and dispatch a change when a
 * permanent loss finds it different.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormInputUpload extends JPanel implements ObjectPainter, DocumentListener, Movable,
    ActionListener {

  private DocView docView;
  private DInputElement element;
  private ObjectBox box;

  private JTextField tfield = null;
  private JButton button = null;
  private JInternalFrame fileframe = null;
  private JFileChooser dialog = null;

  private int maxLength = 100;
  private String startValue;

  FormInputUpload(DocView docView, DElement e) {
    this.docView = docView;
    this.element = (DInputElement) e;

    tfield = new JTextField();
    button = new JButton("Browse");
    // The chooser starts in the current working directory.
    dialog = new JFileChooser(".");
    fileframe = new JInternalFrame();

    // Runs before the document listener is attached, so the initial value copied into tfield is
    // not written back to the element.
    checkAttributes();

    int sz = element.getAttributeAsInt("size");
    if (sz <= 0)
      sz = 20;
    // No extra column is added here; the Browse button takes its own width in the East region.
    tfield.setColumns(sz);
    setLayout(new BorderLayout());
    add(tfield, "Center");
    add(button, "East");
    tfield.setBackground(Color.white);
    tfield.setFont(new Font("Monospaced", Font.PLAIN, 12));
    // With these masks enabled, focus, key and mouse events reach processEvent even without
    // listeners, and from there go to the document view.
    enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);

    button.addActionListener(this);
    tfield.getDocument().addDocumentListener(this);
  }

  private void checkAttributes() {
    tfield.setEditable(!element.getReadOnly());
    tfield.setEnabled(!element.getDisabled());

    int i = element.getMaxLength();
    // Any non-zero value from the element replaces the default of 100.
    if (i != 0) {
      maxLength = i;
    }
    String s = element.getValue();
    if (s != null && !s.equals(tfield.getText())) {
      tfield.setText(s);
    }
  }

  public void insertUpdate(final DocumentEvent e) {
    element.setValue(tfield.getText());
  }

  public void removeUpdate(final DocumentEvent e) {
    element.setValue(tfield.getText());
  }

  public void changedUpdate(final DocumentEvent e) {
    element.setValue(tfield.getText());
  }

  public void onElementAttrChange(DElement elem, DAttr attr) {
    checkAttributes();
  }

  public void dispose() {
    Container c = getParent();
    if (c != null) {
      c.remove(this);
    }
  }

  public void setBox(ObjectBox box) {
    this.box = box;
    docView.checkAwtTree(box, this);
  }

  public ObjectBox getBox() {
    return box;
  }

  public int getPrefWidth() {
    return getPreferredSize().width;
  }

  public int getPrefHeight() {
    return getPreferredSize().height;
  }

  public void setPainterSize(int w, int h) {
    setSize(w, h);
  }

  public boolean getFocusTraversalKeysEnabled() {
    return false;
  }

  public boolean isFocusable() {
    return true;
  }

  public boolean isFocusTraversable() {
    return false;
  }

  public void draw(Graphics g) {
    // The outline is drawn only while the panel is hidden; a visible panel lets its child
    // components paint. The rectangle stops one pixel short of the size, so 200 by 24 gives
    // corners 0,0 and 199,23.
    if (isVisible())
      return;
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
  }

  public void syncDom(int x, int y, boolean visible) {
    setLocation(x, y);
    if (!isValid())
      validate(); // we must be validated before painting
    setVisible(visible);
  }

  public void actionPerformed(ActionEvent e) {
    // Cancel or an error leaves the field unchanged. On approval, setText fires the document
    // listener, which passes the path on to the element.
    if (dialog.showDialog(fileframe, "Choose") != JFileChooser.APPROVE_OPTION)
      return;
    String filename = dialog.getSelectedFile().toString();
    tfield.setText(filename);
  }

  protected void processEvent(AWTEvent e) {
    if (docView.onComponentEvent(this, e)) {
      super.processEvent(e);
    }
  }

  protected void processFocusEvent(FocusEvent e) {
    int id = e.getID();
    if (id == FocusEvent.FOCUS_GAINED) {
      processFocusGained(e);
    } else if (id == FocusEvent.FOCUS_LOST) {
      processFocusLost(e);
    }
    super.processFocusEvent(e);
  }

  private void processFocusGained(FocusEvent e) {
    if (startValue == null) {
      // Reads the child text field, because the panel itself holds no text.
      startValue = tfield.getText();
    }
  }

  private void processFocusLost(FocusEvent e) {
    if (e.isTemporary())
      return;
    String tmp = tfield.getText();
    if (!tmp.equals(startValue)) {
      element.dispatchChange();
    }
    startValue = null;
  }

}
