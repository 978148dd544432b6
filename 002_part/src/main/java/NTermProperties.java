/*
 * Shows a non-modal Properties dialog with a single Fonts tab where the console font size is
 * picked from 10, 16 and 20, plus OK, Cancel and Apply buttons. The chosen size lives in two
 * static fields shared by every instance and read through getFontSize; loadProperties fills them
 * from the properties file and falls back to 10. A radio click writes the new size into those
 * statics at once and enables Apply. OK passes the size to nterm.newFont when a click happened,
 * while Apply only writes the ConsoleFontSize key to the file. OK and Cancel both close the dialog
 * by posting a window-closing event to it.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;

public class NTermProperties extends JDialog {

    NTerm nterm;

    JPanel fontPanel;

    JTabbedPane jtp;

    JComboBox cb;

    JDialog jd;

    JRadioButton font10;

    JRadioButton font16;

    JRadioButton font20;

    /**
     * Static, so the choice outlives each dialog; fontSizeStr must stay the text form of the same
     * number, because createFontPanel matches buttons against the string.
     */
    static int fontSize = 10;

    static String fontSizeStr = "10";

    /**
     * Per dialog; false until a radio button is clicked, and OK calls newFont only when it is
     * true.
     */
    boolean consoleFontSizeChanged;

    JButton okButton;

    JButton cancelButton;

    JButton applyButton;

    /**
     * Read by loadProperties and read then rewritten by ApplyAction.
     */
    static final String PROP_FILE = "sys:\\java\\nwgfx\\servconj.properties";
    static final String CONSOLE_FONT_SIZE = "ConsoleFontSize";

    JDialog jDialog;

    /**
     * Takes the owner frame and the terminal separately; PropAction passes the same object for
     * both. pack sizes the dialog to the finished tab.
     */
    public NTermProperties( Frame owner, NTerm nterm ) {

        super( owner, NTerm.resources.getString(
            "propertiesStr" ) );

        this.nterm = nterm;

        jDialog = this;

        consoleFontSizeChanged = false;

        createFontPanel();
        jtp = new JTabbedPane();
        jtp.addTab( NTerm.resources.getString( "fontsTabStr" ),
            fontPanel );

        getContentPane().add( jtp );

        pack();
    }

    public static int getFontSize() {
        return fontSize;
    }

    /**
     * Should run before a dialog is built so the matching radio button is preselected.
     */
    public static void loadProperties() {
        Properties p = new Properties( );

        try {

            FileInputStream fis = new FileInputStream( PROP_FILE );

            p.load( fis );
            fis.close();

            // A file without the ConsoleFontSize key yields "10".
            fontSizeStr = p.getProperty( CONSOLE_FONT_SIZE, "10" );

            // A non-numeric value is not caught here and propagates as NumberFormatException.
            fontSize = Integer.parseInt( fontSizeStr );

        } catch ( IOException ioe ) {

            // This is ONLY a default

            fontSize = 10;
            fontSizeStr = new String( "10" );
        }
    }

    /**
     * Builds the Fonts tab: a label over three grouped radio buttons in the centre and the OK,
     * Cancel and Apply row along the bottom.
     */
    public void createFontPanel() {

        JLabel consoleFontsLbl = new JLabel( NTerm.resources.getString(
            "consoleFontsStr" ) );

        JPanel outerPanel1 = new JPanel( );
        JPanel outerPanel2 = new JPanel( );

        // Radio buttons

        String fontStr = NTerm.resources.getString( "monoSpaced" );

        font10 = new JRadioButton( fontStr + " 10" );
        font10.setActionCommand( "10" );
        // At most one button matches fontSizeStr; a stored size such as "12" leaves none selected.
        if ( fontSizeStr.equals( "10" ) )
                font10.setSelected( true );

        font16 = new JRadioButton( fontStr + " 16" );
        font16.setActionCommand( "16" );
        if ( fontSizeStr.equals( "16" ) )
                font16.setSelected( true );

        font20 = new JRadioButton( fontStr + " 20" );
        font20.setActionCommand( "20" );
        if ( fontSizeStr.equals("20" ) )
                font20.setSelected( true );

        // The group keeps at most one of the three sizes selected at a time.
        ButtonGroup bg = new ButtonGroup();
        bg.add( font10 );
        bg.add( font16 );
        bg.add( font20 );

        RadioListener rl = new RadioListener();
        font10.addActionListener( rl );
        font16.addActionListener( rl );
        font20.addActionListener( rl );

        GridBagLayout gbl = new GridBagLayout( );
        GridBagConstraints gbc = new GridBagConstraints( );
        outerPanel1.setLayout( gbl );

        gbc.insets.top = 10;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0f;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints( consoleFontsLbl, gbc );
        outerPanel1.add( consoleFontsLbl );

        JPanel innerPanel = new JPanel( );
        // Four rows for three buttons leaves an empty bottom row.
        GridLayout il = new GridLayout( 4, 1 );
        innerPanel.setLayout( il );
        innerPanel.add( font10 );
        innerPanel.add( font16 );
        innerPanel.add( font20 );

        // Row 1 is indented 25 pixels so the buttons sit under the label, without stretching.
        gbc.insets.top = 0;
        gbc.insets.left = 25;
        gbc.insets.right = 5;
        gbc.insets.bottom = 10;
        gbc.gridy = 1;
        gbc.weightx = 0.0f;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints( innerPanel, gbc );
        outerPanel1.add( innerPanel );

        fontPanel = new JPanel( );
        fontPanel.setLayout( new BorderLayout( ) );
        // Glue on both sides centres the label-and-buttons panel, with a 10-pixel strut on the
        // right.
        Box fontBox = Box.createHorizontalBox( );
        fontBox.add( Box.createGlue( ) );
        fontBox.add( outerPanel1 );
        fontBox.add( Box.createGlue( ) );
        fontBox.add( Box.createHorizontalStrut( 10 ) );

        fontPanel.add( "Center", fontBox );

        // OK, Cancel and Apply buttons

        okButton = new JButton( NTerm
            .resources.getString( "okStr" ) );
        okButton.addActionListener( new OkAction( ) );

        cancelButton = new JButton( NTerm.resources.getString(
            "cancelStr" ) );
        cancelButton.addActionListener( new CancelAction( ) );

        applyButton = new JButton( NTerm.resources.getString(
            "applyStr" ) );
        applyButton.addActionListener( new ApplyAction( ) );
        // Stays disabled until a radio click enables it.
        applyButton.setEnabled( false );

        Box bsBox = Box.createHorizontalBox( );

        bsBox.add( Box.createGlue( ) );
        fontBox.add( Box.createVerticalStrut( 10 ) );

        bsBox.add( okButton );
        bsBox.add( Box.createGlue( ) );
        fontBox.add( Box.createVerticalStrut( 10 ) );

        bsBox.add( cancelButton );
        bsBox.add( Box.createGlue( ) );
        fontBox.add( Box.createVerticalStrut( 10 ) );

        bsBox.add( applyButton );
        bsBox.add( Box.createGlue( ) );

        outerPanel2.setLayout( new BorderLayout( ) );
        outerPanel2.setBorder( new BevelBorder( BevelBorder.RAISED ) );
        outerPanel2.add( "Center", bsBox );
        fontPanel.add( "South", outerPanel2 );

    }

    /**
     * Copies the clicked button's command into both statics, so "16" gives fontSize 16 and
     * fontSizeStr "16"; clicking the already selected button still counts as a change.
     */
    class RadioListener implements ActionListener {

        public void actionPerformed( ActionEvent ae ) {

            applyButton.setEnabled( true );

            fontSize = Integer.parseInt( ae.getActionCommand() );
            fontSizeStr = ae.getActionCommand();

            consoleFontSizeChanged = true;
        }
    }

    public class OkAction implements ActionListener {

        OkAction() {
        }

        /**
         * Only the running terminal is updated here; the file is written by Apply alone.
         */
        public void actionPerformed( ActionEvent ae ) {

            if ( consoleFontSizeChanged ) {

                nterm.newFont( fontSize );
            }

            // jDialog is this dialog, so the event triggers its own close handling as a window
            // close would.
            dispatchEvent( new WindowEvent( jDialog, WindowEvent.WINDOW_CLOSING ));
        }
    }

    public class CancelAction implements ActionListener {

        CancelAction() {
        }

        public void actionPerformed( ActionEvent ae ) {

            dispatchEvent( new WindowEvent( jDialog, WindowEvent.WINDOW_CLOSING ));
        }
    }

    public class ApplyAction implements ActionListener {

        ApplyAction() {
        }

        /**
         * Loads the existing file first so other keys survive the rewrite, then stores the current
         * size; the running terminal is not changed here.
         */
        public void actionPerformed( ActionEvent ae ) {

            Properties p = new Properties();

            try {

                FileInputStream fis = new FileInputStream( PROP_FILE );
                p.load( fis );
                fis.close();

            } catch ( IOException ioe ) {

                /* A missing or unreadable file leaves the list empty */
            }

            try {

                // save writes the whole table back over the file, the new size included.
                p.put( CONSOLE_FONT_SIZE, fontSizeStr );

                FileOutputStream fos = new FileOutputStream( PROP_FILE );
                p.save( fos, null );

                fos.flush( );
                fos.close( );

            } catch ( IOException ioe ) {
            }
        }
    }
}
