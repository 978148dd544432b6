/*
 * Shows an HTML radio input as a Swing radio button, optionally added to a shared ButtonGroup and
 * given a companion button named none. Selected and enabled state follow the element's checked and
 * disabled values on construction and on every attribute change. Mouse events are swallowed, so
 * Swing's click handling never changes the selection. dispose detaches the button from both its
 * container and its group.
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

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

class FormInputRadio extends JRadioButton implements ObjectPainter, Movable {

  private DocView docView;
  private DInputElement element;
  private ObjectBox box;
  private JRadioButton none;
  private ButtonGroup group;

  FormInputRadio(DocView docView, DElement e, JRadioButton none, ButtonGroup group) {
    this.docView = docView;
    this.element = (DInputElement) e;
    this.none = none;
    this.group = group;
    setSelected(element.getChecked());
    checkAttributes();
    setBorder(null);
    setOpaque(false);
    if (group != null) {
      group.add(this);
    }
  }

  private void checkAttributes() {
    setEnabled(!element.getDisabled());
  }

  public void onElementAttrChange(DElement elem, DAttr attr) {
    checkAttributes();
    if (isSelected() != element.getChecked()) {
      // Swing ignores an attempt to deselect a button that belongs to a ButtonGroup. So when this
      // button is selected but the element is unchecked, none is selected instead. In every other
      // mismatch, or when there is no none, the element's checked value is applied directly.
      if (isSelected() && none != null)
        none.setSelected(true);
      else
        setSelected(element.getChecked());
    }
  }

  protected void processMouseEvent(MouseEvent e) {
    e.consume();
  }

  public void dispose() {
    Container c = getParent();
    if (c != null) {
      c.remove(this);
    }
    // The group keeps its own list of member buttons, so the button is removed there too, not only
    // from the container.
    if (group != null) {
      group.remove(this);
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
