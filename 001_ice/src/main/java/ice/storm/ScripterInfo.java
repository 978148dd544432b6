package ice.storm;

/**
 * A script engine class and the names it answers to (languages and URL schemes).
 */
public class ScripterInfo
{
    final String[] names;
    final String className;
    private boolean enabled = true;

    ScripterInfo(String[] names, String className)
    {
        this.names = names;
        this.className = className;
    }

    boolean hasName(String name)
    {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
