/*
 * Turns DOM events from the document into default browser behaviour: following and previewing
 * links, clicking inputs, moving focus with the mouse, Tab, arrow and access keys, keyboard
 * scrolling, copying to the clipboard and zooming. handleEvent first lets any per-event action
 * listener run, then dispatches on the event's type id to one handler per event kind. Focus
 * changes go to a shared FocusManager that is also registered with the CSSLayout, and scrolling
 * goes to a ScrollHandler. An optional FocusExitHandler is asked to take focus out of the document
 * when Tab or an arrow key finds nowhere left to go. The Ctrl state of the latest UI event is kept
 * in a field, and direction-key handling reads it.
 */
package ice.pilots.html4;

import ice.storm.DocPane;
import ice.util.Defs;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 *  Implements default actions that respond to events (such as following a 
 *  link in response to a mouse-click). If a default action handled the
 *  event, then it "uses" that event and prevents subsequent default actions
 *  from getting that event.
 *  <p>
 *  This class also implements the focus model. This is notified of mouse/key
 *  events as defined by the focus model, and changes the focus. It delegates
 *  the actual focus work to the FocusManager.
 */
class DefaultActionHandler implements DefaultEventHandler {
    
    final static int KEY_TAB = 9; 
    /**
     * Never compared with an incoming key code here; it is only passed to focusExit so the exit
     * handler can tell a backward Tab from KEY_TAB.
     */
    final static int KEY_SHIFTTAB = 411;
    final static int KEY_HELP = 112;      // java.awt.KeyEvent.VK_F1;
    final static int KEY_ACTION = 32;     // VK_SPACE
    final static int KEY_SUBMIT = 10;     // VK_ENTER;
    final static int KEY_SUBMIT2 = 13;
    
    final static int KEY_UP = 38; //  java.awt.KeyEvent.VK_UP;
    final static int KEY_DOWN = 40; //  java.awt.KeyEvent.VK_DOWN;
    final static int KEY_LEFT = 37; //  java.awt.KeyEvent.VK_LEFT;
    final static int KEY_RIGHT = 39; //  java.awt.KeyEvent.VK_RIGHT;
    final static int KEY_PGDOWN = 0x22; //  java.awt.KeyEvent.VK_PAGE_DOWN;
    final static int KEY_PGUP = 0x21;   //  java.awt.KeyEvent.VK_PAGE_UP;
    final static int KEY_END = 0x23;       //  java.awt.KeyEvent.VK_END
    final static int KEY_HOME = 0x24;      //  java.awt.KeyEvent.VK_HOME

    /**
     * Supplies the layout, document, view, doc pane, selection and navigation used by every
     * handler below.
     */
    ThePilot pilot;
    FocusManager focusManager;
    /**
     * Stays null until setFocusExitHandler is called; while null, Tab and arrow keys never hand
     * focus outside the document.
     */
    FocusExitHandler focusExitHandler = null;
    ScrollHandler scrollHandler;
    
    /**
     * pilot.getCSSLayout() must already return a layout, because the chosen focus manager is
     * installed on it here so that layout and handler share one instance. The two system
     * properties are read once, at construction: "ice.browser.directionFocus" equal to "true" (any
     * case) selects DirectionFocusManager, and "ice.browser.scroll" equal to "smooth" selects
     * SmoothScrollHandler; any other value, or a missing one, gives the plain class.
     */
    DefaultActionHandler(ThePilot pilot) {
        this.pilot = pilot;
        CSSLayout cssLayout = pilot.getCSSLayout();
        String focusMode = Defs.sysProperty("ice.browser.directionFocus");
        if (focusMode != null && focusMode.equalsIgnoreCase("true")) {
            focusManager = new DirectionFocusManager(pilot.getDDocument(), cssLayout, pilot);
        } else {
            focusManager = new FocusManager(pilot.getDDocument(), cssLayout, pilot);
        }
        cssLayout.setFocusManager(focusManager);
        String scrollMode = Defs.sysProperty("ice.browser.scroll");
        if (scrollMode != null && scrollMode.equalsIgnoreCase("smooth")) {
            scrollHandler = new SmoothScrollHandler(pilot);
        } else {
            scrollHandler = new ScrollHandler(pilot);
        }
    }
    
    /**
     * A null or empty selection leaves the system clipboard untouched. The StringSelection is
     * passed as both the contents and their owner.
     */
    private void copySelectedToClipboard() {
        String text = pilot.getSelectedText();
        if ((text != null) && (text.length() > 0)) {
            Clipboard cl = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection sel = new StringSelection(text);
            cl.setContents(sel, sel);
        }
    }


    protected boolean isTabKey(long key) {
        return key == KEY_TAB;
    }
    
    protected boolean isActionKey(long key) {
        return key == KEY_ACTION;
    }

    protected boolean isFormSubmitKey(long key) {
        return key == KEY_SUBMIT || key == KEY_SUBMIT2;
    }

    protected boolean isDirectionKey(long key) {
        return 
            key == KEY_UP ||
                key == KEY_DOWN ||
                key == KEY_LEFT ||
                key == KEY_RIGHT;
    }

    /**
     * Rewritten from the Ctrl flag of every UI event in handleEvent, so it always reflects the
     * event being handled; while true, doDirectionKey skips both of its focus-moving steps and
     * only scrolls or exits.
     */
    private boolean shouldScrollOnly = false; 
    protected boolean scrollOnly() { return shouldScrollOnly; }

    private boolean shouldFocusOnly = false; 
    protected boolean focusOnly() { return shouldFocusOnly; }

    /** changes the layout zoom by the given amount */
    private void changeZoom(int factor) {
        CSSLayout cssLayout = pilot.getCSSLayout();
        cssLayout.setLayoutZoom(cssLayout.getLayoutZoom() + factor);
    }
    
    public void handleEvent(Event domEvent) {

        DOMEvent de = (DOMEvent) domEvent;
        // An event already marked default-done gets no default action at all, not even the
        // per-event action.
        if (de.isDefaultDone()) {
            return; 
        }
        EventListener eventAction = de.getAction();
        // The per-event action, attached in DocPaneXml.uiEvent, runs before any built-in behaviour
        // and can suppress it by marking the event default-done.
        if (eventAction != null) {
            eventAction.handleEvent(de);
            if (de.isDefaultDone()) {
                return; 
            }
        }

        if (de instanceof DOMUIEvent) {
            shouldScrollOnly = ((DOMUIEvent) de).getCtrlKey();
        }

        // Type ids not listed here, for example 2, fall through with no default action. The casts
        // assume that every listed id is produced as a DOMUIEvent.
        switch(de.typeId) {
            case 1:
                onClick((DOMUIEvent) de);
                break;
            case 3:
                onMouseDown((DOMUIEvent) de);
                break;
            case 4:
                onMouseUp((DOMUIEvent) de);
                break;
            case 5:
                onMouseOver((DOMUIEvent) de);
                break;
            case 6:
                onMouseMove((DOMUIEvent) de);
                break;
            case 7:
                onMouseOut((DOMUIEvent) de);
                break;
            case 8:   
                onKeyPress((DOMUIEvent) de);
                break;
            case 9:
                onKeyDown((DOMUIEvent) de);
                break;
            case 10:
                onKeyUp((DOMUIEvent) de);
                break;
            case 21:
                onFocus((DOMUIEvent) de);
                break;
            case 22:
                onBlur((DOMUIEvent) de);
                break;
        }
    }

    private void onMouseMove(DOMUIEvent de) {
        mouseAction(de);
    }

    private void onMouseOver(DOMUIEvent de) {
        mouseAction(de);
    }

    private void onMouseOut(DOMUIEvent de) {
        mouseAction(de);
    }
    
    /**
     * The nearest ancestor with name id 15 is preferred to the node that was hit. From there the
     * event chain is climbed to the first focusable DElement. If none is found, target ends as
     * null, so a press on a non-focusable area clears the focus.
     */
    private void onMouseDown(DOMUIEvent de) {
        
        DNode clicked = (DNode) de.getTarget();
        DNode target = getButtonBox(clicked);
        if (target == null) {
            target = clicked;
        }
        while (target != null) {
            if (target instanceof DElement) {
                DElement delem = (DElement)target;
                if (delem.isFocusable()) {
                    break;
                }
            }
            target = (DNode) DDocument.getEventChainParent(target, de);
        }
        
        focusManager.setFocusedBox(target);

    }
    
    /**
     * Climbs DOM parents, not the event chain, and gives up on reaching a node with name id 13 or
     * running off the root; it returns null in both cases.
     */
    private DNode getButtonBox(DNode n) {
        while (n != null && n.getNameId() != 13) {
            if (n.getNameId() == 15) {
                return n;
            }
            n = (DNode)n.getParentNode();
        }
        return null;
    }
    
    private void onMouseUp (DOMUIEvent de) {
        
    }

    private void onClick(DOMUIEvent de) {
        mouseAction(de);
    }

    /**
     * Holds the last Tab direction as the key code plus one for Shift: 9 for Tab, 10 for
     * Shift-Tab, and -1 for none.
     */
    private long previousTabAction = -1;
    private void onKeyDown(DOMUIEvent de) {
        if (de.isDefaultCancelled()) {
            return; 
        }

        long chr = de.getKeyCode();
        if (isTabKey(chr)) {
            // The same Tab direction pressed twice in a row with nothing focused is let through
            // once, without moving focus or preventing the default, and the record is reset. With
            // Tab pressed three times in a row and nothing focused, the first press moves focus,
            // the second passes through, and the third moves focus again.
            if (previousTabAction == (chr + (de.getShiftKey() ? 1 : 0))
                && (focusManager.getFocusedElement() == null)) {
                previousTabAction = -1;
                return;
            }
            previousTabAction = chr + (de.getShiftKey() ? 1 : 0);
	    
            int nextBox;
            if (de.getShiftKey()) {
                nextBox = focusManager.previousFocus();
            } else {
                nextBox = focusManager.nextFocus();
            }
	    
            boolean handled = false; 
            // The exit handler is consulted only when nextFocus or previousFocus returned -1. When
            // it accepts, focus inside the document is cleared; otherwise the returned value is
            // applied as the new focused box, even when it is -1.
            if (focusExitHandler != null && nextBox == -1) {
                if (de.getShiftKey()) {
                    handled = focusExitHandler.focusExit(KEY_SHIFTTAB);
                } else {
                    handled = focusExitHandler.focusExit(KEY_TAB);
                }
            }
            if (handled) {
                focusManager.setFocusedBox(null);
                de.preventDefault();
            } else {
                focusManager.setFocusedBox(nextBox);
                de.preventDefault();
            }
        } else if (isActionKey(chr)) {
            // Space clicks the focused element through doAction, except on name ids 71 and 82 and
            // the inputs tested below, which keep the key.
            DNode dnode = focusManager.getFocusedElement();
            if (dnode == null) {
                return;
            }
            int nameId = dnode.getNameId();

            if (nameId == 71) {
                return;
            }

            if (nameId == 82) {
                return;
            }

            // text and password inputs keep the key for typing
            if (nameId == 47) {
                String tt = ((DInputElement) dnode).getType();
                if (tt == null 
                    || tt.equalsIgnoreCase("text")
                    || tt.equalsIgnoreCase("password") ) {
                    return; 
                }
            }
            
            doAction(dnode);
            de.preventDefault();
        } else if (isFormSubmitKey(chr)) {

            // Enter on a button-like input clicks it; in a text or
            // password field it lets the form decide whether to submit.

            DNode dnode = focusManager.getFocusedElement();
            if (dnode == null) {
                return;
            }
            if (dnode instanceof DInputElement) {
                DInputElement in = (DInputElement) dnode;
                String tt = in.getType();

                // The type is compared without a null check here, unlike the action-key branch
                // above. For text and password fields the default is prevented only when the
                // form's submitUsingSubmitkey returns true.
                if (tt.equalsIgnoreCase("text") 
                    || tt.equalsIgnoreCase("password") ) {
                    DFormElement form = in.getDForm();
                    if (form != null && form.submitUsingSubmitkey()) {
                        de.preventDefault(); 
                    }
                } else if (tt.equalsIgnoreCase("button") 
                           || tt.equalsIgnoreCase("submit")
                           || tt.equalsIgnoreCase("image") 
                           || tt.equalsIgnoreCase("reset") 
                           ) {
                    doAction(dnode);
                    de.preventDefault();
                }
            } else if (dnode instanceof DHrefElement) {
                doAction(dnode);
                de.preventDefault();
            }
        } else if (isDirectionKey(chr)) {
            if (doDirectionKey((int) chr)) {
                de.preventDefault();
            }
        } else if (de.getObjectPainter() != null) {
            // user typing into item with its own key-handling
            return; 
        } else {
            // user invoking keyboard scroll action
            if (scrollAction((int) chr)) {
                de.preventDefault();
            } else {
                switch((int) chr) {
                    case 45:
                    case 67:
                    case 88:
                        // Ctrl-C, Ctrl-X or Ctrl-Insert
                    case 155:
                        // Copying needs Ctrl, whereas the zoom keys below act whatever the
                        // modifiers are, changing zoom by 16 per press.
                        if(de.getCtrlKey()){
                            copySelectedToClipboard();
                            de.preventDefault();
                        }
                        break;
                    case 107:  // +
                        changeZoom(+16);
                        de.preventDefault();
                        break;
                    case 109:   // -
                        changeZoom(-16);
                        de.preventDefault();
                        break;
                }
            }
        }

    }

    // returns true if the direction key was consumed
    protected boolean doDirectionKey(int dir) {

        //  1. use DFM locally if possible
        if (!scrollOnly() && focusManager.localDFM(dir)) {
            return true; 
        }
        
        // at this point, there is nothing to the current direction
        //  2. see if any scrolling will happen
        if (!focusOnly() && scrollHandler.scrollRequest(dir)) {
            return true; 
        }
	
        // at this point, user could not scroll in that direction 
        //  3. let the focus exit handler move the focus out, if there is one
        if (focusExitHandler != null) {
            boolean retval = focusExitHandler.focusExit(dir);
            if (retval) {
                focusManager.setFocusedBox(null);
            }
            return retval;
        } 
	
        if (!scrollOnly() && focusManager.globalDFM(dir)) {
            return true; 
        }
	     return false;
    }

  
    /**
     * Key releases have no default action; the case exists so that type 10 is routed somewhere.
     */
    private void onKeyUp(DOMUIEvent de) {
 
    }

    private void onKeyPress(DOMUIEvent de) {
        if (de.isDefaultCancelled()) {
            return; 
        }

        if (de.getAltKey()) {        // Alt + key
            long chr = de.getCharCode();
            // without Shift, codes 65..93 are shifted down by 32
            if (!de.getShiftKey() && chr >= 65 && chr <= 93) {
                chr -= 32;
            }
            if (focusManager.processAccessKey(chr)) {
                de.preventDefault();
            }
        }
    }

    /**
     * Scrolls only as far as needed to bring the focused node's position into the pane, and only
     * the top-left point is tested. Past the bottom edge, the box's bottom is aligned with the
     * pane's bottom: with scrollY 0, pane height 400, y 500 and box height 20, newY is 120, so
     * rows 120 to 520 show the box at 500 to 520.
     */
    private void onFocus(DOMUIEvent de) {
        DocPane dp = pilot.getDocPane();
        Rectangle box = new Rectangle();
        pilot.getView().findBoundingBox((DNode) de.getTarget(), box);
        Point p = new Point();
        pilot.getView().findPosition((DNode) de.getTarget(), p);
        int sx = dp.getScrollX();
        int sy = dp.getScrollY();
        int pw = dp.getPaneWidth();
        int ph = dp.getPaneHeight();
        int newX = sx;
        int newY = sy;
        if (p.x < sx || p.x > sx + pw) {
            if (p.x < sx) {
                newX = p.x;
            } else {
                newX = 5 + p.x - pw;
            }
        }
        if (p.y < sy || p.y > sy + ph) {
            if (p.y < sy) {
                newY = p.y;
            } else {
                newY = box.height + p.y - ph;
            }
        }
        if (newX != sx || newY != sy) {
            scrollHandler.scrollRequest(newX, newY);
        }
    }

    private void onBlur(DOMUIEvent de) {

    }


    /**
     * Synthesizes a type 1 event, which handleEvent routes to onClick, and runs it through the
     * document's full event processing. Script listeners therefore see it before this handler's
     * link and input actions. Nothing happens when the pilot has no document.
     */
    protected void doAction(DNode node) {

        int tt = 1;
        DDocument doc = (DDocument)pilot.getDocument();
        if(doc==null) return;
        DOMEvent clickevent = doc.createDOMEvent(tt);
        clickevent.target = node;
        doc.processEvent(clickevent);

    }

    /**
     * Page and Home/End keys are the only ones forwarded to the scroll handler; the returned flag
     * tells onKeyDown whether to prevent the default.
     */
    private boolean scrollAction(int keycode) {
        if (keycode != KEY_PGDOWN && keycode != KEY_PGUP &&
            keycode != KEY_END && keycode != KEY_HOME) {
            return false;
        }
        return scrollHandler.scrollRequest(keycode);
    }
    
    /**
     * Climbs the event chain from the target to the first node whose tagId is 1, 6, 15 or 47 and
     * hands the event to the matching helper. The walk then stops, so only the innermost such
     * element acts. If none matches, nothing happens.
     */
    private void mouseAction(DOMUIEvent de) { // called on mouse click/over/move/out
        DNode n = de.target; 
        while(n != null) {
            switch(n.tagId) {
            case 1:
            case 6:
                handleDefaultActionOnLinks(de, (DElement) n);
                n = null;
                break;
            case 15:
            case 47: 
                inputMouseAction(de, (DInputElement) n);
                n = null;
                break;
            default:
                n = (DNode) DDocument.getEventChainParent(n, de);
                continue;
            }
        }
    }

    private void inputMouseAction(DOMUIEvent de, DInputElement n) {
        // Only click events (type 1) reach the input; hover and movement are ignored for it.
        if (de.typeId == 1) {
            n.mouseClick(de.posX, de.posY);
        }
    }

    private void handleDefaultActionOnLinks(DOMUIEvent domEvent, DElement elem) { 
        // called on mouse click/over/move/out
        String loc = elem.getAttribute(46);	
        if (loc != null) {
            boolean hash = loc.equals("#");
            boolean mouseMoveUpdate = false;
            // On an element with tagId 1 around an image with getIsMap set, the pointer position
            // is appended before resolving. For example, "map" clicked at 10,20 becomes
            // "map?10,20", and because this changes with every move, movement also refreshes the
            // status line.
            if(elem.tagId == 1 && domEvent.target instanceof DImageElement) {
                if(!hash && ((DImageElement)domEvent.target).getIsMap()) {
                    loc = 
                        loc + "?" + domEvent.posX + 
                        "," + domEvent.posY;
                    mouseMoveUpdate = true;
                }
            }
            DDocument doc = pilot.getDDocument();
            loc = doc.resolveUrl(loc);

            switch(domEvent.typeId) {
                case 1:
                    if (hash) {
                        break;
                    }
                    int button = domEvent.getButton();
                    // Only buttons 0 and 1 navigate. Button 1 always opens a new "_blank" target;
                    // button 0 uses attribute 108, or the document's base target when that
                    // attribute is null or empty.
                    if (button == 0  || button == 1)  {
                        String target;
                        if (button == 1) {
                            target = "_blank";
                        } else {
                            target = elem.getAttribute(108);
                            if(target == null || target.length()==0) 
                                target = doc.getBaseTarget();
                         }
                        pilot.renderContent(loc, null, target);
                    }
                    break;
                case 5:
                    pilot.firePropertyChange("statusLine", null, loc);
                break;
                // Plain movement over an ordinary link leaves the status line alone, since
                // mouse-over already showed the same location.
                case 6:
                    if(mouseMoveUpdate) 
                        pilot.firePropertyChange("statusLine", null, loc);
                break;
                case 7: 
                    pilot.firePropertyChange("statusLine", null, "");
                break;
            }
        }
    }

    public FocusExitHandler getFocusExitHandler(){
       return focusExitHandler;
   }
   public void setFocusExitHandler(FocusExitHandler feh){
       focusExitHandler = feh;
   }
}
