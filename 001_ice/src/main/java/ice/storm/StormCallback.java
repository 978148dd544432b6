package ice.storm;

import java.awt.Container;

/**
 * The older form of the host callback, with the shape of ViewportCallback.
 */
public interface StormCallback
{
    void init(StormBase base);

    Container createTopLevelContainer(Viewport view);

    void disposeTopLevelContainer(Viewport view);

    void processViewportMessage(Viewport view, String name, Object addArg, Object value);
}
