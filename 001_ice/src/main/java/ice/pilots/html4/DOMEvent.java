package ice.pilots.html4;

import ice.storm.DynamicObject;

import java.awt.event.InputEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A DOM event of a type id of Names.EVENTS, as the document dispatches it.
 */
public class DOMEvent extends DynamicObject implements Event
{
    int typeId;
    DNode target;
    DNode currentTarget;
    short phase;
    private boolean cancelled;
    private boolean defaultDone;
    boolean stopped;
    private EventListener action;
    private Object systemEvent;
    private final long timeStamp = System.currentTimeMillis();

    DOMEvent(int typeId, DNode target)
    {
        this.typeId = typeId;
        this.target = target;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public String getType()
    {
        return (typeId > 0 && typeId < Names.EVENTS.length) ? Names.EVENTS[typeId] : null;
    }

    public EventTarget getTarget()
    {
        return target;
    }

    public EventTarget getCurrentTarget()
    {
        return currentTarget;
    }

    public short getEventPhase()
    {
        return phase;
    }

    /**
     * load, unload, focus and blur stay at their target.
     */
    public boolean getBubbles()
    {
        return typeId != 13 && typeId != 14 && typeId != 21 && typeId != 22;
    }

    public boolean getCancelable()
    {
        return true;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void stopPropagation()
    {
        stopped = true;
    }

    public void preventDefault()
    {
        cancelled = true;
    }

    boolean isDefaultCancelled()
    {
        return cancelled;
    }

    /**
     * The default action has been done (by a form control of its own).
     */
    public void setDefaultDone()
    {
        defaultDone = true;
    }

    boolean isDefaultDone()
    {
        return defaultDone;
    }

    /**
     * What runs for the event when nothing prevents its default.
     */
    EventListener getAction()
    {
        return action;
    }

    void setAction(EventListener action)
    {
        this.action = action;
    }

    /**
     * The AWT event this one comes from, or null.
     */
    public Object getSystemEvent()
    {
        return systemEvent;
    }

    void setSystemEvent(InputEvent e)
    {
        systemEvent = e;
    }

    public void initEvent(String type, boolean canBubble, boolean cancelable)
    {
        typeId = Names.getEventId(type);
    }
}
