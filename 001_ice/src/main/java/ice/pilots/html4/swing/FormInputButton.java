/*
 * Shows an HTML input element as a Swing push button that the document view places and moves. The
 * label is the element's value when it has one, otherwise the type string given to the
 * constructor. Enabled state follows the element's disabled attribute. An attribute change that
 * alters the value relabels the button and asks the layout box to reflow. Events reach the
 * button's own handling only when the document view's onComponentEvent returns true.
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

import javax.swing.JButton;

class FormInputButton extends JButton implements ObjectPainter, Movable {

  private DocView docView;
  private DInputElement element;
  private ObjectBox box;

  FormInputButton(DocView docView, DElement e, String type) {
    super(type);
    this.docView = docView;
    this.element = (DInputElement) e;
    String v = element.getValue();
    if (v != null) {
      setText(v);
    }
    checkAttributes();
  }

  private void checkAttributes() {
    setEnabled(!element.getDisabled());
  }

  public void onElementAttrChange(DElement elem, DAttr attr) {
    String s = element.getValue();
    if (s != null && !s.equals(getText())) {
      setText(s);
      // A new label can change the preferred size, so the box is invalidated and a reflow
      // requested. This path needs setBox to have been called first, since box starts out null.
      box.invalidate();
      box.reqReflow();
    } else {
      checkAttributes();
    }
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
