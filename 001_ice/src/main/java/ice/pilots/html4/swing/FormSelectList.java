/*
 * Shows an HTML select element as a scrollable Swing list and keeps the list and the element in
 * step both ways. Options reach the list through an OptionListModel. The element's selection is
 * copied into the list when the list is built, when the option structure changes, when the
 * selection changes and when a box is attached. User selections go back through valueChanged,
 * which compares each option with its row. While the view is being rewritten from the element, the
 * ignoreItemChange flag is raised so that those selection events are not sent back. Font and
 * colour setters also apply to the inner list, and syncDom places the component.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the select element's painter and as a Movable child, so the surrounding layout positions
 * it through getBox and syncDom.
 */
class FormSelectList
    extends JScrollPane 
    implements DSelectElement.SelectPainter, ListSelectionListener, Movable
{
  private DocView docView;
  private DSelectElement sel;
  private ObjectBox box;
  private JList list;

  // set while the view is being updated from the DOM, so that the resulting
  // selection events are not sent back to the DOM
  private boolean ignoreItemChange;
  
  /**
   * The cast requires e to be a DSelectElement. The listener is added last, so loading the options
   * here sends nothing to the element.
   */
  FormSelectList(DocView docView, DElement e, int numRows) {
    super();
    
    this.docView = docView;
    this.sel = (DSelectElement)e;

    list = new MyList(docView);

    this.list.setVisibleRowCount(numRows);

    // Only one row can be chosen unless the element's multiple flag is set; then any set of rows
    // can be chosen.
    int selMode = ListSelectionModel.SINGLE_SELECTION;

    if (sel.getMultiple())
      selMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;

    list.setSelectionMode(selMode);
    
    copyOptionsToView();

    this.setViewportView(list);

    list.addListSelectionListener(this);
  }
    
  // **************************************************************************
  // *****************************  Mirroing the DOM  *************************
  // **************************************************************************


  private void copyOptionsToView() {
    // The flag also covers the model swap, because JList.setModel clears the selection and fires
    // selection events.
    ignoreItemChange = true;
    list.setModel(new OptionListModel(sel));
    checkAttributes();
    ignoreItemChange = false;
    // This must run after the swap, since the new model starts with nothing selected.
    updateSelection();
  }

  private void updateSelection() {
    ignoreItemChange = true;
    
    list.clearSelection();
    
    // In multiple mode each selected option is added at its position. In single mode only the
    // element's selected index is used, and a negative index leaves nothing selected.
    if (list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
      
      DOptionElement opt = sel.firstDOption();
      int i = 0;
      while (opt != null) {
        if (opt.getSelected()) {
          list.addSelectionInterval(i,i);
        }
        opt = sel.nextDOption(opt);
        i++;
      }
    }
    else {
      int index = sel.getSelectedIndex();
      if (index >= 0) {
        list.addSelectionInterval(index,index);
      }
    }
    ignoreItemChange = false;
  }

  private void checkAttributes() {
    list.setEnabled(!sel.getDisabled());
  }

  // *** ListSelectionListener interface

  public void valueChanged(ListSelectionEvent e) {
    // Pass to the DOM every option whose selection differs from the list
    if (!ignoreItemChange) {
      // Options are walked in step with the rows. For example, if row 2 is selected in the list
      // but option 2 is not selected in the element, setSelectedIndexByUser(2) is called.
      DOptionElement opt = sel.firstDOption();
      int i = 0;
      while (opt != null) {
        if (opt.getSelected() != list.isSelectedIndex(i)) {
          sel.setSelectedIndexByUser(i);
        }
        opt = sel.nextDOption(opt);
        i++;
      }
    }
  }

  // *** end interface

  public void onElementAttrChange(DElement elem, DAttr attr) {
    checkAttributes();
  }
  
  /**
   * A change in the options rebuilds the model, so the row count and labels match the element
   * again.
   */
  public void onOptionStructChange() {
    copyOptionsToView();
  }
  
  public void onOptionSelectionChange() {
    updateSelection();
  }
  
  public void onOptionAttrChange(DOptionElement opt, DAttr attr) {
  }
  
  // *** END *** Mirroing the DOM  *************************
  
  
    
  public void setFont(Font f) {
    super.setFont(f);
    // The null check covers calls made before the constructor assigns list.
    if (list != null)
      list.setFont(f);
  }
  public void setBackground(Color c) {
    super.setBackground(c);
    if (list != null)
      list.setBackground(c);
  }
  public void setForeground(Color c) {
    super.setForeground(c);
    if (list != null)
      list.setForeground(c);
  }

  public void dispose() {
    Container c = this.getParent();
    if (c != null)
      c.remove(this);
  }
  
  /**
   * A non-null box reloads the options and the selection from the element. A null box is only
   * stored.
   */
  public void setBox (ObjectBox box) {
    this.box = box;
    docView.checkAwtTree(box, this);
    if (box != null) {
      copyOptionsToView();
    }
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
   * The list can take focus, but it is not a traversal stop, and traversal keys are disabled so
   * that Tab reaches it as an ordinary key event.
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


  public void draw (Graphics g) {
  }

  /**
   * The coordinates and visibility come from the element's box.
   */
  public void syncDom(int x, int y, boolean visible) {
    setLocation(x, y);
    setVisible(visible);
  }
}
