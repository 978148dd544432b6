package ice.storm;

/**
 * A pilot class and the content types it shows.
 */
public class PilotInfo
{
    final String[] contentTypes;
    final String className;

    PilotInfo(String[] contentTypes, String className)
    {
        this.contentTypes = contentTypes;
        this.className = className;
    }

    /**
     * The type's parameters (such as "; charset=...") and case do not count.
     */
    public boolean isSupportedContentType(String type)
    {
        if (type == null)
            return false;
        int semi = type.indexOf(';');
        type = ((semi == -1) ? type : type.substring(0, semi)).trim().toLowerCase();
        for (int i = 0; i < contentTypes.length; i++) {
            if (contentTypes[i].equals(type))
                return true;
        }
        return false;
    }
}
