/*
 * A JList that sends each AWT event to the document view first and runs Swing's default handling
 * only when the view allows it. On a key press it also selects the first option whose label starts
 * with the typed character, before normal key handling runs.
 */
package ice.pilots.html4.swing;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

class MyList
        extends JList
{
  private DocView docView;
  
  MyList(DocView docView) {
    super();
    this.docView = docView;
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
  
  protected void processEvent(AWTEvent e) {
    // When this returns false the event is dropped entirely, so no mouse or key handling takes
    // place for it.
    boolean def = docView.onComponentEvent(this, e);
    if (def) {
      super.processEvent(e);
    }
  }
  
  /**
   * Reached only through super.processEvent, which means only when the document view allowed the
   * default. The list's own key bindings still run after the type-ahead.
   */
  protected void processKeyEvent(KeyEvent e) {
    int id = e.getID();
    if (id == KeyEvent.KEY_PRESSED) {
      processKeyPress(e);
    }
    super.processKeyEvent(e);
  }

  // selects the first option whose text starts with the typed character
  private void processKeyPress(KeyEvent e) {
    int keyChar = e.getKeyChar() ;
    ListModel m = getModel();
    // The lookup works only on models built from a select element. A miss returns -1 and leaves
    // the selection unchanged.
    if (keyChar != 0 && m instanceof OptionListModel) {
      OptionListModel mOpt = (OptionListModel) m;

      int index = mOpt.getIndexForChar(keyChar) ;
      if (index >= 0)
        setSelectedIndex(index);
    }
  }
}
