/*
 * Shows an HTML text input as a Swing text field, mirroring text, readonly, disabled and maxlength
 * to and from the DOM element. Document edits push the text to the element when it differs and
 * schedule a deferred cut to maxLength on the event thread. A selection made with the caret is
 * sent to the element as start and end offsets. On a permanent focus loss, a change event is
 * dispatched if the text differs from the text at focus gain. Arrow keys go to the document view
 * with this field as the DOM listener, so handleEvent can run Swing's default handling.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputText extends JTextField implements EventListener, ObjectPainter,
    DocumentListener, CaretListener, Movable {

  private DocView docView;
  private DInputElement element;
  private ObjectBox box;
  int maxLength = 10000;
  private String startValue;

  FormInputText(DocView docView, DElement e) {
    this.docView = docView;
    this.element = (DInputElement) e;
    // Runs before the document and caret listeners are added, so its setText of the initial value
    // is not written back to the element.
    checkAttributes();

    int sz = e.getAttributeAsInt("size");
    // Any size of 0 or below becomes 20. With the extra column added below, setColumns always gets
    // at least 2.
    if (sz <= 0)
      sz = 20;
    setColumns(sz + 1);

    // set FONT to Monospaced
    setFont(new Font("Monospaced", Font.PLAIN, 12));
    setOpaque(true);
    getDocument().addDocumentListener(this);
    addCaretListener(this);
  }

  private void checkAttributes() {
    setEditable(!element.getReadOnly());
    setEnabled(!element.getDisabled());
    int i = element.getMaxLength();
    if (i > 0) {
      maxLength = i;
    }
    String s = element.getValue();
    if (s != null && !s.equals(getText())) {
      setText(s);
    }
  }

  public void insertUpdate(final DocumentEvent e) {
    textValueChanged();
  }

  public void removeUpdate(final DocumentEvent e) {
    textValueChanged();
  }

  public void changedUpdate(final DocumentEvent e) {
    textValueChanged();
  }

  public void caretUpdate(CaretEvent e) {
    int caret = e.getDot();
    int selMark = e.getMark();
    // Only a real selection is reported, with the smaller offset first. Dot 7 and mark 3 gives
    // dispatchSelection(3, 7), the same as dot 3 and mark 7. A plain caret move, where dot equals
    // mark, dispatches nothing.
    if (caret != selMark) {
      int start, end;
      if (caret < selMark) {
        start = caret;
        end = selMark;
      } else {
        end = caret;
        start = selMark;
      }
      element.dispatchSelection(start, end);
    }
  }

  private void textValueChanged() {
    // truncate to maxLength later, outside the document notification
    docView.getPilot().getStorm().runOnEventThreadLater(new Runnable() {
      public void run() {
        String s = getText();
        // Example: with maxLength 5, the text "abcdefg" becomes "abcde" and a caret at 7 moves to
        // 5. The setText fires the listener once more, and that second check finds the text within
        // limits.
        if (s.length() > maxLength) {
          int cpos = getCaretPosition();
          if (cpos > maxLength) cpos = maxLength;
          s = s.substring(0, maxLength);
          setText(s);
          setCaretPosition(cpos);
        }
      }
    }, 0);
    String domString = element.getValue();
    String s = getText();
    // Skips setValue when the element already holds this text, as happens after checkAttributes
    // copied the element's value into the field.
    if (!s.equals(domString)) {
      element.setValue(s);
    }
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
    EventListener action = null; // DOM event we dispatch as well
    int id = e.getID();
    if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
      KeyEvent ke = (KeyEvent) e;
      int kc = ke.getKeyCode();
      if (kc == KeyEvent.VK_UP || kc == KeyEvent.VK_DOWN || kc == KeyEvent.VK_RIGHT
          || kc == KeyEvent.VK_LEFT) {
        action = this;
      }
    }
    if (docView.onComponentEvent(this, e, action)) {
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
      startValue = getText();
    }
  }

  private void processFocusLost(FocusEvent e) {
    // A temporary loss keeps startValue, so the change check covers the whole edit.
    if (e.isTemporary())
      return;
    String tmp = getText();
    if (!tmp.equals(startValue)) {
      element.dispatchChange();
    }
    startValue = null;
  }

  public void handleEvent(Event event) { // for DOMEvent dispatches
    DOMEvent de = (DOMEvent) event;
    // Replays the original AWT event through JTextField's handling, bypassing the onComponentEvent
    // gate in this class, then marks the DOM default action done.
    super.processEvent((AWTEvent) de.getSystemEvent());
    de.setDefaultDone();
  }

}
