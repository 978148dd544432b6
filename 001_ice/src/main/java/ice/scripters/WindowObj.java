/*
 * Answers scripts' reads, writes and calls on a viewport's window by name through getDynamicValue,
 * setDynamicValue and execDynamicMethod, each handing names it does not handle to the viewport's
 * pilot. The location, navigator and frames objects are made on first read and then reused. Names
 * in METHODS read as method wrappers from the DynEnv, and with the JavaScript environment calling
 * a wrapper comes back to execDynamicMethod. Timers share the timers table between startTimer, the
 * clear methods and the scheduled Runnable, which checks it before each run. The host StormBase is
 * looked up through the pilot on each use, so a viewport without a pilot reports closed and its
 * host actions do nothing.
 */
package ice.scripters;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Hashtable;

/**
 * The window object of a viewport's scripts: its document, location, navigator and frames, the
 * windows around it, its status line, the dialogs of the host (alert, confirm, prompt), timers,
 * and opening and closing windows. Other names go to the viewport's pilot.
 */
public class WindowObj extends DynamicObject
{
    /**
     * The viewport this window belongs to, fixed for the object's life; its pilot, document,
     * parent, name and properties answer most reads.
     */
    final Viewport theView;
    private LocationObj location;
    private NavigatorObj navigator;
    private FramesList frames;
    /**
     * Start as empty strings, so reading status before any script sets it yields an empty string
     * rather than null.
     */
    private String status = "", defaultStatus = "";
    /** the timers by id that have not run or been cleared */
    private final Hashtable timers = new Hashtable();
    /**
     * Ids count up from 1, so 0, which startTimer returns when it schedules nothing, never names a
     * live timer.
     */
    private int nextTimer = 1;

    public WindowObj(Viewport view)
    {
        theView = view;
    }

    /**
     * Null when the viewport has no pilot; every caller checks for null before using the host.
     */
    private StormBase storm()
    {
        Pilot p = theView.getPilot();
        return (p == null) ? null : p.getStorm();
    }

    /**
     * Loads location into this window.
     */
    void setLocation(String location)
    {
        // With no host the assignment is dropped; otherwise the location is rendered into this
        // viewport, picked by its id.
        StormBase storm = storm();
        if (storm != null)
            storm.renderContent(location, null, theView.getId());
    }

    /**
     * What a script asks to be printed for debugging, on standard error.
     */
    static void script_debug(Object[] args, DynEnv env)
    {
        // Each argument is converted with the environment's toStr and appended after a space, so
        // debug('a', 'b') prints "script: a b", and a null or undefined argument prints as "null".
        StringBuffer sb = new StringBuffer("script:");
        for (int i = 0; i < args.length; i++)
            sb.append(' ').append(env.toStr(args, i));
        System.err.println(sb);
    }

    /**
     * Padded with spaces at both ends, and the lookups search for " name ", so only whole names
     * match: "open" is found, "pen" is not.
     */
    private static final String METHODS = " alert confirm prompt setTimeout setInterval clearTimeout clearInterval"
        + " open close focus blur scrollTo scrollBy ";

    public Object getDynamicValue(String name, DynEnv env)
    {
        // A new wrapper is made on each read; calling it carries the name and arguments back here
        // to execDynamicMethod.
        if (METHODS.indexOf(" " + name + " ") >= 0)
            return env.wrapMethod(this, name);
        if (name.equals("window") || name.equals("self"))
            return this;
        if (name.equals("document"))
            return theView.getDocumentObject();
        if (name.equals("location")) {
            if (location == null)
                location = new LocationObj(this);
            return location;
        }
        if (name.equals("navigator")) {
            if (navigator == null)
                navigator = new NavigatorObj();
            return navigator;
        }
        // window.length is answered by the frames list itself, so it always equals frames.length;
        // either name creates the list on first use.
        if (name.equals("frames") || name.equals("length")) {
            if (frames == null)
                frames = new FramesList(this);
            return name.equals("frames") ? frames : frames.getDynamicValue("length", env);
        }
        // A viewport with no parent answers itself.
        if (name.equals("parent"))
            return (theView.getParent() == null) ? this : theView.getParent().getWindowObj();
        if (name.equals("top"))
            return theView.getTopParent().getWindowObj();
        if (name.equals("opener")) {
            // the window that opened this one, with the page it shows now
            Viewport opener = (Viewport) theView.getProperty("opener");
            return (opener == null) ? null : opener.getWindowObj();
        }
        // An unnamed viewport reads as an empty name rather than null.
        if (name.equals("name"))
            return env.wrapStr(theView.getName() == null ? "" : theView.getName());
        if (name.equals("status"))
            return env.wrapStr(status);
        if (name.equals("defaultStatus"))
            return env.wrapStr(defaultStatus);
        // True when the host cannot be reached through the pilot.
        if (name.equals("closed"))
            return env.wrapBoolean(storm() == null);
        // Without a pilot NOT_FOUND lets the script engine look further, at the host object's own
        // properties and then its Java members.
        Pilot p = theView.getPilot();
        return (p == null) ? NOT_FOUND : p.getDynamicValueOnWindow(this, name, env);
    }

    /**
     * Returns 1 when the value is taken, 2 for names scripts may only read, and otherwise the
     * pilot's answer or 0; the JavaScript host drops the value on any non-zero result and keeps it
     * as its own property on 0.
     */
    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if (name.equals("location")) {
            setLocation(env.toStr(value));
            return 1;
        }
        // Both texts report through the same statusLine event, with the new text as the new value,
        // so a listener cannot tell which of the two changed.
        if (name.equals("status") || name.equals("defaultStatus")) {
            String s = env.toStr(value);
            if (name.equals("status"))
                status = s;
            else
                defaultStatus = s;
            Pilot p = theView.getPilot();
            if (p != null)
                p.firePropertyChange("statusLine", null, s);
            return 1;
        }
        // Read-only names: an assignment to them is swallowed without a change; location is absent
        // because it is writable above.
        if (METHODS.indexOf(" " + name + " ") >= 0 || name.equals("document") || name.equals("navigator")
            || name.equals("frames") || name.equals("parent") || name.equals("top") || name.equals("window")
            || name.equals("self"))
            return 2;
        Pilot p = theView.getPilot();
        return (p == null) ? 0 : p.setDynamicValueOnWindow(this, name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        StormBase storm = storm();
        // Without a host, alert does nothing, confirm answers false and prompt answers null.
        ScripterCallback dialogs = (storm == null) ? null : storm.getScripterCallback();
        // The first argument as text, or an empty string when absent; it serves as the message,
        // the timer id or the URL to open.
        String first = (args.length > 0) ? env.toStr(args, 0) : "";
        if (name.equals("alert")) {
            if (dialogs != null)
                dialogs.alert(theView, first);
            return env.wrapVoid();
        }
        if (name.equals("confirm"))
            return env.wrapBoolean(dialogs != null && dialogs.confirm(theView, first));
        if (name.equals("prompt")) {
            // The default answer is the second argument, or an empty string; a null answer from
            // the host returns null to the script.
            String answer = (dialogs == null) ? null : dialogs.prompt(theView, first, (args.length > 1) ? env.toStr(args, 1) : "");
            return (answer == null) ? null : env.wrapStr(answer);
        }
        if (name.equals("setTimeout") || name.equals("setInterval"))
            return env.wrapInt(startTimer(args, env, name.equals("setInterval")));
        if (name.equals("clearTimeout") || name.equals("clearInterval")) {
            // Text from the first '.' on is cut from the id, so an id that reaches here as "3.0"
            // clears timer "3"; a call with no argument clears nothing.
            if (args.length > 0)
                timers.remove(first.indexOf('.') > 0 ? first.substring(0, first.indexOf('.')) : first);
            return env.wrapVoid();
        }
        if (name.equals("open")) {
            // The second argument names the target when it is non-empty text, else the target is
            // "_blank".
            String target = (args.length > 1 && env.toStr(args, 1) != null && env.toStr(args, 1).length() > 0)
                ? env.toStr(args, 1) : "_blank";
            if (storm == null)
                return null;
            // An open viewport with that name is reused; a missing name not starting with '_' gets
            // a new top-level viewport under that name, and a missing "_blank" or other '_' name
            // gets an unnamed one.
            Viewport v = storm.findViewportByName(target);
            if (v == null && !target.startsWith("_")) {
                v = storm.newTopLevelViewport(target);
            } else if (v == null) {
                v = storm.newTopLevelViewport(null);
            }
            if (v == null)
                return null;
            // Read back by the opener property, which returns this viewport's window object.
            v.setProperty("opener", theView);
            // The URL is resolved against this view's base URL; an empty URL opens the window
            // without loading anything.
            if (first.length() > 0)
                storm.renderContent(storm.getUrlMaster().resolve(theView.getBaseUrl(), first), null, v.getId());
            return v.getWindowObj();
        }
        if (name.equals("close")) {
            // Only a top-level viewport closes; close on a frame's window does nothing but return
            // void.
            if (storm != null && theView.getParent() == null)
                storm.closeViewport(theView.getId());
            return env.wrapVoid();
        }
        // These four always answer: when the pilot does not handle them the result is void rather
        // than NOT_FOUND.
        if (name.equals("focus") || name.equals("blur") || name.equals("scrollTo") || name.equals("scrollBy")) {
            Pilot p = theView.getPilot();
            Object r = (p == null) ? NOT_FOUND : p.execDynamicMethodOnWindow(this, name, args, env);
            return (r == NOT_FOUND) ? env.wrapVoid() : r;
        }
        Pilot p = theView.getPilot();
        return (p == null) ? NOT_FOUND : p.execDynamicMethodOnWindow(this, name, args, env);
    }

    /**
     * Runs the code (a string, or a function of the script engine) after the delay, on the event
     * thread; an interval runs it again and again until it is cleared.
     * @return the timer's id
     */
    private int startTimer(Object[] args, final DynEnv env, final boolean repeat)
    {
        final StormBase storm = storm();
        // With no host or no code nothing is scheduled and 0 comes back.
        if (storm == null || args.length == 0)
            return 0;
        final Object code = env.toNative(args, 0);
        // The delay is the second argument read as a number, with its fraction cut and negatives
        // raised to 0: "250.7" gives 250 ms, "-5" gives 0; text that Double.parseDouble rejects
        // throws from here before any timer is stored.
        final long delay = (args.length > 1) ? Math.max(0, (long) Double.parseDouble(env.toStr(args, 1))) : 0;
        // The id's text keys the timers table; the counter moves on even if scheduling later
        // fails.
        final String id = String.valueOf(nextTimer++);
        // The document shown now; the timer stops silently once another document has loaded into
        // the view.
        final int document = theView.getDocumentId();
        // The table entry is the timer's liveness: clearing removes it, and the runnable checks it
        // before every run.
        timers.put(id, code);
        storm.runOnEventThreadLater(new Runnable() {
            public void run()
            {
                if (!timers.containsKey(id) || theView.getDocumentId() != document)
                    return;
                // A one-shot timer forgets its id before its code runs, so it cannot run twice and
                // clearing it from inside its own code has no effect.
                if (!repeat)
                    timers.remove(id);
                try {
                    // String code is evaluated by the javascript scripter under the source name
                    // "timer"; function code is called only when the environment is a
                    // JavaScripter, and is otherwise skipped.
                    if (code instanceof String)
                        storm.getScripter("javascript").eval(theView, (String) code, "timer", 1);
                    else if (env instanceof JavaScripter)
                        ((JavaScripter) env).call(theView, code);
                } catch (RuntimeException e) {
                    // Runtime failures are only traced, so an interval keeps rescheduling after
                    // its code throws.
                    if (Debug.ex)
                        Debug.ex(e);
                }
                // An interval reschedules only while its id is still in the table, with at least
                // 10 ms between runs: setInterval(f, 0) first runs after 0 ms, then every 10 ms.
                if (repeat && timers.containsKey(id))
                    storm.runOnEventThreadLater(this, Math.max(10, delay));
            }
        }, delay);
        // Parses back the counter value taken above, the number scripts pass to clearTimeout or
        // clearInterval.
        return Integer.parseInt(id);
    }
}
