package ice.pilots.applet;

import java.applet.AudioClip;
import java.net.URL;

/**
 * Gives the applets their audio clips, where the host plays sounds.
 */
public interface AudioClipCallback
{
    AudioClip getAudioClip(URL url);
}
