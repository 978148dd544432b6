package com.novell.application.webbrowser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the window geometry of the settings XML into Browser's fields:
 * &lt;Geometry top='..' left='..' width='..' height='..'/&gt;. An attribute that is missing or no
 * number leaves its field as it is.
 */
public class AppSettingsHandler extends DefaultHandler
{
	public void startElement( String uri, String localName, String qName, Attributes atts )
	{
		if( !"Geometry".equals( qName ) && !"Geometry".equals( localName ) )
			return;
		Browser.top = value( atts, "top", Browser.top );
		Browser.left = value( atts, "left", Browser.left );
		Browser.width = value( atts, "width", Browser.width );
		Browser.height = value( atts, "height", Browser.height );
	}

	private static int value( Attributes atts, String name, int current )
	{
		try
		{
			return Integer.parseInt( atts.getValue( name ).trim( ) );
		}
		catch( RuntimeException e )
		{
			return current;
		}
	}
}
