package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * The history of each viewport. It hears every viewport message.
 */
public interface HistoryManager extends PropertyChangeListener
{
    /**
     * A document is being loaded into the viewport.
     */
    void goingSomewhere(ContentLoader cl, String viewportId);

    void reload(String viewportId);

    void goBack(String viewportId);

    boolean canGoBack(String viewportId);

    void goForward(String viewportId);

    boolean canGoForward(String viewportId);
}
