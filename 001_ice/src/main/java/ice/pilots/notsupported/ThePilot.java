/*
 * Renders a placeholder for loaded content. When the URL text contains .gif, .jpg, .jpeg or .png
 * it draws a small red-crossed box; otherwise it draws a gray panel naming the content type and
 * offers a Save area. parse records the loader, URL and type, picks the mode, fires location,
 * title and (outside image mode) hint changes, then refreshes the viewport. The single MyComponent
 * from createComponent forwards painting and sizing back here and calls doSave when its Save area
 * is clicked.
 */
package ice.pilots.notsupported;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ThePilot extends LPilot{
  /**
   * Created lazily by createComponent; parse only toggles the Save button when this already
   * exists, so otherwise the component's own default of no button holds.
   */
  MyComponent myc=null;
  private int width=100;
  private int height=50;
  /**
   * Chunk size for each read in doSave's copy loop, in bytes.
   */
  private int BUFFERSIZE = 16384;

  private URL theURL;
  private String contentType;
  private ContentLoader theContentLoader;
  /**
   * Set only after a full copy, so later clicks return at once; if the copy throws it stays false.
   */
  private boolean alreadySaved  = false;
  /**
   * Set true in parse for image URLs and not reset by a later parse of a non-image URL.
   */
  private boolean imagesOffMode = false;
  
  /**
   * Size of the crossed box: the fill covers 9x9 pixels and both diagonals run between 2 and 7.
   */
  static final int NOTFOUND_WIDTH  = 10;   
  static final int NOTFOUND_HEIGHT = 10;
  
  public void clear(String contentType){
    this.contentType = contentType;
  }
  
  public void parse(ContentLoader cl) throws IOException{    
    theContentLoader = cl;
    theURL           = cl.getURL();
    contentType      = cl.getContentType();
    String s = theURL.toString(); 
    // The extension test searches the whole URL string, so "/a.png?x=1" also counts as an image.
    if (s.indexOf(".gif")  == -1 && s.indexOf(".jpg") == -1 
        && s.indexOf(".jpeg") == -1 && s.indexOf(".png") == -1){ // Text/html etc.
      if (myc!= null){myc.setShowSaveButton(true );} 
    } else{ // gif, jpeg, png
      imagesOffMode = true;
      if (myc!= null){myc.setShowSaveButton(false);}
    }
    
    firePropertyChange("location",null,cl.getLocation());
    firePropertyChange("title",null,cl.getLocation());
    if (!imagesOffMode) {
      Hint hint = new Hint(this, cl);
      hint.setCustomDescription( "The content of type \"" + cl.getContentType() +
            "\" is not supported");
      firePropertyChange("hint", null, hint);
    }
    refreshViewport();
  }    
 
  /**
   * Image mode ignores width and height and draws the fixed box; the other branch fills the size
   * last given by setSize and prints "null" when no type is known.
   */
  public void paint(Graphics g){ 
    if (imagesOffMode){
      g.setColor(Color.white);
      g.fillRect(0, 0, NOTFOUND_WIDTH-1, NOTFOUND_HEIGHT-1);
      g.setColor(Color.red);
      g.drawLine(2, 2, NOTFOUND_WIDTH-3, NOTFOUND_HEIGHT-3);
      g.drawLine(2, NOTFOUND_HEIGHT-3, NOTFOUND_WIDTH-3, 2);
    } else{
      g.setColor(Color.lightGray);
      g.fillRect(0,0,width,height);  
      g.setColor(Color.black);    
      g.setFont(new Font("Serif", Font.PLAIN, 10));
      g.drawString("No pilot found for ",10, 20);
      String type = contentType;
      if(type == null) {
	  type = "null";
      }
      g.drawString(type,10, 40);
      g.setColor(Color.black);
      g.drawRect(0,0,width-1,height-1);
    }
  }
  
  public Component createComponent(){
    // Repeat calls return the same component, so parse's setShowSaveButton reaches the one on
    // screen.
    if (myc != null)return myc;
    myc = new MyComponent(this);
    return myc;
  } 
  
  /**
   * Does nothing in image mode or once saved. The suggested name comes from an attachment
   * Content-Disposition header, e.g. "attachment; filename=report.txt" gives "report.txt";
   * otherwise from the last path segment of the URL file, e.g. "/docs/a.bin" gives "a.bin".
   */
  void doSave() throws IOException  {
    if (alreadySaved || imagesOffMode) return;
    // Determine if there is an attachement 
    URLConnection uc = theContentLoader.getURLConnection();
    String disposition = uc.getHeaderField("Content-Disposition");
    String name = null;
    if(disposition != null && disposition.toLowerCase().startsWith("attachment")){
        int pos1 = disposition.indexOf ("filename",9);
        int pos2 = disposition.indexOf ("=",pos1);
        if ( pos1 != -1 && pos2 != -1) name = disposition.substring(pos2+1).trim();
    }
    if (name == null) {
        name = theURL.getFile();
        int idx = name.lastIndexOf('/');
        if (idx >= 0) name = name.substring(idx+1);
    }
    Viewport vp = getPilotViewport();
    String target = chooseFile(vp,name);
    if (target == null){ return;}
    File f = new File(target);
    // Missing parent directories are created so the FileOutputStream can open the chosen path.
    if( f.getParent() != null ){    // Make sure the directory exists
      File pDir = new File(f.getParent());
      if ( ! pDir.exists()){ 
        pDir.mkdirs();
      }
    }
    
    if (f != null){
      FileOutputStream fu = new FileOutputStream(f);
      BufferedOutputStream bu = new BufferedOutputStream(fu);      
      BufferedInputStream bi = new BufferedInputStream(theContentLoader.getInputStream());
      byte[] buffer = new byte[BUFFERSIZE];
      int res = 1;
      // res starts at 1 so the loop runs at least once; it stops when read returns -1 at end of
      // stream.
      while(res > 0){
        res = bi.read(buffer, 0, BUFFERSIZE);
        if (res > 0) {bu.write(buffer, 0, res);}}
      bu.flush();
      bu.close();
      fu.flush();
      fu.close();
      bi.close();
      alreadySaved = true;
    }
  }
  
  /**
   * Called from MyComponent.paint whenever the component's size differs from the stored one.
   */
  public void setSize(int w, int h){
    width=w;
    height=h;
  }
  
  public int getHeight(){return height;}
  
  public int getWidth(){return width;}
  
  /** Shows a FileDialog to choose a filename. Returns path+filename.
   */
  private String chooseFile(Viewport view, String fileName){                           
    // The save FileDialog is modal, so show blocks until the user picks a file or cancels; a
    // cancel leaves getFile null and the method returns null.
    FileDialog d = new FileDialog(new Frame(), "Select file to Save:", FileDialog.SAVE);
    if (fileName != null) {d.setFile(fileName);}
    d.show();
    if (d.getFile() == null){ return null;}
    String pathAndFile = new String(d.getDirectory() + d.getFile());
    return pathAndFile;
  }
}
