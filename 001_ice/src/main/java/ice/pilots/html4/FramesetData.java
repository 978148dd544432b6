package ice.pilots.html4;

import ice.storm.DocPane;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * The framesets of a document and the viewports of their frames, as processFrameset finds them.
 * layout places the frames in the rectangle of the document: each frameset shares its width out
 * between its columns and its height between its rows (pixels first, then percentages, then the
 * * shares of the rest), its children fill the cells row by row, and the dividers take the gaps
 * between the cells.
 */
class FramesetData
{
    /**
     * A frameset: its tracks (values and types as CoordsList gives them) and its children, frame
     * viewports or nested framesets, each with its divider.
     */
    static class Frameset
    {
        final DElement element;
        int[] colValues, colTypes, rowValues, rowTypes;
        final Vector children = new Vector();
        final Vector dividers = new Vector();
        Frameset parent;

        Frameset(DElement element, int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes)
        {
            this.element = element;
            this.colValues = colValues;
            this.colTypes = colTypes;
            this.rowValues = rowValues;
            this.rowTypes = rowTypes;
        }
    }

    private final ThePilot pilot;
    private Frameset root, current;
    private final Vector dividers = new Vector();
    private int x, y, width, height;

    FramesetData(ThePilot pilot)
    {
        this.pilot = pilot;
    }

    void beginFrameset(DElement frameset, int[] colValues, int[] colTypes, int[] rowValues,
        int[] rowTypes, FramesDivider divider)
    {
        Frameset f = new Frameset(frameset, colValues, colTypes, rowValues, rowTypes);
        f.parent = current;
        if (current == null) {
            root = f;
        } else {
            current.children.addElement(f);
            current.dividers.addElement(divider);
            dividers.addElement(divider);
        }
        current = f;
    }

    /**
     * The document's load is done when the frame's is too.
     */
    boolean addFramesetChild(final Viewport v, FramesDivider divider)
    {
        if (current == null)
            return false;
        current.children.addElement(v);
        current.dividers.addElement(divider);
        dividers.addElement(divider);
        final Viewport parent = pilot.getPilotViewport();
        final Object tag = parent.addOnloadBlocker(v);
        v.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev)
            {
                if (ev.getSource() == v && "contentLoading".equals(ev.getPropertyName())
                    && ("end".equals(ev.getNewValue()) || "error".equals(ev.getNewValue())))
                    parent.removeOnloadBlocker(tag, v);
            }
        });
        return true;
    }

    void endFrameset()
    {
        if (current != null)
            current = current.parent;
    }

    /**
     * New rows or cols of a frameset: the frames are placed again.
     */
    void updateFramesetInfo(DElement frameset, int[] cols, int[] rows)
    {
        Frameset f = find(root, frameset);
        if (f == null)
            return;
        f.colTypes = (cols.length == f.colValues.length) ? f.colTypes : new CoordsList(frameset.getAttribute(28)).getListOfTypes();
        f.rowTypes = (rows.length == f.rowValues.length) ? f.rowTypes : new CoordsList(frameset.getAttribute(92)).getListOfTypes();
        f.colValues = cols;
        f.rowValues = rows;
        layout(x, y, width, height);
    }

    private static Frameset find(Frameset f, DElement e)
    {
        if (f == null || f.element == e)
            return f;
        for (int i = 0; i < f.children.size(); i++) {
            Object c = f.children.elementAt(i);
            Frameset found = (c instanceof Frameset) ? find((Frameset) c, e) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    void layout(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        if (root != null)
            layout(root, x, y, w, h);
    }

    /**
     * The sizes of the tracks in avail pixels: pixels as given, percentages of avail, and the *
     * shares of what is left; the last track takes what rounding leaves, and all are scaled to
     * avail when they do not add up to it.
     */
    static int[] sizes(int[] values, int[] types, int avail)
    {
        int n = values.length;
        int[] sizes = new int[n];
        int used = 0, shares = 0;
        for (int i = 0; i < n; i++) {
            if (types[i] == 0)
                sizes[i] = values[i];
            else if (types[i] == 1)
                sizes[i] = values[i] * avail / 100;
            else
                shares += values[i];
            used += sizes[i];
        }
        int rest = avail - used;
        if (shares > 0 && rest > 0) {
            for (int i = 0; i < n; i++) {
                if (types[i] == 2)
                    sizes[i] = rest * values[i] / shares;
            }
        }
        int total = 0;
        for (int i = 0; i < n; i++)
            total += sizes[i];
        if (total != avail && total > 0 && (shares == 0 || rest <= 0)) {
            // too much or too little: the tracks keep their proportions
            for (int i = 0; i < n; i++)
                sizes[i] = (int) ((long) sizes[i] * avail / total);
        }
        total = 0;
        for (int i = 0; i < n - 1; i++)
            total += sizes[i];
        if (n > 0)
            sizes[n - 1] = Math.max(0, avail - total);
        return sizes;
    }

    private void layout(Frameset f, int x, int y, int w, int h)
    {
        int cols = f.colValues.length, rows = f.rowValues.length;
        int gap = f.dividers.isEmpty() ? 0 : ((FramesDivider) f.dividers.elementAt(0)).border;
        int[] widths = sizes(f.colValues, f.colTypes, Math.max(0, w - (cols - 1) * gap));
        int[] heights = sizes(f.rowValues, f.rowTypes, Math.max(0, h - (rows - 1) * gap));
        Container container = pilot.getPilotViewport().getContainer();
        int cy = y;
        for (int r = 0, i = 0; r < rows; r++) {
            int cx = x;
            for (int c = 0; c < cols; c++, i++) {
                if (i < f.children.size()) {
                    place(f.children.elementAt(i), cx, cy, widths[c], heights[r]);
                    // the divider right of the cell, or below the row for the last column
                    FramesDivider d = (FramesDivider) f.dividers.elementAt(i);
                    if (d != null && d.component != null && container != null) {
                        if (d.component.getParent() != container)
                            container.add(d.component, 0);
                        if (c < cols - 1)
                            d.place(this, f, false, c, cx + widths[c], cy, gap, heights[r]);
                        else if (r < rows - 1)
                            d.place(this, f, true, r, x, cy + heights[r], w, gap);
                        else
                            d.component.setBounds(0, 0, 0, 0);
                    }
                }
                cx += widths[c] + gap;
            }
            cy += heights[r] + gap;
        }
    }

    private void place(Object child, int x, int y, int w, int h)
    {
        if (child instanceof Frameset) {
            layout((Frameset) child, x, y, w, h);
            return;
        }
        Viewport v = (Viewport) child;
        Pilot p = v.getPilot();
        DocPane pane = (p == null) ? null : p.getDocPane();
        if (pane != null)
            pane.revalidate(x, y, w, h);
        else if (v.getPilotComponent() != null)
            v.getPilotComponent().setBounds(x, y, w, h);
    }

    /**
     * A divider of f was dragged by moved pixels: the tracks beside it change by that much, and
     * all tracks of its direction take their sizes in pixels, which keep their proportions when
     * the frameset's size changes.
     */
    void resize(Frameset f, boolean rows, int index, int moved)
    {
        int[] values = rows ? f.rowValues : f.colValues;
        int[] types = rows ? f.rowTypes : f.colTypes;
        int gap = f.dividers.isEmpty() ? 0 : ((FramesDivider) f.dividers.elementAt(0)).border;
        int avail = Math.max(1, sizeOf(f, rows) - (values.length - 1) * gap);
        int[] sizes = sizes(values, types, avail);
        moved = Math.max(-sizes[index], Math.min(moved, sizes[index + 1]));
        sizes[index] += moved;
        sizes[index + 1] -= moved;
        for (int i = 0; i < values.length; i++) {
            values[i] = sizes[i];
            types[i] = 0;
        }
        layout(x, y, width, height);
    }

    /**
     * The width (or height) that f had at the last layout.
     */
    private int sizeOf(Frameset f, boolean rows)
    {
        if (f.parent == null)
            return rows ? height : width;
        Frameset p = f.parent;
        int i = p.children.indexOf(f);
        int[] values = rows ? p.rowValues : p.colValues;
        int gap = p.dividers.isEmpty() ? 0 : ((FramesDivider) p.dividers.elementAt(0)).border;
        int[] sizes = sizes(values, rows ? p.rowTypes : p.colTypes, Math.max(0, sizeOf(p, rows) - (values.length - 1) * gap));
        int cols = p.colValues.length;
        return sizes[rows ? i / cols : i % cols];
    }

    /**
     * The frames have loaded: the outermost frameset gets its load event.
     */
    void sendFramesetOnload()
    {
        if (root != null)
            root.element.doc.processEvent(13, root.element);
    }

    /**
     * The dividers go, and the pane of the document is back in the viewport's container.
     */
    void dispose()
    {
        Container container = pilot.getPilotViewport() == null ? null : pilot.getPilotViewport().getContainer();
        for (int i = 0; i < dividers.size(); i++) {
            FramesDivider d = (FramesDivider) dividers.elementAt(i);
            if (d != null && d.component != null && d.component.getParent() != null)
                d.component.getParent().remove(d.component);
        }
        if (root != null && container != null && pilot.getDocPane() != null) {
            Component pane = pilot.getCSSLayout().docPane.getPaneComponent();
            if (pane != null && pane.getParent() != container)
                container.add(pane);
        }
        dividers.removeAllElements();
        root = current = null;
    }
}
