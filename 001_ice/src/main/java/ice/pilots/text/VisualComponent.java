package ice.pilots.text;

import java.awt.Font;

/**
 * The component that shows the text, in the toolkit's form (awt or swing).
 */
public interface VisualComponent
{
    Font getTheFont();

    void setTheFont(Font f);

    void setTheText(String s);
}
