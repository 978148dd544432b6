package ice.storm;

import java.awt.Container;

/**
 * The host of the viewports: it gives each top-level viewport a container and hears the
 * viewport messages.
 */
public interface ViewportCallback
{
    void init(StormBase base);

    /**
     * The container the viewport shows its content in, or null (allowed for the "none" toolkit).
     */
    Container createTopLevelContainer(Viewport view);

    void disposeTopLevelContainer(Viewport view);

    void processViewportMessage(Viewport view, String name, Object addArg, Object value);
}
