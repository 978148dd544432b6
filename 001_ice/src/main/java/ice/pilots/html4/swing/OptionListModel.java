/*
 * A list and combo-box model that reads option labels from a select element each time they are
 * asked for. The size is the option count, and each row is the label of the option at that index.
 * setSelectedItem selects, as a user action, the first option whose label equals the given item,
 * but only while ignoreItemChange is false. getIndexForChar finds an option by its first character
 * for type-ahead.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

class OptionListModel
        extends AbstractListModel
        implements ComboBoxModel
{
  DSelectElement sel;
  /**
   * The flag starts true, and while it is true setSelectedItem ignores every call.
   */
  boolean ignoreItemChange = true;

  OptionListModel(DSelectElement sel) {
    this.sel = sel;
  }

  // *** ComboBoxModel interface

  public Object getSelectedItem() {
    // Returns the label of the element's selected option, or null when no option is selected.
    DOptionElement opt = sel.getSelectedDOption();
    if (opt != null) {
      return opt.getTextOrEmptyString();
    }
    return null;
  }
  public void setSelectedItem(Object o) {
    if (!ignoreItemChange && o != null) {
      String s = o.toString();
      DOptionElement opt = sel.firstDOption();
      int i = 0;
      while (opt != null) {
        // Matching is by label, so when labels repeat the first such option is selected.
        if (s.equals(opt.getTextOrEmptyString())) {
          sel.setSelectedIndexByUser(i);
          break;
        }
        opt = sel.nextDOption(opt);
        i++;
      }
    }
  }
  // *** end interface

  public int getSize() {
    return sel.getLength();
  }
  public Object getElementAt(int index) {
    String s = null;
    // An index with no option gives null.
    DOptionElement opt = sel.getDOption(index);
    if (opt != null)
      s = opt.getTextOrEmptyString();
    return s;
  }

  int getIndexForChar(int keyChar) {
    // Subtracting 32 turns ASCII 'a'..'z' into 'A'..'Z' (97 becomes 65) on both sides. For
    // example, typing 'b' finds whichever of "Banana" or "blue" comes first. Other characters must
    // match exactly, and empty labels are skipped.
    if (keyChar >= 'a' && keyChar <= 'z')
      keyChar -= 32;
    DOptionElement opt = sel.firstDOption();
    int i = 0;
    while (opt != null) {
      String s = opt.getTextOrEmptyString() ;
      if (s.length() > 0) {
        char c = s.charAt(0) ;
        // always matches case insensitively for latin a-z
        if (c >= 'a' && c <= 'z')
          c -= 32;
        if (c == keyChar)
          return i;
      }
      opt = sel.nextDOption(opt);
      i++;
    }
    return -1;
  }
}
