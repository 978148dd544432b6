package ice.pilots.html4;

import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * An area of a client-side image map: its shape (rect, circle, poly, default) over the coords
 * (rect x1,y1,x2,y2; circle x,y,r; poly x1,y1,...) in the image's coordinates.
 */
public class DAreaElement extends DHrefElement
{
    DAreaElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    private int[] coords()
    {
        String coords = getAttribute(32);
        return (coords == null) ? new int[0] : new CoordsList(coords).getListOfValues();
    }

    private String shape()
    {
        String shape = getAttribute(99);
        return (shape == null) ? "rect" : shape.toLowerCase();
    }

    /**
     * Whether (x, y) of the image is in the area.
     */
    boolean contains(int x, int y)
    {
        int[] v = coords();
        String shape = shape();
        if (shape.equals("default"))
            return true;
        if (shape.startsWith("circ"))
            return v.length >= 3 && (long) (x - v[0]) * (x - v[0]) + (long) (y - v[1]) * (y - v[1]) <= (long) v[2] * v[2];
        if (shape.startsWith("poly")) {
            Polygon p = new Polygon();
            for (int i = 0; i + 1 < v.length; i += 2)
                p.addPoint(v[i], v[i + 1]);
            return p.contains(x, y);
        }
        return v.length >= 4 && x >= v[0] && x < v[2] && y >= v[1] && y < v[3];
    }

    /**
     * The rectangle around the area.
     */
    void findBoundingBox(Rectangle r)
    {
        int[] v = coords();
        r.setBounds(0, 0, 0, 0);
        if (shape().startsWith("circ") && v.length >= 3) {
            r.setBounds(v[0] - v[2], v[1] - v[2], 2 * v[2], 2 * v[2]);
            return;
        }
        if (v.length < 2)
            return;
        r.setLocation(v[0], v[1]);
        for (int i = 2; i + 1 < v.length; i += 2)
            r.add(v[i], v[i + 1]);
    }
}
