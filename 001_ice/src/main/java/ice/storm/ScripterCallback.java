package ice.storm;

/**
 * The host's side of scripts: the dialogs a script opens.
 */
public interface ScripterCallback
{
}
