/*
 * Shows plain text in a toolkit-specific text area loaded by reflection. parse reads the stream
 * line by line, keeping each line in a vector for ThePrinter and handing the joined text to the
 * component. Font size is baseFont scaled by zoom/256, never below 4.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
	Text pilot class
**/
public class ThePilot extends Pilot
{
  private VisualComponent vis = null;
  private Vector lines = null;
  private int zoomFactor = 256;
  private Font baseFont; // the font at zoom 256, which each zoom scales
  /**
   * Shared by all instances and created lazily as Monospaced 12; setting it changes later init
   * calls and printers, not existing text areas.
   */
  private static Font defaultFont;

  static public Font getDefaultFont() {
        Font f = defaultFont;
        if (f == null)  defaultFont = f = new Font("Monospaced",Font.PLAIN,12);
        return f;
  }

  static public void setDefaultFont(Font f) {defaultFont = f;}

  public void init(String componentToolkitName){
    super.init(componentToolkitName);
    // For toolkit "awt" this names ice.pilots.text.awt.TextArea, which needs a no-argument
    // constructor and must implement VisualComponent.
    String s = "ice.pilots.text."+componentToolkitName+".TextArea";
    try{
      // Any failure is swallowed, leaving vis and baseFont null.
      Object o = Class.forName(s).newInstance();
      vis = (VisualComponent)o;
      vis.setTheFont(baseFont = getDefaultFont());
    } catch(Exception ex){
    }
  }

  public Component createComponent(){
    return (Component)vis;
  }

  public Vector getLines(){
    return lines;
  }

  public void clear(String contentType){
    vis.setTheText("");
  }

  public void parse(ContentLoader cl) throws IOException{
    // A new vector per parse, so getLines reflects the latest document.
    lines = new Vector();
    firePropertyChange("location",null,cl.getLocation());
    firePropertyChange("title",null,cl.getLocation());
    StringBuffer sb = new StringBuffer();
    BufferedReader r = new BufferedReader(new InputStreamReader(cl.getInputStream()));
    String line = r.readLine();
    try {
        while (line != null) {
            lines.addElement(line);
            sb.append(line);
            sb.append('\n');
            line = r.readLine();
        }
    } catch (OutOfMemoryError e) {
        // free space
        sb = null;
        // The buffer reference is dropped before rethrowing; the reader stays open and the text
        // area keeps its old text.
        throw new OutOfMemoryError();
    }
    r.close();
    vis.setTheText(sb.toString());
  }	

  public void setZoom(int factor) {
    // setFont reuses the stored factor, so it must stay current.
    if (factor == zoomFactor) return;
    zoomFactor = factor;
    java.awt.Font font = baseFont;
    if (font != null) {
      int fontSize = font.getSize();
      // E.g. a 12pt base at factor 384 gives 4608 >> 8 = 18; at factor 64 it gives 3, clamped to
      // 4.
      int zoomedSize = (fontSize * factor) >> 8;
      if (zoomedSize < 4) {
            zoomedSize = 4;
      }
      if (vis.getTheFont().getSize() != zoomedSize) {
        vis.setTheFont(new java.awt.Font(font.getName(), 
             font.getStyle(), zoomedSize));
      }
    }
  }
	
  /**
   * Applies the current zoom to the new base, e.g. 10pt at zoom 512 gives 20.
   */
  public void setFont(Font font) {
    baseFont = font;
    int zoomedSize = (font.getSize() * zoomFactor) >> 8;
    if (zoomedSize < 4) {
      zoomedSize = 4;
    }

    font = new Font(font.getName(), font.getStyle(), zoomedSize);

    if (!font.equals(vis.getTheFont())) { vis.setTheFont(font);}
  }

  public StormPrinter createPrinter() {
        StormPrinter p = new ThePrinter(this);

        return p;
  }
}
