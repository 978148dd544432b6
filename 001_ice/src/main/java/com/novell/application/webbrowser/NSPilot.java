/*
 * Pilot that keeps the content loader passed to parse, decides from the URL whether the content is
 * an image, supplies a single MyComponent through createComponent, and copies the loader's stream
 * to a file in doSave. Image URLs switch it into a mode that paints a small red cross, hides the
 * save button and makes doSave return at once.
 */
package com.novell.application.webbrowser;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class NSPilot extends LPilot 
{ 
	MyComponent myc = null;
	private int width = 100;
	private int height = 50;
	/**
	 * 16384-byte copy buffer used by doSave.
	 */
	private int BUFFERSIZE = 128*128;
	private URL theURL;
	private String contentType;
	private ContentLoader theContentLoader;
	/**
	 * Set after a complete copy so a second click saves nothing.
	 */
	private boolean alreadySaved = false;
	private boolean imagesOffMode = false;
	
	static final int NOTFOUND_WIDTH = 10;
	static final int NOTFOUND_HEIGHT = 10;
	
	public void clear(String contentType)
	{
		this.contentType=contentType;
	} 
	
	public void parse(ContentLoader cl) throws IOException 
	{
		theContentLoader = cl;
		theURL = theContentLoader.getURL( );
		// The image test looks for the extensions anywhere in the URL and is case-sensitive: a.GIF
		// is not treated as an image, while /x.png/page is.
		String stringURL = theURL.toString();
		
		//
		//	if we have an image for our content then don't offer
		//		the save contents button; otherwise show it.
		//
		if( (stringURL.indexOf( ".gif" ) == -1)
			&&(stringURL.indexOf( ".jpg" ) == -1)
			&&(stringURL.indexOf( ".jpeg" ) == -1)
			&&(stringURL.indexOf( ".png" ) == -1) )
		{
	    // The flag reaches the component only if createComponent already ran.
	    if( myc != null )
	  	  myc.setShowSaveButton( true );			
		}
		else
		{
			this.imagesOffMode = true;
		    if( myc != null )
			  myc.setShowSaveButton( false );
		}
		
		firePropertyChange("location", null, cl.getLocation());
		firePropertyChange("title", null, cl.getLocation());
	
		if( !imagesOffMode )
		{
		  Hint hint = new Hint(this, cl);
		  hint.setCustomDescription(cl.getContentType());
		  firePropertyChange("hint", null, hint);
		}

		refreshViewport();
}

	
	public void paint(Graphics g) 
	{
		if( imagesOffMode )
		{
			g.setColor(Color.white);
			// Draws a 10 by 10 placeholder: a white square with a red cross whose strokes run from
			// 2,2 to 7,7 and from 2,7 to 7,2.
			g.fillRect(0, 0, NOTFOUND_WIDTH - 1, NOTFOUND_HEIGHT - 1);
			g.setColor(Color.red);
			g.drawLine(2, 2, NOTFOUND_WIDTH - 3, NOTFOUND_HEIGHT - 3);
			g.drawLine(2, NOTFOUND_HEIGHT - 3, NOTFOUND_WIDTH - 3, 2);
		}
		else 
		{
			g.setColor(Color.white);
			g.fillRect(0,0,width,height);
		}
	} 
	
	public Component createComponent() 
	{ 
		// Returns the same component on every call, so a flag set on it in parse persists.
		if (myc!=null) 
		{
			return(myc);
		} 
		myc=new MyComponent(this); 
			return(myc); 
		} 
	
	void doSave() throws IOException 
	{
		
		String filename;
		
		if( alreadySaved  || imagesOffMode )
			return;
	
		String contentDisposition = theContentLoader.getURLConnection().getHeaderField("Content-Disposition");
		filename = null;
		// For attachment; filename=report.pdf the search starts after the word attachment, finds =
		// at index 20 and takes report.pdf.
		if(contentDisposition != null && contentDisposition.toLowerCase().startsWith("attachment")) {
			int pos = contentDisposition.indexOf("filename", 9);
			int pos2 = contentDisposition.indexOf("=", pos);
			if(pos != -1 && pos2 != -1) 
			{
				filename = contentDisposition.substring(pos2+1).trim();
			}
		}
		
		if(filename == null) 
		{
			// Otherwise the last path segment is proposed, so /docs/a.txt gives a.txt.
			filename = theURL.getPath();
			int pos = filename.lastIndexOf('/');
			if(pos>=0) 
			{
				filename = filename.substring(pos+1);
			}
		}
		
		String saveFile = chooseFile(getPilotViewport(), filename);
		if (saveFile==null) {return;}
	
		File out = new File(saveFile);
		// Missing parent directories of the chosen file are created before writing.
		if (out.getParent()!=null) {
			File outpath = new File(out.getParent());
			if (!outpath.exists()) 
			{
				outpath.mkdirs();
			}
		}
	
		if (out!=null) {
			FileOutputStream file_output = new FileOutputStream(out);
			BufferedOutputStream data_out = new BufferedOutputStream(file_output);
			BufferedInputStream buf = new BufferedInputStream(theContentLoader.getInputStream());
			byte[] data = new byte[BUFFERSIZE];
			int len=1;
			// Copies until read returns a non-positive count; an IOException propagates to the
			// caller before alreadySaved is set, so saving can be tried again.
			while (len>0) {
				len=buf.read(data,0,BUFFERSIZE);
				if(len > 0) {
					data_out.write(data,0,len);
				}
			}
			data_out.flush();
			data_out.close();
			file_output.flush();
			file_output.close();
			buf.close();
			alreadySaved=true;
		}
	} 
	
	public void setSize(int newwidth, int newheight) 
	{
	// These dimensions are what paint fills and what MyComponent compares with its own size.
	width = newwidth; 
	height = newheight;
} 
	public int getHeight() 
	{
	return height; 
} 
	public int getWidth() 
	{
	return width; 
} 
	private String chooseFile(Viewport view, String filename)
	{
		//
		//	choose a file name using the standard dialog
		//
		FileDialog fd = 
		new FileDialog( 
			new Frame(), 
			null,
			FileDialog.SAVE );
		
		if(filename != null) 
		{
			fd.setFile(filename);
		}
			
		fd.show( );
		
		// A cancelled dialog yields null and doSave writes nothing.
		if( fd.getFile( ) == null )
			return null;
	
		return new String( fd.getDirectory( ) + fd.getFile( ) );
	} 
}
