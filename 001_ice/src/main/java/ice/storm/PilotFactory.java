package ice.storm;

import java.util.Enumeration;

/**
 * Makes the pilot for a content type, and the scripters.
 */
public interface PilotFactory extends ScripterFactory
{
    /**
     * The PilotInfos of the known content types.
     */
    Enumeration getAllPilotInfos();

    /**
     * true when current can show the content (of cl, or of type when cl is null), so it can be
     * kept for it.
     */
    boolean isContentTypeSupported(Pilot current, ContentLoader cl, String type);

    /**
     * null when no pilot can be made.
     */
    Pilot createPilot(String contentType);

    Pilot createPilot(ContentLoader cl);
}
