/*
 * Hosts an Acrobat Viewer as a pilot. init creates and activates one viewer if none exists,
 * createComponent hands it out, parse loads a document from a stream or URL, setZoom rescales it,
 * and dispose deactivates and drops it. init must run first, since acrobat is null until then.
 */
package ice.pilots.pdf;

import com.adobe.acrobat.Viewer;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;

public class ThePilot extends Pilot{
  Viewer acrobat;

  public void init(String toolkitName){
    super.init(toolkitName);
    // If the Viewer constructor throws, acrobat stays null and later parse calls end in an
    // IOException.
    if (acrobat==null){
      try{
        acrobat = new Viewer(true);
        acrobat.activate();
      } catch(Exception ex){
        if (Debug.ex){Debug.ex(ex);}
      }
    }  
  }
  
  public Component createComponent(){
    return acrobat;
  }

  public void clear(String contentType){
  }

  public void parse(ContentLoader cl) throws IOException{
    // parse a new document

    try{
      // The stream is used only when there is no location; a known location always wins.
      if (cl.getLocation() == null && cl.getInputStream() != null){
        InputStream in = cl.getInputStream();
        acrobat.setDocumentInputStream(in);
      } else{
        acrobat.setDocumentURL(cl.getLocation());
      } 
    } catch(Exception ex){
      if (Debug.ex){Debug.ex(ex);}
      // Any viewer failure is turned into an IOException naming the location.
      throw new IOException("Acrobat: Could not load "+cl.getLocation());
    }
    firePropertyChange("location",null,cl.getLocation());
    firePropertyChange("title",null,"Displaying "+cl.getLocation());
  }     

  public void setZoom(int zoom){
    super.setZoom(zoom);
    // Dividing as a double keeps the fraction, e.g. 384 gives 1.5 where int division would give 1.
    double z = zoom;
    try{
      // a zoom of 256 is 100%
      acrobat.zoomTo(z/256);
    } catch(Exception ex){
      if (Debug.trace) {Debug.trace("Acrobat: cannot zoom");}
      if (Debug.ex){Debug.ex(ex);}
    }
  }
  
  public void dispose(){
    try{
      if (acrobat != null) acrobat.deactivate();
    } catch(Exception ex){
      if (Debug.ex){Debug.ex(ex);}      
    }
    super.dispose();
    // Clearing the field lets a later init build a fresh viewer.
    acrobat = null;    
  }
}
