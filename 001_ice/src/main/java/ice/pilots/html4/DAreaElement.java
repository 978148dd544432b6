package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * An area of a client-side image map.
 */
public class DAreaElement extends DHrefElement
{
    DAreaElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    /**
     * The rectangle around the area's coords (rect x1,y1,x2,y2; circle x,y,r; poly x1,y1,...),
     * in the image's coordinates.
     */
    void findBoundingBox(Rectangle r)
    {
        String coords = getAttribute(32);
        r.setBounds(0, 0, 0, 0);
        if (coords == null)
            return;
        String[] parts = coords.split("[,\\s]+");
        int[] v = new int[parts.length];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            try {
                v[n++] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                n--;
            }
        }
        String shape = getAttribute(99);
        if (shape != null && shape.toLowerCase().startsWith("circ") && n >= 3) {
            r.setBounds(v[0] - v[2], v[1] - v[2], 2 * v[2], 2 * v[2]);
            return;
        }
        if (n < 2)
            return;
        int x1 = v[0], y1 = v[1], x2 = v[0], y2 = v[1];
        for (int i = 2; i + 1 < n; i += 2) {
            x1 = Math.min(x1, v[i]);
            y1 = Math.min(y1, v[i + 1]);
            x2 = Math.max(x2, v[i]);
            y2 = Math.max(y2, v[i + 1]);
        }
        r.setBounds(x1, y1, x2 - x1, y2 - y1);
    }
}
