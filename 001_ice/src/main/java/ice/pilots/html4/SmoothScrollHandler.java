/*
 * Instead of one jump, the clamped target is reached in eight steps queued on the event thread,
 * each placing the pane at a growing fraction of the way from where it stood.
 */
package ice.pilots.html4;

import ice.storm.DocPane;

/**
 * A ScrollHandler that moves the pane in steps, on the event thread.
 */
class SmoothScrollHandler extends ScrollHandler
{
    private static final int STEPS = 8;

    SmoothScrollHandler(ThePilot pilot)
    {
        super(pilot);
    }

    boolean scrollRequest(final int x, final int y)
    {
        final DocPane pane = pilot.getDocPane();
        if (pane == null)
            return false;
        final int x0 = pane.getScrollX(), y0 = pane.getScrollY();
        final int tx = Math.max(0, Math.min(x, pane.getScrollMaxX()));
        final int ty = Math.max(0, Math.min(y, pane.getScrollMaxY()));
        if (tx == x0 && ty == y0)
            return false;
        // Step i goes to start + distance * i / 8, so a move from y 0 to 400 passes 50, 100 … 400,
        // with delays 20 apart; the last step lands exactly on the target.
        for (int i = 1; i <= STEPS; i++) {
            final int step = i;
            pilot.getStorm().runOnEventThreadLater(new Runnable() {
                public void run()
                {
                    pane.setScrollPosition(x0 + (tx - x0) * step / STEPS, y0 + (ty - y0) * step / STEPS);
                }
            }, 20 * i);
        }
        // true once the steps are queued, before the pane has moved.
        return true;
    }
}
