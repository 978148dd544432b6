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
}
