/*
 * Lightweight AWT label that draws text as several lines: setText splits the text on line breaks
 * and, when a maximum length is set, hard-wraps long lines; getPreferredSize and paint both walk
 * the resulting lines array with the current font metrics.
 */
package com.novell.application.webbrowser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class MultiLabel extends Component 
{
  private Dimension prefSize = new Dimension( );
  private String[] lines = new String[ 0 ];
  private boolean drawBorder = false;
  /**
   * Zero or less disables wrapping.
   */
  private int maxChars = 0;

  // ------------------------------------------------------------------
  public MultiLabel( )
  { }

  // ------------------------------------------------------------------
  public MultiLabel( String s, int maxChars )
  {
    this.maxChars = maxChars;
    setText( s, false );
  }

  // ------------------------------------------------------------------
  public void setMaxChars( int max )
  {
    maxChars = max;
  }
  // ------------------------------------------------------------------
  public void setText( String s, boolean border )
  {
    drawBorder = border;
    s = s.replace('\t', ' ');
    // Consecutive CR and LF characters count as one break, so empty lines are dropped; setMaxChars
    // affects only later setText calls.
    StringTokenizer st = new StringTokenizer( s, "\n\r", false );
    // Wrapping is chosen by the length of the whole text, then each line is cut into maxChars
    // pieces: with maxChars 4, abcdefghij becomes abcd, efgh and ij.
    if( maxChars > 0 && s.length( ) > maxChars )
    {
      Vector l = new Vector( );
      while( st.hasMoreTokens( ) )
      {
        String line = st.nextToken( );
        while( line.length( ) > maxChars )
        {
          l.addElement( line.substring( 0, maxChars ) );
          line = line.substring( maxChars );
        }

        l.addElement( line );
      }

      lines = new String[ l.size( ) ];
      l.copyInto( lines );
    }
    else
    {
      lines = new String[ st.countTokens( ) ];
      for( int i = 0; st.hasMoreTokens( ); ++i )
      {
        lines[ i ] = st.nextToken( );
      }
    }
  }
  // ------------------------------------------------------------------
  public Dimension getPreferredSize( )
  {
    int w = 0;
    int h = 0;
    FontMetrics fm = getFontMetrics( getFont( ) );
  
    if(lines == null)
      return(null);
    
    for( int i = 0; i < lines.length; ++i )
    {
      int lw = fm.stringWidth( lines[ i ] );
      if( lw > w )
        w = lw;
      h += fm.getHeight( );
    }

    // Six pixels of width match the three-pixel text inset on each side; the same Dimension object
    // is returned and overwritten by later calls.
    prefSize.width = w + 6;
    prefSize.height = h + 2;
    return prefSize;
  }

  // ------------------------------------------------------------------
  public void paint( Graphics g )
  {
    if(lines == null)
      return;
    
    FontMetrics fm = getFontMetrics( getFont( ) );
    // The first baseline sits one ascent down and each following line one font height lower,
    // matching the heights summed in getPreferredSize.
    int y = fm.getAscent( );
    int h = fm.getHeight( );
    for( int i = 0; i < lines.length; ++i, y += h )
    {
      g.drawString( lines[ i ], 3, y );
    }          

    if( drawBorder )
      g.drawRect( 0, 0, getSize( ).width - 1, getSize( ).height - 1 );
  }

  // ------------------------------------------------------------------
}
