package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A form: it submits the values of its controls (GET or POST, as
 * application/x-www-form-urlencoded) and resets them.
 */
public class DFormElement extends DElement
{
    DFormElement(DDocument doc, int tag)
    {
        super(doc, tag);
    }

    static DFormElement formOf(DNode n)
    {
        for (DNode p = n.parent; p != null; p = p.parent) {
            if (p instanceof DFormElement)
                return (DFormElement) p;
        }
        return null;
    }

    /**
     * Enter in a field of the form submits it.
     */
    boolean submitUsingSubmitkey()
    {
        submit(null, 0, 0);
        return true;
    }

    /**
     * A submit event, then unless it is prevented the form data goes to the action.
     * @param submitter the button or image that submits, or null; an image adds where it was
     * clicked (x, y)
     */
    void submit(DInputElement submitter, int x, int y)
    {
        DOMEvent ev = doc.createDOMEvent(19, this);
        doc.processEvent(ev);
        if (ev.isDefaultCancelled())
            return;
        StringBuffer data = new StringBuffer();
        collect(this, submitter, data);
        if (submitter != null && submitter.getName() != null && "image".equals(submitter.getType())) {
            add(data, submitter.getName() + ".x", String.valueOf(x));
            add(data, submitter.getName() + ".y", String.valueOf(y));
        }
        String action = getAttribute(5);
        String loc = doc.resolveUrl((action == null) ? "" : action);
        if (loc == null)
            return;
        String target = getAttribute(108);
        if (target == null)
            target = doc.getBaseTarget();
        String method = getAttribute(61);
        if (method != null && method.equalsIgnoreCase("post")) {
            ContentLoader cl = new ContentLoader(loc, null);
            cl.setPostData(data.toString());
            cl.setReferer(doc.getBaseUrl());
            doc.pilot.getStorm().renderContent(cl, (target == null) ? doc.pilot.getPilotViewport().getId() : target);
        } else {
            int q = loc.indexOf('?');
            if (q >= 0)
                loc = loc.substring(0, q);
            doc.pilot.renderContent(loc + "?" + data, null, target);
        }
    }

    private static void collect(DNode n, DInputElement submitter, StringBuffer data)
    {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DInputElement) {
                DInputElement in = (DInputElement) c;
                String type = in.getType();
                if (in.getName() != null && !in.getDisabled() && !type.equals("reset") && !type.equals("image")
                    && (!(type.equals("submit") || type.equals("button")) || in == submitter)
                    && (!(type.equals("checkbox") || type.equals("radio")) || in.getChecked())) {
                    String v = in.getValue();
                    if (v == null)
                        v = (type.equals("checkbox") || type.equals("radio")) ? "on" : "";
                    add(data, in.getName(), v);
                }
            } else if (c instanceof DTextAreaElement) {
                DTextAreaElement t = (DTextAreaElement) c;
                if (t.getName() != null)
                    add(data, t.getName(), t.getValue());
            } else if (c instanceof DSelectElement) {
                DSelectElement s = (DSelectElement) c;
                if (s.getName() != null && !s.getDisabled()) {
                    for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o)) {
                        if (o.getSelected() || (!s.getMultiple() && o == s.getSelectedDOption()))
                            add(data, s.getName(), o.getValue());
                    }
                }
                continue;
            }
            collect(c, submitter, data);
        }
    }

    private static void add(StringBuffer data, String name, String value)
    {
        try {
            if (data.length() > 0)
                data.append('&');
            data.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void reset()
    {
        reset(this);
    }

    private static void reset(DNode n)
    {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DInputElement)
                ((DInputElement) c).reset();
            else if (c instanceof DTextAreaElement)
                ((DTextAreaElement) c).reset();
            else if (c instanceof DSelectElement)
                ((DSelectElement) c).reset();
            reset(c);
        }
    }
}
