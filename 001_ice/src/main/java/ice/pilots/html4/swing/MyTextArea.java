/*
 * A JTextArea that sends each AWT event to the document view first. For arrow keys it offers
 * itself as the default action, and Tab key events are consumed before they are sent. Text taken
 * at focus gain is compared with the text at a permanent focus loss, and the element's change
 * event is fired when they differ. handleEvent runs Swing's default handling for a DOM event that
 * wraps an AWT event.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DTextAreaElement;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class MyTextArea
        extends JTextArea
        implements EventListener {
  private DocView docView;
  private DTextAreaElement text;

  // text at focus gain, compared on focus loss to fire the change event
  private String startValue;

  MyTextArea(int rows, int cols, DocView docView, DTextAreaElement text) {
    super(rows, cols);
    this.docView = docView;
    this.text = text;
  }

  public boolean isFocusTraversable() {
    return false;
  }
  public boolean isManagingFocus() {
    return true;
  }
  public boolean getFocusTraversalKeysEnabled() {
    return false;
  }
  public boolean isFocusable() {
    return true;
  }

  // forward event to docView
  protected void processEvent(AWTEvent e) {
    // The action stays null for every event other than an arrow key press or release.
    EventListener action = null;

    int id = e.getID();

    // arrow keys get this area as default action; tab keys are consumed
    if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
      boolean a = false;
      int kc = ((KeyEvent)e).getKeyCode();

      if (kc == KeyEvent.VK_UP || kc == KeyEvent.VK_DOWN ||
          kc == KeyEvent.VK_RIGHT || kc == KeyEvent.VK_LEFT)
        a = true;

      if (a)
        action = this;
      else {
        if (kc == KeyEvent.VK_TAB) {
          ((KeyEvent)e).consume();
        }
      }
    }
    // When def is false nothing below runs, so focus tracking also skips that event.
    boolean def = docView.onComponentEvent(this, e, action);
    if (def) {
      super.processEvent(e);

      // we need onchange behaviour for textareas
      if (id == java.awt.event.FocusEvent.FOCUS_GAINED) {
        // Only the first gain sets startValue. A temporary loss keeps it, so edits made across a
        // temporary loss still count.
        if (startValue == null) {
          startValue = getText();
        }
      } else if (id == FocusEvent.FOCUS_LOST) {
        FocusEvent fe = (FocusEvent)e;
        if (!fe.isTemporary()) {
          String tmp = getText();
          // For example, focus arrives with "ab", the user types "c" and leaves: "abc" differs, so
          // dispatchChange fires. Typing and then deleting back to "ab" fires nothing. If no gain
          // was recorded, startValue is null and any text counts as changed.
          if (!tmp.equals(startValue)) {
            text.dispatchChange();
          }
          startValue = null;
        }
      }
    }
  }

  /**
   * Calls JTextArea's processEvent directly, skipping this class's override so the event is not
   * sent to the document view again. It then marks the default as done.
   */
  public void handleEvent(Event event) {
    DOMEvent de = (DOMEvent) event;
    super.processEvent((AWTEvent) de.getSystemEvent());
    de.setDefaultDone();
  }
}
