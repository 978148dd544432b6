package ice.pilots.html4;

/**
 * Test helper: an HTML pilot whose "scripts" are document.write('text') calls, run as the
 * script engine would run them.
 */
public class WritingPilot extends ThePilot
{
    Object doScriptEval(String language, String scriptText, String scriptUrl, int startLine)
    {
        String prefix = "document.write('";
        if (scriptText.startsWith(prefix))
            getDDocument().write(scriptText.substring(prefix.length(), scriptText.lastIndexOf('\'')));
        return null;
    }
}
