package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/**
 * Does the default actions of the events of a document (follow links, focus, scroll...).
 */
public interface DefaultEventHandler extends EventListener
{
}
