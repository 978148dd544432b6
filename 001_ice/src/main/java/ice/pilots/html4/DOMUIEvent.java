/*
 * Holds a mouse, key or focus event's details on top of DOMEvent: coordinates, modifier keys, key
 * and char codes, a button mask, a related target, a painter and a view. Values come either from
 * the setters one at a time or from initMouseEvent all at once. getButton turns the stored mask
 * into the DOM button number.
 */
package ice.pilots.html4;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

/**
 * A mouse, key or focus event, with its coordinates, keys and buttons.
 */
public class DOMUIEvent extends DOMEvent implements MouseEvent
{
    /** the position within the box that was hit */
    int posX, posY;
    /**
     * The client coordinates are document coordinates when set through setClientCoords, and are
     * taken as given from initMouseEvent.
     */
    private int clientX, clientY, screenX, screenY;
    private boolean altKey, ctrlKey, shiftKey, metaKey;
    private int keyCode, charCode;
    /** 1 = button 1, 2 = button 3, 4 = button 2 */
    private short mouseButtons;
    private EventTarget relatedTarget;
    private ObjectPainter objectPainter;
    private AbstractView view;
    private int detail;

    DOMUIEvent(int typeId, DNode target)
    {
        super(typeId, target);
    }

    public int getPosX()
    {
        return posX;
    }

    public int getPosY()
    {
        return posY;
    }

    /**
     * x and y in the pane; the document position adds the scroll offsets.
     */
    public void setClientCoords(int x, int y, int scrollX, int scrollY)
    {
        // Example: x 10 in a pane scrolled by 200 gives clientX 210.
        clientX = x + scrollX;
        clientY = y + scrollY;
    }

    public void setScreenCoords(int x, int y)
    {
        screenX = x;
        screenY = y;
    }

    public int getScreenX()
    {
        return screenX;
    }

    public int getScreenY()
    {
        return screenY;
    }

    public int getClientX()
    {
        return clientX;
    }

    public int getClientY()
    {
        return clientY;
    }

    public boolean getCtrlKey()
    {
        return ctrlKey;
    }

    public boolean getShiftKey()
    {
        return shiftKey;
    }

    public boolean getAltKey()
    {
        return altKey;
    }

    public boolean getMetaKey()
    {
        return metaKey;
    }

    public void setAltKey(boolean b)
    {
        altKey = b;
    }

    public void setCtrlKey(boolean b)
    {
        ctrlKey = b;
    }

    public void setShiftKey(boolean b)
    {
        shiftKey = b;
    }

    public int getKeyCode()
    {
        return keyCode;
    }

    public void setKeyCode(int code)
    {
        keyCode = code;
    }

    public int getCharCode()
    {
        return charCode;
    }

    public void setCharCode(int code)
    {
        charCode = code;
    }

    public void setMouseButtons(short mask)
    {
        mouseButtons = mask;
    }

    /**
     * 0 = left (also for a click from the keyboard), 1 = middle, 2 = right.
     */
    public short getButton()
    {
        // Bit 4 is tested first, so a mask of 6 reports 1; a mask of 1 or 0 reports 0.
        if ((mouseButtons & 4) != 0)
            return 1;
        if ((mouseButtons & 2) != 0)
            return 2;
        return 0;
    }

    public EventTarget getRelatedTarget()
    {
        return relatedTarget;
    }

    void setRelatedTarget(EventTarget t)
    {
        relatedTarget = t;
    }

    public ObjectPainter getObjectPainter()
    {
        return objectPainter;
    }

    public void setObjectPainter(ObjectPainter p)
    {
        objectPainter = p;
    }

    public AbstractView getView()
    {
        return view;
    }

    public int getDetail()
    {
        return detail;
    }

    public void initUIEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, int detail)
    {
        // initEvent keeps only the type id; canBubble and cancelable are not stored.
        initEvent(type, canBubble, cancelable);
        this.view = view;
        this.detail = detail;
    }

    public void initMouseEvent(String type, boolean canBubble, boolean cancelable, AbstractView view,
        int detail, int screenX, int screenY, int clientX, int clientY, boolean ctrlKey,
        boolean altKey, boolean shiftKey, boolean metaKey, short button, EventTarget relatedTarget)
    {
        initUIEvent(type, canBubble, cancelable, view, detail);
        this.screenX = screenX;
        this.screenY = screenY;
        this.clientX = clientX;
        this.clientY = clientY;
        this.ctrlKey = ctrlKey;
        this.altKey = altKey;
        this.shiftKey = shiftKey;
        // metaKey has no setter and is set only here.
        this.metaKey = metaKey;
        // The inverse of getButton: button 0 stores 1, button 1 stores 4 and button 2 stores 2, so
        // getButton returns the button passed in; any other value is stored as 1 and read back as
        // 0.
        mouseButtons = (short) (button == 1 ? 4 : button == 2 ? 2 : 1);
        this.relatedTarget = relatedTarget;
    }
}
