package ice.pilots.html4;

import ice.storm.StormBase;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The document model's services for a StormBase.
 */
public class DOM
{
    private static final Map transformFactories = new WeakHashMap();

    /**
     * The factory that transforms the XML documents shown by storm.
     */
    public static void setTransformFactory(StormBase storm, TransformerFactory tf)
    {
        synchronized (transformFactories) {
            transformFactories.put(storm, tf);
        }
    }
}
