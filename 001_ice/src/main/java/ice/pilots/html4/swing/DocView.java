package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;
import ice.pilots.html4.ScrollHandler;
import ice.storm.ViewportLayoutManager;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import org.w3c.dom.events.EventListener;

/**
 * Swing view of the document: holds the scrolled doc panel and the scroll bars,
 * creates form controls and translates component events into DOM events.
 */
final class DocView extends DocPaneXml implements AdjustmentListener {

    TheFactory factory;

    // our awt component is this big panel
    PanePanel _panePanel;

    JScrollBar vbar;
    JScrollBar hbar;

    // we are scrolling this.
    DocPanel docPanel;

    // Set in heavyweight mode. Otherwise it is null.
    JApplet heavyPanel = null;

    // x of the separating line drawn by the doc panel.
    int mouseX = 1;

    // not used
    private ScrollHandler scrollHandler;

    // Default is true to let it have effect on an ordinary use.
    boolean cursorChange = true;

    // the scroll bar is by default at the east, flip if needed
    private boolean scrollbarEast = true;

    /**
     * Keyed by radio name. Both maps are always filled together: one ButtonGroup and its hidden
     * extra button per name.
     */
    private final HashArray cgs = new HashArray();
    private final HashArray cgs_none = new HashArray();

    DocView(TheFactory factory) {
        this.factory = factory;
    }

    protected void init(int scrollbars) {
        docPanel = new DocPanel(this);

        _panePanel = new PanePanel(this);
        _panePanel.setLayout(new BorderLayout());
        _panePanel.setOpaque(true);

        boolean drawScrollbars = Defs.sysPropertyBoolean("ice.pilots.html4." + "scrollbars", true);
        if (drawScrollbars) {
            // The bars are null when the property is false or scrollbars is 2. They are always
            // created as a pair, so other code checks only vbar.
            if (scrollbars != 2) {
                vbar = new JScrollBar(JScrollBar.VERTICAL);
                hbar = new JScrollBar(JScrollBar.HORIZONTAL);
            }
        }

        // add the things together
        {
            // heavyPanel is non-null only in this mode; then docPanel sits in the JApplet content
            // pane.
            boolean doHeavy = Defs.sysPropertyBoolean("ice.pilots.html4." + "swing." + "heavy");
            if (doHeavy) {
                heavyPanel = new JApplet();
                heavyPanel.getContentPane().setLayout(new BorderLayout());
                _panePanel.add(heavyPanel, BorderLayout.CENTER);
                heavyPanel.getContentPane().add(docPanel);
            } else {
                _panePanel.add(docPanel, BorderLayout.CENTER);
            }

            if (vbar != null) {
                _panePanel.add(vbar, BorderLayout.EAST);
                _panePanel.add(hbar, BorderLayout.SOUTH);
                vbar.addAdjustmentListener(this);
                hbar.addAdjustmentListener(this);
            }
        }

        cursorChange = Defs.sysPropertyBoolean("ice.pilots.html4." + "cssCursor", cursorChange);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Both values are read, so one callback updates both axes.
        docPanel.scroll(hbar.getValue(), vbar.getValue());
    }

    /**
     * For right-to-left documents the vertical bar moves to the west side. scrollbarEast prevents
     * removing and re-adding it when it is already on the right side.
     */
    public void updateScrollbars(boolean isRTL) {
        if (vbar == null) return;
        if (isRTL) {
            if (scrollbarEast) {
                _panePanel.remove(vbar);
                _panePanel.add(vbar, BorderLayout.WEST);
                scrollbarEast = false;
            }
        } else {
            if (!scrollbarEast) {
                _panePanel.remove(vbar);
                _panePanel.add(vbar, BorderLayout.EAST);
                scrollbarEast = true;
            }
        }
    }

    public int getScrollX() {
        return docPanel.sx;
    }

    public int getScrollY() {
        return docPanel.sy;
    }

    public int getPaneWidth() {
        return docPanel.getSize().width;
    }

    public int getPaneHeight() {
        return docPanel.getSize().height;
    }

    public void setScrollPosition(int x, int y) {
        if (vbar != null) {
            // ...the scroller will do the callback
            hbar.setValue(x);
            vbar.setValue(y);
            docPanel.scroll(hbar.getValue(), vbar.getValue());
        } else {
            // Without bars, clamping is done here to [0, max]. With maxY=200, y=350 becomes 200
            // and y=-5 becomes 0.
            final int maxX = getScrollMaxX();
            final int maxY = getScrollMaxY();
            if (x < 0) {
                x = 0;
            } else if (x >= maxX) {
                x = maxX;
            }
            if (y < 0) {
                y = 0;
            } else if (y >= maxY) {
                y = maxY;
            }
            docPanel.scroll(x, y);
        }
    }

    public void setPaneBounds(int x, int y, int w, int h) {
        _panePanel.setBounds(x, y, w, h);
    }

    /**
     * In heavy mode the JApplet is invalidated and repainted too, because docPanel sits inside it.
     */
    public void revalidate() {
        docPanel.invalidate();
        if (heavyPanel != null)
            heavyPanel.invalidate();
        _panePanel.revalidate();
        _panePanel.repaint();
        if (heavyPanel != null)
            heavyPanel.repaint();
    }

    public void reqRepaint() {
        docPanel.repaint();
    }

    /**
     * Repaints the given document area, clipped to the visible part of the pane.
     */
    public void reqRepaint(int x, int y, int w, int h) {
        // Document coordinates to panel coordinates, then clipped. With sy=300, a rectangle at
        // y=250 with h=100 becomes y=0 with h=50.
        x -= getScrollX();
        y -= getScrollY();

        if (x < 0) {
            if (x + w <= 0)
                return;
            w += x;
            x = 0;
        }

        if (y < 0) {
            if (y + h <= 0)
                return;
            h += y;
            y = 0;
        }

        int visibleWidth = getPaneWidth();
        int visibleHeight = getPaneHeight();

        // Entirely right of or below the visible pane.
        if (x >= visibleWidth || y >= visibleHeight)
            return;

        if (x + w > visibleWidth)
            w = visibleWidth - x;

        if (y + h > visibleHeight)
            h = visibleHeight - y;

        if (w > 0 && h > 0)
            docPanel.repaint(x, y, w, h);
    }

    /**
     * Removes all child components of the doc panel and resets the scroll position.
     */
    public void reqClear() {
        this.docPanel.removeAll();

        // All four offsets are reset so the next paint starts at the top-left.
        docPanel.sy = docPanel.sx = docPanel.nsy = docPanel.nsx = 0;
        if (vbar != null) {
            vbar.setValue(0);
            hbar.setValue(0);
        }
    }

    public void setAutoRepaint(boolean flag) {
    }

    /**
     * Repaints are always requested explicitly, and setAutoRepaint ignores its flag.
     */
    public boolean doesAutoRepaint() {
        return false;
    }

    public void setCursor(int type) {
        if (cursorChange) {
            Cursor c = Cursor.getPredefinedCursor(type);
            // The cursor is only set when it differs from the current one.
            if (c != null && c != docPanel.getCursor()) {
                docPanel.setCursor(c);
            }
        }
    }

    public Image createImage(int w, int h) {
        return _panePanel.createImage(w, h);
    }

    /**
     * The root AWT component (embedded in engine hierarchy).
     */
    protected Component getPaneComponent() {
        return _panePanel; // the panel with the doc panel and the scroll bars
    }

    //-------------------------------------------------------------------------
    // Components
    //-------------------------------------------------------------------------

    /**
     * Creates the Swing control for an input, textarea or select element.
     */
    protected ObjectPainter createFormControl(DElement e) {
        // Returns null for tags and input types not listed here. A missing type attribute is
        // treated as text.
        Component c = null;

        final String tagName = e.getTagName();
        if (tagName.equalsIgnoreCase("input")) {
            String t = e.getAttribute("type");
            if (t == null || t.equalsIgnoreCase("text")) {
                c = new FormInputText(this, e);
            } else if (t.equalsIgnoreCase("password")) {
                c = new FormInputPasswordText(this, e);
            } else if (t.equalsIgnoreCase("button")) {
                c = new FormInputButton(this, e, "button");
            } else if (t.equalsIgnoreCase("submit")) {
                c = new FormInputButton(this, e, "submit");
            } else if (t.equalsIgnoreCase("reset")) {
                c = new FormInputButton(this, e, "reset");
            } else if (t.equalsIgnoreCase("checkbox")) {
                c = new FormInputCheckbox(this, e);
            } else if (t.equalsIgnoreCase("file")) {
                c = new FormInputUpload(this, e);
            } else if (t.equalsIgnoreCase("radio")) {

                // Radios without a name get a null group and a null hidden button.
                JRadioButton cg_none = null;
                ButtonGroup cg = null;
                String name = e.getAttribute("name");

                // one button group per name, each with an extra hidden
                // radio button added to it.
                if (name != null) {
                    cg_none = (JRadioButton) cgs_none.get(name);
                    cg = (ButtonGroup) cgs.get(name);
                    if (cg == null) {
                        cg = new ButtonGroup();
                        cg_none = new JRadioButton();
                        cg.add(cg_none);
                        cgs.put(name, cg);
                        cgs_none.put(name, cg_none);
                    }
                }
                c = new FormInputRadio(this, e, cg_none, cg);
            }
        } else if (tagName.equalsIgnoreCase("textarea")) {
            c = new FormTextArea(this, e);
        } else if (tagName.equalsIgnoreCase("select")) {
            int sz = e.getAttributeAsInt("size");
            // A size of 1 or less gives a combo box; a larger size gives a list showing that many
            // rows.
            if (sz <= 1) { // 1 is a special case, a choice
                c = new FormSelectChoice(this, e);
                // In heavy mode the drop-down uses a heavyweight popup, so it is not hidden behind
                // heavyweight components.
                if (heavyPanel != null) {
                    ((JComboBox) c).setLightWeightPopupEnabled(false);
                }
            } else {
                c = new FormSelectList(this, e, sz);
            }
        }

        if (c != null) {
            // Added hidden. scrollLightweightChildren later positions Movable controls and shows
            // the others.
            c.setVisible(false);
            docPanel.add(c);
        }

        return (ObjectPainter) c;
    }

    /**
     * Callback by factory.
     */
    protected ObjectPainter createScroller() {
        Scroller s = new Scroller(this);
        docPanel.add(s);
        return s;
    }

    /**
     * Callback by factory.
     */
    protected Container createEmbeddedContainer(EmbeddedObject obj, Component child) {
        Container c = new EmbeddedObjectContainer(obj);
        c.setLayout(new ViewportLayoutManager(obj));
        c.setSize(obj.getPrefWidth(), obj.getPrefHeight());
        c.add(child);
        docPanel.add(c);
        ((JComponent) c.getParent()).revalidate();
        return c;
    }

    protected Component createFramesDividerComponent() {
        JPanel p = new JPanel();
        p.setBackground(new Color(200, 200, 200));
        return p;
    }

    //-------------------------------------------------------------------------
    // events incoming from component (user)
    //-------------------------------------------------------------------------

    /**
     * Adds the component to the doc panel, or to the view of the enclosing scroller.
     */
    protected void checkAwtTree(ObjectBox obox, Component c) {

        if (obox == null) return;

        ScrollBox sbox = obox.getAncestorScrollBox();
        if (sbox == null) {
            // The component is added only if docPanel is not already its parent.
            if (docPanel != c.getParent())
                docPanel.add(c);
        } else {
            ObjectBox sobox = sbox.getObjectBox();
            ObjectPainter sop = sobox.getObjectPainter();
            // If the enclosing scroll box is not painted by a Scroller, the component is not added
            // anywhere.
            if (sop instanceof Scroller) {
                Scroller scroller = (Scroller) sop;
                scroller.getView().add(c);
            }
        }
    }

    //
    // Translates Swing MouseEvent into a DOMUIEvent.
    //
    private DOMUIEvent _translateMouseEvent(MouseEvent e) {
        DOMUIEvent retval = null;

        // discover the x,y hierarchically (assuming everything is lightweight)
        int x = _translateX(e);
        int y = _translateY(e);

        int id = -1;
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                // Moves and drags share one DOM type id. Other mouse ids give null, and
                // onComponentMouseEvent then returns true.
                id = 3;
                break;
            case MouseEvent.MOUSE_RELEASED:
                id = 4;
                break;
            case MouseEvent.MOUSE_MOVED:
            case MouseEvent.MOUSE_DRAGGED:
                id = 6;
                break;
            case MouseEvent.MOUSE_ENTERED:
                id = 5;
                break;
            case MouseEvent.MOUSE_EXITED:
                id = 7;
                break;
            default:
                break;
        }

        if (id >= 0) {
            retval = createDomUIEvent(id);
            retval.setClientCoords(x, y, docPanel.sx, docPanel.sy);
            // getLocationOnScreen fails for components that are not showing. Any exception is
            // ignored and the screen coordinates stay unset.
            try {
                Component c = e.getComponent();
                if (c.isShowing()) {
                    Point p = c.getLocationOnScreen();
                    retval.setScreenCoords(p.x + e.getX(), p.y + e.getY());
                }
            } catch (Exception ex) {//ignore
            }
        }

        return retval;
    }

    //
    // Translates lightweight component x coordinate into the x coordinate representing
    // position within the document.
    // Assumes that the component is lightweight, and every ancestor is as well...
    //
    private int _translateX(MouseEvent e) {
        int add = 0;
        for (Component tmp = e.getComponent(); (tmp != null) && (tmp != docPanel); tmp = tmp.getParent()) {
            Point ltmp = tmp.getLocation();
            add += ltmp.x;
        }
        return e.getX() + add;
    }

    //
    // Translates lightweight component y coordinate into the y coordinate representing
    // position within the document.
    // Assumes that the component is lightweight, and every ancestor is as well...
    //
    private int _translateY(MouseEvent e) {
        int add = 0;
        for (Component tmp = e.getComponent(); (tmp != null) && (tmp != docPanel); tmp = tmp.getParent()) {
            Point ltmp = tmp.getLocation();
            add += ltmp.y;
        }
        return e.getY() + add;
    }

    /**
     * The event comes from our DocPane's component.
     * true: continue processing.
     */
    final boolean onComponentEvent(Component source, AWTEvent event) {
        return onComponentEvent(source, event, null);
    }

    /**
     * Called at early stages of processEvent.
     *
     * @param source the component we listen on
     * @param event  component event
     * @param action event listener
     */
    boolean onComponentEvent(Component source, AWTEvent event, EventListener action) {
        // A false result stops all processing, including DocPanel's own mouse handling.
        if (!checkDocumentId())
            return false;

        final int id = event.getID();
        if (MouseEvent.MOUSE_FIRST <= id && id <= MouseEvent.MOUSE_LAST) {
            return onComponentMouseEvent(source, (MouseEvent) event, action);
        }

        if (KeyEvent.KEY_FIRST <= id && id <= KeyEvent.KEY_LAST) {
            return processAwtKeyEvent(source, (KeyEvent) event, action);
        }

        // Focus events are reported but always continue.
        if (FocusEvent.FOCUS_GAINED == id) {
            notifyFocusGain();
        } else if (FocusEvent.FOCUS_LOST == id) {
            notifyFocusLost();
        }

        return true;
    }

    /**
     * Called at early stages of processEvent.
     */
    protected boolean onComponentMouseEvent(Component c, MouseEvent e, EventListener action) {
        DOMUIEvent uie = _translateMouseEvent(e);
        if (uie != null) {
            return uiEvent(uie, e, action);
        }

        return true;
    }

    protected void onNodeSelectCall(DNode node) {
        ObjectPainter painter = getNodePainter(node);
        if (painter instanceof Component) {
            Component c = (Component) painter;
            // Controls wrapped in a JScrollPane are unwrapped to the viewport view before
            // selecting.
            if (c instanceof JScrollPane)
                c = ((JScrollPane) c).getViewport().getView();
            if (c instanceof JTextComponent)
                ((JTextComponent) c).selectAll();
        }
    }

    protected void onNodeBlurEvent(DOMUIEvent event, DNode node) {
        // When a radio button or checkbox loses focus without a related target,
        // the focus goes to the parent container; otherwise the related target
        // requests it.
        ObjectPainter painter = getNodePainter(node);
        boolean special = painter instanceof FormInputRadio || painter instanceof FormInputCheckbox;
        // For radios and checkboxes losing focus with no related target, focus moves to their
        // parent container.
        if (painter instanceof Component && special && event.getRelatedTarget() == null) {
            ((Component) painter).getParent().requestFocus();
        }
    }

    protected void onNodeFocusEvent(DOMUIEvent event, DNode node) {
        ObjectPainter painter = getNodePainter(node);
        if (painter instanceof Component) {
            Component c = (Component) painter;
            if (c instanceof JScrollPane)
                c = ((JScrollPane) c).getViewport().getView();
            c.requestFocus();
        }
    }
}
