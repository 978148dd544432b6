package ice.storm;

import java.util.Enumeration;

/**
 * Makes the script engines, by language or URL scheme name.
 */
public interface ScripterFactory
{
    /**
     * null when the name is unknown or its scripter is turned off.
     */
    ScripterInfo getScripterInfo(String name);

    Scripter createScripter(String name);

    Enumeration getAllScripterInfos();
}
