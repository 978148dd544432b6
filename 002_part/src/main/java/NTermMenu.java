/*
 * Builds the raised toolbar strip shown in the terminal frame: a menu bar with File, Screens and
 * Help menus on the left, then a stretchable gap and three buttons that pause screen updates and
 * step to the previous or next screen. Menu and button handlers are inner classes that forward to
 * the NTerm instance given to the constructor, and some of them bracket the call with its profile
 * enter/leave pair. loadScreenMenu must run after construction to fill the Screens menu, and that
 * menu's item handler relies on the ScreenList it stores. The three buttons stay out of Swing's
 * own focus traversal and instead share a CustomFocusManager that cycles them on Tab and Ctrl+Tab,
 * draws a black box on the focused one and hands focus back to the terminal past either end.
 * Callers place the strip through getPanel, because every child goes into the inner panel and none
 * into this JPanel itself.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class NTermMenu extends JPanel
{

    /**
     * Terminal frame this bar drives; screen switching, update pausing, closing, focus handoff and
     * profiling all go through it.
     */
    NTerm nterm;

    JPanel panel;

    JPanel fillerPanel;

    NTJMenu fileMenu;

    JMenuItem propMenuItem;

    JMenuItem exitMenuItem;

    NTJMenu helpMenu;

    JMenuItem aboutMenuItem;

    JMenuItem helpContentMenuItem;

    NTJMenu screenMenu;

    /**
     * Stays null until loadScreenMenu runs; ScreenMenuChoiceAction resolves clicked labels against
     * it.
     */
    ScreenList screenList;

    NTJButton prevButton;

    NTJButton nextButton;

    NTJButton stopButton;

    /**
     * Filled by loadImages before the stop button is built; green shows updates running, red shows
     * them stopped.
     */
    ImageIcon greenImageIcon;

    ImageIcon redImageIcon;

    static final String HELPSET_FILE = "ServConJ.hs";

    static final String VERSION_STR = "1.00";

    /**
     * Created before any button because NTJButton painting and Tab handling consult it through the
     * owner reference.
     */
    CustomFocusManager cfm;

    /**
     * propMenuFlag decides whether a Properties item appears above Exit in the File menu; all
     * other items and buttons are always built.
     */
    public NTermMenu(NTerm nterm, boolean propMenuFlag)
    {
        this.nterm = nterm;

        cfm = new CustomFocusManager();

        // A process-wide setting: every JPopupMenu shown after this, including these menus'
        // drop-downs, uses a heavyweight window, which lightweight popups would otherwise draw
        // beneath where they overlap heavyweight AWT components.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        panel = new JPanel();

        panel.setBorder(new BevelBorder(BevelBorder.RAISED));

        JMenuBar mb = new JMenuBar();
        mb.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        panel.setLayout(layout);

        // Each menu text and its mnemonic key come from the same resource string, run once through
        // cleanString for the label and once through getMnemonic for the key.
        fileMenu = new NTJMenu(this, NW_Mnemonic.cleanString(NTerm.resources.getString (
                                                                                           "fileStr")));
        fileMenu.setMnemonic (NW_Mnemonic.getMnemonic(NTerm.resources.getString (
                                                                                      "fileStr")));
        exitMenuItem = new JMenuItem(NW_Mnemonic.cleanString(NTerm.resources.getString (
                                                                                            "exitStr")));
        exitMenuItem.setMnemonic (NW_Mnemonic.getMnemonic(NTerm.resources.getString (
                                                                                          "exitStr")));
        exitMenuItem.addActionListener( new ExitAction( ) );

        // The item and its listener are built even when propMenuFlag is false; it is simply never
        // added to the menu then.
        propMenuItem = new JMenuItem(NW_Mnemonic.cleanString(NTerm.resources.getString (
                                                                                             "propertiesStr")));
        propMenuItem.setMnemonic (NW_Mnemonic.getMnemonic(NTerm.resources.getString (
                                                                                         "propertiesStr")));
        propMenuItem.addActionListener( new PropAction( ) );

        if ( propMenuFlag == true )
            fileMenu.add( propMenuItem );

        fileMenu.add( exitMenuItem );
        mb.add(fileMenu);

        screenMenu = new NTJMenu(this, NW_Mnemonic.cleanString(NTerm.resources.getString (
                                                                                              "screensStr")));
        screenMenu.setMnemonic (NW_Mnemonic.getMnemonic (NTerm.resources.getString (
                                                                                         "screensStr")));
        mb.add(screenMenu);

        helpMenu = new NTJMenu(this, NW_Mnemonic.cleanString(NTerm.resources.getString (
                                                                                            "helpStr")));
        helpMenu.setMnemonic (NW_Mnemonic.getMnemonic(NTerm.resources.getString (
                                                                                        "helpStr")));

        aboutMenuItem = new JMenuItem(NW_Mnemonic.cleanString(NTerm.resources.getString (
                                                                                              "aboutHelpStr")));
        aboutMenuItem.setMnemonic (NW_Mnemonic.getMnemonic(NTerm.resources.getString (
                                                                                           "aboutHelpStr")));

        aboutMenuItem.addActionListener( new AboutAction( ) );

        helpContentMenuItem = new JMenuItem(NW_Mnemonic.cleanString(NTerm.resources.getString(
                                                                                                   "contentsHelpStr")));
        helpContentMenuItem.setMnemonic (NW_Mnemonic.getMnemonic(NTerm.resources.getString(
                                                                                                 "contentsHelpStr")));
        helpContentMenuItem.addActionListener( new HelpAction( ) );

        helpMenu.add( helpContentMenuItem );
        helpMenu.add( aboutMenuItem);
        mb.add( helpMenu );

        // Must run before stopButton.setIcon below, since greenImageIcon is null until loadImages
        // assigns it.
        loadImages();

        stopButton = new NTJButton( this );
        stopButton.addActionListener( new StopAction( ) );
        stopButton.setIcon( greenImageIcon );

        prevButton = new NTJButton( this, "<<" );
        prevButton.addActionListener( new PrevAction( ) );

        nextButton = new NTJButton( this, ">>" );
        nextButton.addActionListener( new NextAction( ) );

        // The order of these adds is the Tab order and the index scheme: stop is 0, prev 1, next
        // 2, which getFirst, getLast and setFocusComponent depend on.
        cfm.add(stopButton);
        cfm.add(prevButton);
        cfm.add(nextButton);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        // the menu bar gets zero weight; the filler panel takes the extra width

        layout.setConstraints(mb, gbc);
        panel.add(mb);

        // Weight 1.0 on the filler alone makes it absorb all spare width, which pushes the three
        // buttons against the right edge.
        gbc.weightx = 1.0;
        fillerPanel = new JPanel();
        layout.setConstraints(fillerPanel, gbc);
        panel.add(fillerPanel);

        // Reset so the buttons, like the menu bar, keep their preferred width.
        gbc.weightx = 0.0;
        layout.setConstraints(stopButton, gbc);
        panel.add(stopButton);

        layout.setConstraints(prevButton, gbc);
        panel.add(prevButton);

        layout.setConstraints(nextButton, gbc);
        panel.add(nextButton);

    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * stopButton and nextButton are the first and last entries of cfm's list, so these two getters
     * must change together with the cfm.add order.
     */
    public Component getFirst()
    {
        return stopButton;
    }

    public Component getLast()
    {
        return nextButton;
    }

    /**
     * Rebuilds the Screens menu from a circular ScreenList and keeps the list for the item
     * handler; calling it again replaces the old items.
     */
    public void loadScreenMenu(ScreenList screens)
    {

        screenList = screens;

        JMenuItem item;

        nterm.profile.enter("loadScreenMenu( )");

        int firstScreen;
        int tmpScreen;
        // firstScreen marks where the walk started, since getNextScreen wraps around and the loop
        // stops when it returns to it.
        firstScreen = tmpScreen = screens.getFirstScreen();

        ScreenMenuChoiceAction smca = new ScreenMenuChoiceAction( );

        int menuItemIndex;

        screenMenu.removeAll();
        menuItemIndex = 0;
        // The do-while adds the first screen before testing, so at least one item is made; for a
        // ring 3 -> 5 -> 3 it adds items for 3 and 5 and stops when getNextScreen(5) yields 3.
        do
        {
            item = new JMenuItem(screenList.getScreenName(tmpScreen));
            item.addActionListener(smca);
            // Holds the item's position as text, "0" for the first screen, "1" for the next; the
            // shared handler looks screens up by label instead.
            item.setActionCommand(
                                  Integer.toString(menuItemIndex));
            screenMenu.add(item);
            menuItemIndex++;
        }
        while ( ( tmpScreen = screens.getNextScreen( tmpScreen ) ) !=
                firstScreen );

        nterm.profile.leave("loadScreenMenu( )");

    }

    /**
     * One instance serves every screen item; it maps the clicked item's label back to a screen
     * number, so two screens with the same name both resolve to the single number getScreen
     * returns for that name.
     */
    public class ScreenMenuChoiceAction implements ActionListener
    {

        public void actionPerformed(ActionEvent ae)
        {
            int requestedScreen;
            JMenuItem menuItem = (JMenuItem) ae.getSource();
            requestedScreen =
                screenList.getScreen(menuItem.getLabel());
            nterm.selectScreen( requestedScreen );
        }
    }

    /**
     * Posts WINDOW_CLOSING to the frame synchronously, so Exit runs the same close handling as a
     * close request from the window system.
     */
    public class ExitAction implements ActionListener {

        public void actionPerformed( ActionEvent ae ) {

            nterm.dispatchEvent(
                                new WindowEvent( nterm, WindowEvent.WINDOW_CLOSING ) );
        }

    }

    /**
     * Toggles the stop state on each click: the first click sets state true, shows the red icon
     * and calls stopScreenUpdates(true); the second sets it false, restores green and calls
     * stopScreenUpdates(false).
     */
    public class StopAction implements ActionListener {

        /**
         * Lives in the single StopAction instance, so it is the only record of whether updates are
         * stopped; it starts false to match the green icon set in the constructor.
         */
        boolean state;

        StopAction() {

            state = false;
        }

        public void actionPerformed( ActionEvent ae ) {

            nterm.profile.enter("StopAction.actionPerformed( )");

            if( ! state ) {

                state = true;
                stopButton.setIcon( redImageIcon );

            } else {

                state = false;
                stopButton.setIcon( greenImageIcon );
            }

            nterm.stopScreenUpdates( state );

            nterm.profile.leave("StopAction.actionPerformed( )");
        }
    }

    /**
     * Steps the terminal to the previous screen, wrapped in profile enter/leave.
     */
    public class PrevAction implements ActionListener {

        PrevAction() {
        }

        public void actionPerformed( ActionEvent ae ) {

            nterm.profile.enter("PrevAction.actionPerformed( )");

            nterm.prevScreen();

            nterm.profile.leave("PrevAction.actionPerformed( )");
        }
    }

    /**
     * Steps the terminal to the next screen, wrapped in profile enter/leave.
     */
    public class NextAction implements ActionListener {

        NextAction() {
        }

        public void actionPerformed( ActionEvent ae ) {

            nterm.profile.enter("NextAction.actionPerformed( )");

            nterm.nextScreen();

            nterm.profile.leave("NextAction.actionPerformed( )");
        }
    }

    public class PropAction implements ActionListener {

        PropAction() {
        }

        /**
         * Opens a new Properties dialog on every click, with nterm as both owner frame and target
         * terminal; the dialog is non-modal, so show returns at once.
         */
        public void actionPerformed( ActionEvent ae ) {

            NTermProperties ntp = new NTermProperties( nterm, nterm );
            ntp.show();
        }
    }

    public class HelpAction implements ActionListener {
        HelpAction() {}

        public void actionPerformed( ActionEvent ae ) {

            // launchHelp returning false leads to an error box naming HELPSET_FILE after the
            // localized error text.
            if (Help.launchHelp(HELPSET_FILE, null) == false) {

                JOptionPane.showMessageDialog(null,
                                              NTerm.resources.getString("fileErrorStr") + " " +
                                              HELPSET_FILE,
                                              NTerm.resources.getString("errorStr"),
                                              JOptionPane.ERROR_MESSAGE);
            }

        }
    }

    public class AboutAction implements ActionListener {
        AboutAction() {}

        /**
         * Centres the About box over the frame: for an 800x600 frame at (100,50) and a 300x200
         * box, x = (800-300)/2+100 = 350 and y = (600-200)/2+50 = 250.
         */
        public void actionPerformed( ActionEvent ae ) {
            AboutBox ntab = new AboutBox( nterm );

            Dimension d = ntab.getPreferredSize( );
            Dimension nd = nterm.getSize( );
            Point np = nterm.getLocation( );

            ntab.setLocation( ( ( nd.width - d.width ) / 2 ) + np.x,
                              ( ( nd.height - d.height ) / 2 ) + np.y );   // center window

            // Modal, so show blocks until the box is dismissed.
            ntab.setModal( true );
            ntab.show();
        }
    }

    /**
     * Loads both ball icons from resources beside this class and blocks until each has finished
     * loading or failed, so the icons carry full images when first shown.
     */
    private void loadImages() {
        Image img1 = Toolkit.getDefaultToolkit().getImage(getClass()
            .getResource("greenball.gif"));
        Image img2 = Toolkit.getDefaultToolkit().getImage(getClass()
            .getResource("redball.gif"));

        // Each image gets its own tracker under ID 0; waitForID returns once that image is
        // complete or errored.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(img1, 0);

        try {
            tracker.waitForID(0);
        }
        catch (InterruptedException ie) {
        }

        tracker = new MediaTracker(this);
        tracker.addImage(img2, 0);

        try {
            tracker.waitForID(0);
        }
        catch (InterruptedException ie) {
        }

        greenImageIcon = new ImageIcon(img1);
        redImageIcon = new ImageIcon(img2);
    }

    /**
     * On a Tab key press, from either the key code or the character, hands focus to the terminal
     * through the static NTerm.SetFocus.
     */
    public class SetFocusKeyListener implements KeyListener
    {
        /**
         * KeyListener interface, called when a key is pressed on a component
         * @param e KeyEvent
         */

        public void keyPressed(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyChar() == '\t')
                NTerm.SetFocus();

        }

        /**
         * KeyListener interface, called when held key is released
         * @param e KeyEvent
         */

        public void keyReleased(KeyEvent e)
        {

        }

        /**
         * KeyListener interface, called when a key is typed
         * @param e KeyEvent
         */

        public void keyTyped(KeyEvent e)
        {

        }
    };

    /**
     * Menu that reports itself as not focus traversable, so Tab never lands on the File, Screens
     * or Help titles; owner is kept but not read here.
     */
    public static class NTJMenu extends JMenu
    {

        private final NTermMenu owner;

        public NTJMenu(NTermMenu p, String label)
        {

            super(label);
            owner = p;
        }

        public boolean isFocusTraversable()
        {
            return false;
        }

    }

    /**
     * Button whose focus display and Tab movement are run by the owner's CustomFocusManager rather
     * than by Swing.
     */
    public static class NTJButton extends JButton
    {

        private final NTermMenu owner;

        public NTJButton(NTermMenu p, String label)
        {

            super(label);
            owner = p;
            super.setDoubleBuffered(false);
        }

        public NTJButton(NTermMenu p)
        {

            super();
            owner = p;
            super.setDoubleBuffered(false);
        }

        /**
         * Draws the normal button first, then a black box inset by 2 pixels when cfm names this
         * button as focused; on a 60x20 button it spans x 2..58 and y 2..18.
         */
        public void paint(Graphics g)
        {

            super.paint(g);

            if (owner.cfm.hasFocus(this))
            {
                int width = getWidth();
                int height = getHeight();

                g.setColor(Color.black);

                g.drawRect(2, 2, width - 4, height - 4);
            }
        }

        /**
         * Keeps Swing's default traversal off the button; moving between buttons happens only
         * through processKeyEvent.
         */
        public boolean isFocusTraversable()
        {
            return false;
        }

        /**
         * Tab events never reach the superclass, so Swing's own handling never sees Tab; every
         * other key follows the normal path.
         */
        protected void processKeyEvent(KeyEvent ke)
        {

            if (ke.getKeyCode() == KeyEvent.VK_TAB || ke.getKeyChar() == '\t')
            {
                // Only the release of Tab moves focus, so a single keystroke moves once although
                // press, typed and release events all arrive; Ctrl held on release moves backward.
                if (ke.getID() == KeyEvent.KEY_RELEASED && ! ke.isControlDown())
                {
                    owner.cfm.focusNextComponent(this);
                }
                else if (ke.getID() == KeyEvent.KEY_RELEASED && ke.isControlDown())
                {
                    owner.cfm.focusPreviousComponent(this);
                }

            }

            else
            {
                super.processKeyEvent(ke);
            }

        }

        /**
         * Focus events are not passed on to the superclass; on gain the manager records this
         * button, and on both gain and loss the button repaints at once.
         */
        protected void processFocusEvent(FocusEvent fe)
        {

            if (fe.getID() == FocusEvent.FOCUS_GAINED)
            {
                owner.cfm.setHasFocus(this);
            }

            if (fe.getID() == FocusEvent.FOCUS_LOST)
            {

            }
            // update paints immediately with the button's own graphics, so the black box appears
            // or clears without waiting for a queued repaint.
            update(getGraphics());
        }

        /**
         * Claims to manage focus so that Tab key events are delivered to this button's
         * processKeyEvent.
         */
        public boolean isManagingFocus()
        {
            return true;
        }

        /**
         * The look-and-feel focus ring is never painted and the setter ignores requests, leaving
         * the black box from paint as the only focus mark.
         */
        public boolean isFocusPainted()
        {
            return false;
        }

        public void setFocusPainted(boolean b)
        {
        }
    }

    /**
     * Gives one button focus by its cfm index (0 stop, 1 prev, 2 next); a negative index only
     * clears the tracked focus.
     */
    public void setFocusComponent(int i)
    {

        cfm.setFocusComponent(i);
    }

    /**
     * Tracks which of the registered buttons holds focus by index into focusList and moves it on
     * Tab, returning focus to the terminal past either end.
     */
    public class CustomFocusManager
    {

        Vector focusList;

        /**
         * -1 means none of the registered buttons is marked focused, the state after focus goes
         * back to the terminal.
         */
        int focusIndex = -1;

        CustomFocusManager()
        {

            focusList = new Vector();
        }

        public void add(Component c)
        {

            focusList.add(c);
        }

        /**
         * If the terminal lacks focus, moves it to the first button; otherwise, if a button is
         * marked, clears the mark and repaints it so its box disappears.
         */
        public void setFocus()
        {

            /*
             * Focus is requested twice for the first component.
             */

            if (!nterm.HasFocus())
            {

                setFocusComponent(0);
                ((Component) focusList.elementAt(0)).requestFocus();
            }
            else if (focusIndex != -1)
            {
                // The index is cleared before the repaint so paint sees the button as unfocused
                // and omits the box.
                Component c = (Component) focusList.elementAt(focusIndex);
                focusIndex = -1;
                c.paint(c.getGraphics());
            }
        }

        /**
         * An index from 0 to one less than the number of added components requests focus on that
         * component; anything above that range throws from elementAt.
         */
        public void setFocusComponent(int i)
        {

            if (i >= 0)
            {
                ((Component) focusList.elementAt(i)).requestFocus();
            }

            focusIndex = i;
        }

        /**
         * Called from a button's focus-gained event; records its index, then repaints the
         * previously marked button so its box is erased.
         */
        public void setHasFocus(Component c)
        {

            int oldFocusIndex = focusIndex;

            focusIndex = focusList.indexOf(c);

            if (oldFocusIndex != -1)
            {
                Component pc = (Component) focusList.elementAt(oldFocusIndex);
                pc.paint(pc.getGraphics());
            }
        }

        /**
         * Compares the component's list position with focusIndex, so only the marked entry reports
         * true.
         */
        public boolean hasFocus(Component c)
        {

            if (focusList.indexOf(c) == focusIndex)
            {
                return true;
            }

            return false;
        }

        /**
         * Tab forward: from the last button focus returns to the terminal and the index resets to
         * -1; otherwise focus moves to the next entry, e.g. from prev (1) to next (2).
         */
        public void focusNextComponent(Component c)
        {

            int i;

            if (focusList.lastElement() == c)
            {
                nterm.SetFocus();
                focusIndex = -1;
            }
            else
            {
                i = focusList.indexOf(c);
                ((Component) focusList.elementAt(++i)).requestFocus();
                focusIndex = i;
            }

            // Repaints the button being left so its box reflects the new focusIndex.
            c.paint(c.getGraphics());
        }

        /**
         * Tab backward, the mirror of focusNextComponent: from the first button focus returns to
         * the terminal, otherwise it moves to the entry before.
         */
        public void focusPreviousComponent(Component c)
        {

            int i;

            if (focusList.firstElement() == c)
            {
                nterm.SetFocus();
                focusIndex = -1;
            }
            else
            {
                i = focusList.indexOf(c);
                ((Component) focusList.elementAt(--i)).requestFocus();
                focusIndex = i;
            }

            c.paint(c.getGraphics());
        }

    }

    public void stop()
    {
    }

    /**
     * Delegates to the focus manager, which moves focus to the first button or clears the button
     * mark depending on whether the terminal has focus.
     */
    public void setFocus()
    {

        cfm.setFocus();
    }

} // NTermMenu
