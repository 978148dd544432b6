package ice.storm;

/**
 * Test helper: the text pilot, with anchors "#top" and a count of onLowMemory calls.
 */
public class ProbePilot extends ice.pilots.text.ThePilot
{
    static volatile int lowMemoryCalls;
    String gotRef;

    public boolean refExists(String ref)
    {
        return ref.equals("top");
    }

    public void gotoRef(String ref)
    {
        gotRef = ref;
    }

    public void onLowMemory()
    {
        lowMemoryCalls++;
    }
}
