/*
 * Shows an HTML checkbox input as a Swing check box whose checked and enabled state follow the DOM
 * element. Both values are copied at construction and again on every attribute change, with
 * setSelected called only when the selection differs. The check box's own mouse handling is cut
 * off. Other events pass to normal handling only when the document view's onComponentEvent
 * approves them.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

class FormInputCheckbox extends JCheckBox implements ObjectPainter, Movable {

  private DocView docView;
  private DInputElement element;
  private ObjectBox box;

  FormInputCheckbox(DocView docView, DElement e) {
    this.docView = docView;
    this.element = (DInputElement) e;
    setSelected(element.getChecked());
    checkAttributes();
    // A non-opaque check box paints no background of its own, so the page behind it shows through.
    setOpaque(false);
  }

  private void checkAttributes() {
    setEnabled(!element.getDisabled());
  }

  public void onElementAttrChange(DElement elem, DAttr attr) {
    checkAttributes();
    if (element.getChecked() != isSelected()) {
      setSelected(element.getChecked());
    }
  }

  protected void processMouseEvent(MouseEvent e) {
    // Consuming here replaces the inherited mouse handling, so a click does not toggle the
    // selection through Swing's button model.
    e.consume();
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

  public boolean isManagingFocus() {
    return true;
  }

  public void draw(Graphics g) {
  }

  public void syncDom(int x, int y, boolean visible) {
    setLocation(x, y);
    setVisible(visible);
  }

  protected void processEvent(AWTEvent e) {
    if (docView.onComponentEvent(this, e)) {
      super.processEvent(e);
    }
  }

}
