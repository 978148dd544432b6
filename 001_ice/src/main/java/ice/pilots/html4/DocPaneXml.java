/*
 * Connects an AWT pane to the HTML document: it turns AWT key and mouse input into DOM UI events
 * and hands layout, painting, selection and size queries to the bound CSSLayout. bind must run
 * before any other method, because nearly every method goes through the pilot or layout it stores.
 * processAwtKeyEvent maps each AWT key event to a DOM key event and passes it to uiEvent. uiEvent
 * copies modifiers and buttons, dispatches through the layout, synthesizes clicks from matching
 * press and release pairs, and tells the caller whether AWT processing should continue. A stored
 * document id lets checkDocumentId reject work meant for a document the viewport no longer shows.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DocPane;
import ice.storm.Viewport;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.EventListener;

public abstract class DocPaneXml extends DocPane {

    private ThePilot _pilot;
    private CSSLayout _cssLayout;

    private boolean _ieEmulation;
    /**
     * Set in bind and refreshed in do_clear; any mismatch with the viewport's current id makes
     * checkDocumentId return false.
     */
    private int _documentId;
    /**
     * Target of the latest mouse-down; a release on the same node turns it into a click and clears
     * it.
     */
    private DNode _pressed;

    final void bind(ThePilot pilot, CSSLayout cssLayout) {
        _pilot      = pilot;
        _cssLayout  = cssLayout;

        // The comparison is case-sensitive, so only the exact value "ie" turns on the emulated key
        // codes.
        _ieEmulation = "ie".equals(Defs.sysProperty("ice.browser.emulation"));
        _documentId = pilot.getPilotViewport().getDocumentId();

        // give the layout a reference back to this pane
        _cssLayout.docPane = this;
    }
    
    /**
     * Adopting the viewport's current id here is what lets checkDocumentId accept the new
     * document. Without a viewport, nothing is reset and the pane is not cleared.
     */
    final void do_clear() {
        Viewport viewport = _pilot.getPilotViewport();
         if (viewport != null){
             _documentId = viewport.getDocumentId();
             setCursor(java.awt.Cursor.DEFAULT_CURSOR);
             reqClear();
         }
    }
    
     public void revalidate(int x, int y, int w, int h) {
         // Inside a frameset, the frameset lays out its frames in the given area instead of this
         // pane taking those bounds.
         FramesetData fd = _pilot.framesetData;
         if (fd != null) {
             fd.layout(x, y, w, h);
         } else {
            setPaneBounds(x, y, w, h);
            revalidate();
         }
     }

    protected abstract void setPaneBounds(int x, int y, int w, int h);
     
    protected abstract void revalidate();
     
    protected abstract void init(int pw);
    protected abstract Component getPaneComponent();

    protected abstract ObjectPainter createFormControl(DElement ctl);
    protected abstract ObjectPainter createScroller();
    protected abstract Container createEmbeddedContainer(EmbeddedObject eobj, Component comp);
    protected abstract Component createFramesDividerComponent();

    protected abstract void checkAwtTree(ObjectBox canvas, Component comp);
    
     protected final boolean processAwtKeyEvent(Component c, KeyEvent awtEvent, EventListener action) {
         int awt_id = awtEvent.getID();
         
         // AWT pressed, released and typed events become DOM types 9, 10 and 8, which
         // DefaultActionHandler routes to onKeyDown, onKeyUp and onKeyPress.
         int dom_id;
         if(awt_id == java.awt.event.KeyEvent.KEY_PRESSED) dom_id = 9;
         else if(awt_id == java.awt.event.KeyEvent.KEY_RELEASED) dom_id = 10;
         else dom_id = 8;
 
         int dom_char;
         int dom_code;

         DOMUIEvent addEvent = null;

         // With emulation on, typed events carry the character as both code and char, and other
         // events carry both the key code and the key char. Enter is reported as 13, which
         // DefaultActionHandler accepts as KEY_SUBMIT2. Without emulation, typed events have code
         // 0 and other events have char 0.
         if(is_msie_event_emulation()) {
            if(awt_id == java.awt.event.KeyEvent.KEY_TYPED) {
                dom_char = awtEvent.getKeyChar();
                dom_code = dom_char;
            } else {
                int awt_code = awtEvent.getKeyCode();
                dom_code = awt_code;
                dom_char = awtEvent.getKeyChar();
                switch (awt_code) {
                case java.awt.event.KeyEvent.VK_F1:
                    if(awt_code == java.awt.event.KeyEvent.VK_F1) {
                        // F1 prepares an extra event of type 23, sent only after the key event
                        // itself has been handled.
                        addEvent = createDomUIEvent(23);
                    }
                    break;
                case java.awt.event.KeyEvent.VK_ENTER:
                    dom_code = 13;
                    break;
                case java.awt.event.KeyEvent.VK_DELETE:
                    dom_code = 46;
                    break;
                case java.awt.event.KeyEvent.VK_INSERT:
                    dom_code = 45;
                    break;
                }      
            }
         } else {
            if(awt_id == java.awt.event.KeyEvent.KEY_TYPED) {
                dom_code = 0;
                dom_char = awtEvent.getKeyChar();
            } else {
                dom_code = awtEvent.getKeyCode();
                dom_char = 0;
            }    
         }
                  
         DOMUIEvent uie = createDomUIEvent(dom_id);
         uie.setKeyCode(dom_code);
         uie.setCharCode(dom_char);

         boolean result = uiEvent(uie, awtEvent, action);
         // The extra event goes straight to the layout and only when the key event was not
         // cancelled.
         if(!uie.isDefaultCancelled()) {
             if(addEvent != null) _cssLayout.handleEvent(addEvent);
         }
         return result;
     }
         

    public final boolean uiEvent(DOMUIEvent uie, InputEvent awtEvent, EventListener action) {
         // A null action keeps any action the event already had; the synthesized click below
         // passes null and so carries none.
         if(action != null) {
             uie.setAction(action);
        }
        uie.setSystemEvent(awtEvent);
        uie.setAltKey(awtEvent.isAltDown());
        uie.setCtrlKey(awtEvent.isControlDown());
        uie.setShiftKey(awtEvent.isShiftDown());
        // Each pressed button adds a bit: button 1 adds 1, button 3 adds 2 and button 2 adds 4.
        // Buttons 1 and 3 held together therefore give 3, and all three give 7.
        int mods = awtEvent.getModifiers();
        short buttons = 0;
        if((mods  & awtEvent.BUTTON1_MASK) != 0) {
            if((mods  & awtEvent.BUTTON2_MASK) != 0) {
                if((mods  & awtEvent.BUTTON3_MASK) != 0)
                    buttons = 7;
                else
                    buttons = 5;
            } else {              
                if((mods  & awtEvent.BUTTON3_MASK) != 0)
                    buttons = 3;
                else
                    buttons = 1;
            }
        } else {
            if((mods  & awtEvent.BUTTON2_MASK) != 0) {
                 if((mods  & awtEvent.BUTTON3_MASK) != 0)
                    buttons = 6;
                else
                    buttons = 4;
            } else {              
                if((mods  & awtEvent.BUTTON3_MASK) != 0)
                    buttons = 2;
            }
        }
        uie.setMouseButtons(buttons);
        
        Component source = awtEvent.getComponent();
        // Recording the painting component lets DefaultActionHandler leave keys to a control that
        // handles its own typing.
        if(source instanceof ObjectPainter) {
            uie.setObjectPainter((ObjectPainter)source);
        }
        _cssLayout.handleEvent(uie);
        // a press and a release on the same element make a click
        if (uie.typeId == 3) {
            _pressed = uie.target;
        } else if (uie.typeId == 4 && uie.target == _pressed) {
            _pressed = null;
            DOMUIEvent click = createDomUIEvent(1);
            click.setClientCoords(uie.getClientX(), uie.getClientY(), 0, 0);
            // The click is dispatched recursively and copies only the client coordinates. A press
            // on one node and a release on another produce no click, and _pressed keeps the old
            // node until the next press.
            uiEvent(click, awtEvent, null);
        }
        switch(uie.typeId) {
        case 8:
            // The char code, possibly changed by DOM handlers, is written back into the AWT key
            // event. The cast relies on type 8 coming only from key events.
            KeyEvent keyEvent = (KeyEvent)awtEvent;
            keyEvent.setKeyChar((char) uie.getCharCode());
        }
        // Cancellation consumes the AWT event and returns false. Otherwise the result is true
        // unless a default action marked the event done.
        if (uie.isDefaultCancelled()) {
                awtEvent.consume();
                return false; 
        } else {
            return !uie.isDefaultDone(); 
        }
    }
     
     protected abstract void onNodeSelectCall(DNode node);
     protected abstract void onNodeBlurEvent(DOMUIEvent domEvent, DNode n);
     protected abstract void onNodeFocusEvent(DOMUIEvent domEvent, DNode n);

    /**
     * False when the pilot has no document, when there is no viewport, or when the viewport has
     * moved to another document since bind or do_clear.
     */
    public final boolean checkDocumentId() {
        Viewport viewport = _pilot.getPilotViewport();
        if (_pilot.getDocument() == null) {
            return false;
        }
        if (viewport != null && _documentId == viewport.getDocumentId()) {
            return true;
        }
        if (Debug.trace) {
            Debug.trace("Old id");
        }
        return false;
    }

    public boolean is_msie_event_emulation() { return _ieEmulation; }

    public final ThePilot getPilot() { return _pilot; }
    public final boolean isPilotDisposed() { return _pilot.isDisposed(); }

    public final int getDocWidth() {
        return _cssLayout.getWidth();
    }

    public final int getDocHeight() {
        return _cssLayout.getHeight();
    }

    public final void docLayout(int viewportWidth, int viewportHeight) {
        _cssLayout.layout(viewportWidth, viewportHeight);
    }

    public final void docPostLayout() {
        _cssLayout.postLayout();
    }

    public final void docClearSelection() {
        _cssLayout.clearSelection();
    }

    /**
     * The current scroll offsets are passed along with the four selection coordinates.
     */
    public final void docSetSelection(int x1, int y1, int x2, int y2) {
        int sx = getScrollX();
        int sy = getScrollY();
        _cssLayout.setSelection(x1, y1, x2, y2, sx, sy);
    }

    public final boolean docContainsFixedBoxes() {
        return _cssLayout.containsFixedBoxes();
    }

    public final void docPaint(Graphics g) {
        _cssLayout.paint(g);
    }

    public final void docPaintFixed(Graphics g) {
        _cssLayout.paintFixed(g);
    }

    public final DOMUIEvent createDomUIEvent(int id) {
        return (DOMUIEvent) _pilot.getDDocument().createDOMEvent(id);
    }

    public final ObjectPainter getNodePainter(DNode node) {
        return _pilot.getView().getNodePainter(node);
    }

    /**
     * The pilot's viewport is made active before the focus manager is told that the frame has
     * focus.
     */
    protected final void notifyFocusGain() {
        _pilot.viewportBecameActive();
        _cssLayout.getFocusManager().setFrameFocused(true);
    }

    protected final void notifyFocusLost() {
        _cssLayout.getFocusManager().setFrameFocused(false);
    }
}
