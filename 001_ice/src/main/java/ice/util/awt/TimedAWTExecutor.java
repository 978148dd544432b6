package ice.util.awt;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs code on the AWT event thread after a delay.
 */
public class TimedAWTExecutor
{
    private final Timer timer = new Timer("TimedAWTExecutor", true);

    public TimedAWTExecutor()
    {
    }

    /**
     * @param delay milliseconds to wait before the code is queued on the event thread
     */
    public void invokeLater(final Runnable code, long delay)
    {
        timer.schedule(new TimerTask() {
            public void run()
            {
                EventQueue.invokeLater(code);
            }
        }, Math.max(0, delay));
    }

    public boolean isEventThread()
    {
        return EventQueue.isDispatchThread();
    }

    /**
     * Code not yet queued is dropped.
     */
    public void shutdown()
    {
        timer.cancel();
    }
}
