package ice.storm;

/**
 * The host's side of scripts: the dialogs a script opens.
 */
public interface ScripterCallback
{
    void alert(Viewport view, String message);

    boolean confirm(Viewport view, String message);

    /**
     * @return the text typed, or null when cancelled
     */
    String prompt(Viewport view, String message, String defaultValue);
}
