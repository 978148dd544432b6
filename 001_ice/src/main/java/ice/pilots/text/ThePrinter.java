package ice.pilots.text;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * Prints the pilot's lines in the default font, linesPerPage lines per page, with the line count
 * taken at setPageSize.
 */
public class  ThePrinter implements StormPrinter {
	private int pageWidth, pageHeight;
	private int zoom = 256;
    private ThePilot   pilot=null;

    private int firstLayoutLine = -1;
    private int firstPaintLine;
    private int lineHeight, fontAscent;
    private int linesPerPage;
    private int numLines;
	
    ThePrinter(ThePilot pilot){this.pilot = pilot;}
    
	public void setPageSize(int Width, int Height) {
        // Removes 20 px of width and 10 px of height as margin; text is drawn at x=10.
        pageWidth = Width - 20;
        pageHeight = Height - 10;
        java.awt.Font font = ThePilot.getDefaultFont();
		java.awt.FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        lineHeight = fm.getHeight();
        fontAscent = fm.getAscent();
        // Integer division drops a partial line: 790 px height with 15 px lines gives 52 lines.
        linesPerPage = pageHeight / lineHeight;
        firstLayoutLine = -1;
        firstPaintLine = 0;
        // setPageSize must run after parse, since getLines is null until then, and before
        // layoutNextPage.
        numLines = pilot.getLines().size();
	}

	public void setZoom(int zoom){this.zoom = zoom;}
	public int getZoom(){return zoom;}
	
/**
 * When the printer interface is used, a job is printed by calling layoutNextPage()
 * until it returns false and each time it returns true, its then printed by calling
 * printPage(). 
 * layoutNextPage must figure out what will be printed on nextpage and store how far that page
 * has been printed. 
 * This allows dynamic documents to update their content while printing is in progress (without
 * any loss of pages etc. 
 */
	public boolean layoutNextPage() {
        // The first call always returns true, so an empty document still yields one blank page.
        if (firstLayoutLine == -1) {
        	firstPaintLine = 0;
            firstLayoutLine = linesPerPage;
        } else {
            // firstLayoutLine is the first line of the next page: with 52 per page and 100 lines,
            // pages start at 0 and 52, and the third call returns false.
            if (firstLayoutLine >= numLines)     return false;
            firstPaintLine = firstLayoutLine;
            firstLayoutLine += linesPerPage;
        }
		return true;
	}
/**
 * layoutNextPage must have be called before this (and returned true). printPage must 
 *  print out the page that was laid out by layoutNextPage.
 */
	public void printPage(Graphics g) {
		g.setColor(Color.black);
        g.setFont(ThePilot.getDefaultFont());
        Vector lines = pilot.getLines();
        int num = linesPerPage;
        // The last page prints only the remaining lines.
        if (firstPaintLine + num > numLines) {num = numLines - firstPaintLine;}
        // The first baseline sits at the font ascent so the text starts at the top of the page.
        int y = fontAscent;
        String s;
        for (int i = 0; i < num; i++) {
        	s = (String)lines.elementAt(firstPaintLine + i);
	    	g.drawString(s, 10, y);
	    	y += lineHeight;
	    	}
	}
	
	public void dispose(){
	}
 }
