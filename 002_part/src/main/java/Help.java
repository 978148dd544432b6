/*
 * Opens the JavaHelp viewer for a named help set, optionally at a topic. The class loader is
 * cached in a static on first use and used both to find and to load the help set. Any failure
 * prints a localized message and returns false.
 */
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;


public final class Help {

    private static ClassLoader cl_ = null;

    public static boolean launchHelp( String helpSetFileName, String targetId ) {

        if ( cl_ == null )

            cl_ = ( new Help() ).getClass().getClassLoader();

        try {

            URL hsURL = HelpSet.findHelpSet( cl_, helpSetFileName );

            HelpSet hs = new HelpSet( cl_, hsURL );

            HelpBroker hb = hs.createHelpBroker();

            // With a null targetId the viewer opens at its default topic.
            if ( targetId != null ) hb.setCurrentID( targetId );

            hb.setDisplayed ( true );

            return true;

        } catch ( Exception e ) {

            System.out.println( NTerm.resources.getString("helpFileErrorStr") +" " + helpSetFileName );

            return false;

        }

    }


    public static void main( String args[] ) {

        launchHelp( new String("./java/nwgfx/help/ServConJ.hs"), null );

    }

 }
