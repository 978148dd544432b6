package ice.storm;

/**
 * What a pilot tells the host about content it cannot show (the "hint" message).
 */
public class Hint
{
    private final Pilot pilot;
    private final ContentLoader loader;
    private String description;

    public Hint(Pilot pilot, ContentLoader loader)
    {
        this.pilot = pilot;
        this.loader = loader;
    }

    public void setCustomDescription(String description)
    {
        this.description = description;
    }

    /**
     * The custom description, or the content type.
     */
    public String getDescription()
    {
        return (description != null) ? description : loader.getContentType();
    }
}
