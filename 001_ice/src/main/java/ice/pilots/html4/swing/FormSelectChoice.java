/*
 * Shows an HTML select element as a Swing combo box whose items come from an OptionListModel built
 * over the DSelectElement. The model is rebuilt when the option structure changes and whenever a
 * non-null layout box is set. The element's selected index is copied into the combo box on
 * selection changes. The model's ignoreItemChange flag is held true while the view sets that index
 * and is false otherwise.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;

import javax.swing.JComboBox;

class FormSelectChoice extends JComboBox implements
    DSelectElement.SelectPainter, Movable {

  private DocView docView;
  private DSelectElement sel;
  private ObjectBox box;
  private OptionListModel listModel;

  FormSelectChoice(DocView docView, DElement e) {
    this.docView = docView;
    this.sel = (DSelectElement) e;
    copyOptionsToView();
  }

  private void copyOptionsToView() {
    listModel = new OptionListModel(sel);
    setModel(listModel);
    checkAttributes();
    listModel.ignoreItemChange = false;
    updateSelection();
  }

  private void updateSelection() {
    listModel.ignoreItemChange = true;
    int index = sel.getSelectedIndex();
    // An index outside 0 to item count minus one, such as -1, or 5 with 5 items, leaves the
    // current selection as it is.
    if (index >= 0 && index < getItemCount()) {
      setSelectedIndex(index);
    }
    listModel.ignoreItemChange = false;
    // the model reads the element, so the view shows its choice once repainted
    repaint();
  }

  private void checkAttributes() {
    setEnabled(!sel.getDisabled());
  }

  public void onElementAttrChange(DElement elem, DAttr attr) {
    checkAttributes();
  }

  public void onOptionSelectionChange() {
    updateSelection();
  }

  public void onOptionAttrChange(DOptionElement opt, DAttr attr) {
  }

  public void onOptionStructChange() {
    copyOptionsToView();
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
    // Rebuilding here makes the items match the element's options at the moment the view attaches
    // a box.
    if (box != null) {
      copyOptionsToView();
    }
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

  public void addNotify() {
    super.addNotify();
    // Once attached to a parent, the older setNextFocusableComponent call points onward focus from
    // the combo box at its container.
    setNextFocusableComponent(getParent());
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
