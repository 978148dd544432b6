package ice.storm;

/**
 * A script engine as StormBase drives it.
 */
public interface Scripter
{
    void init(StormBase base);

    void dispose();

    void suspend();

    void resume();

    /**
     * Runs a location such as "javascript:..." in view.
     */
    void evalCodeLocation(Viewport view, String location);

    /**
     * Runs scriptText (from scriptUrl, starting at line startLine) in view.
     */
    Object eval(Viewport view, String scriptText, String scriptUrl, int startLine);

    /**
     * Runs an event handler with this handlerThis (may be null) and the event.
     * @return false when the handler returned false: the default action is not done
     */
    boolean evalEventHandler(Viewport view, DynamicObject handlerThis, Object handler, DynamicObject event);
}
