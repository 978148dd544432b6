/*
 * Lets a host implement ViewportCallback by overriding only the methods it needs, and adapts the
 * older StormCallback form by forwarding each call to it unchanged. registerWith installs the
 * adapter on a StormBase. box_createTopLevelContainer wraps the container request in a BoxedCode,
 * and the request is made only when its run is invoked.
 */
package ice.storm;

import ice.util.security.BoxedCode;

import java.awt.Container;

/**
 * A ViewportCallback that does nothing; subclasses take what they need.
 */
public abstract class CallbackAdapter implements ViewportCallback
{
    public void init(StormBase base)
    {
    }

    public Container createTopLevelContainer(Viewport view)
    {
        // No container is made by default; a subclass that shows viewports overrides this.
        return null;
    }

    public void disposeTopLevelContainer(Viewport view)
    {
    }

    public void processViewportMessage(Viewport view, String name, Object addArg, Object value)
    {
    }

    public void registerWith(StormBase base)
    {
        // Hands this object to the base as its viewport callback; init is not called from here.
        base.setViewportCallback(this);
    }

    /**
     * Code that asks cb for view's container, for SecurityKit.doPrivileged.
     */
    public static BoxedCode box_createTopLevelContainer(final ViewportCallback cb, final Viewport view)
    {
        return new BoxedCode() {
            public Object run()
            {
                // cb and view are captured final, so run uses the values given when the box was
                // made.
                return cb.createTopLevelContainer(view);
            }
        };
    }

    /**
     * Serves a StormCallback as a ViewportCallback.
     */
    public static class OldCallbackWrap extends CallbackAdapter
    {
        /**
         * Set once in the constructor; every override sends its call to this one object.
         */
        final StormCallback oldCallback;

        public OldCallbackWrap(StormCallback oldCallback)
        {
            this.oldCallback = oldCallback;
        }

        public void init(StormBase base)
        {
            oldCallback.init(base);
        }

        public Container createTopLevelContainer(Viewport view)
        {
            return oldCallback.createTopLevelContainer(view);
        }

        public void disposeTopLevelContainer(Viewport view)
        {
            oldCallback.disposeTopLevelContainer(view);
        }

        public void processViewportMessage(Viewport view, String name, Object addArg, Object value)
        {
            oldCallback.processViewportMessage(view, name, addArg, value);
        }
    }
}
