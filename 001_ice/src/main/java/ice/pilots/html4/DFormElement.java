package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Vector;

/**
 * A form: it submits the values of its controls (GET or POST) and resets them.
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
     * A submit event, then unless it is prevented the form data goes to the action: in the URL's
     * query for GET; for POST as application/x-www-form-urlencoded, or multipart/form-data with
     * the files of the upload fields where the form's enctype says so.
     * @param submitter the button or image that submits, or null; an image adds where it was
     * clicked (x, y)
     */
    void submit(DInputElement submitter, int x, int y)
    {
        DOMEvent ev = doc.createDOMEvent(19, this);
        doc.processEvent(ev);
        if (ev.isDefaultCancelled())
            return;
        Vector fields = new Vector();
        collect(this, submitter, fields);
        if (submitter != null && submitter.getName() != null && "image".equals(submitter.getType())) {
            fields.addElement(new String[] { submitter.getName() + ".x", String.valueOf(x), null });
            fields.addElement(new String[] { submitter.getName() + ".y", String.valueOf(y), null });
        }
        String action = getAttribute(5);
        String loc = doc.resolveUrl((action == null) ? "" : action);
        if (loc == null)
            return;
        String target = getAttribute(108);
        if (target == null)
            target = doc.getBaseTarget();
        String method = getAttribute(61);
        String enctype = getAttribute(39);
        if (method != null && method.equalsIgnoreCase("post")) {
            ContentLoader cl = new ContentLoader(loc, null);
            if (enctype != null && enctype.equalsIgnoreCase("multipart/form-data")) {
                String boundary = "----form" + Long.toHexString(System.currentTimeMillis());
                cl.setPostData(multipart(fields, boundary), "multipart/form-data; boundary=" + boundary);
            } else {
                cl.setPostData(urlencoded(fields));
            }
            cl.setReferer(doc.getBaseUrl());
            doc.pilot.getStorm().renderContent(cl, (target == null) ? doc.pilot.getPilotViewport().getId() : target);
        } else {
            int q = loc.indexOf('?');
            if (q >= 0)
                loc = loc.substring(0, q);
            doc.pilot.renderContent(loc + "?" + urlencoded(fields), null, target);
        }
    }

    /**
     * The successful controls under n, as {name, value, file name or null}: named and enabled,
     * the submitter alone of the buttons, checked boxes and radios, the selected options.
     */
    static void collect(DNode n, DInputElement submitter, Vector fields)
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
                    fields.addElement(new String[] { in.getName(), v, type.equals("file") ? v : null });
                }
            } else if (c instanceof DTextAreaElement) {
                DTextAreaElement t = (DTextAreaElement) c;
                if (t.getName() != null)
                    fields.addElement(new String[] { t.getName(), t.getValue(), null });
            } else if (c instanceof DSelectElement) {
                DSelectElement s = (DSelectElement) c;
                if (s.getName() != null && !s.getDisabled()) {
                    for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o)) {
                        if (o.getSelected() || (!s.getMultiple() && o == s.getSelectedDOption()))
                            fields.addElement(new String[] { s.getName(), o.getValue(), null });
                    }
                }
                continue;
            }
            collect(c, submitter, fields);
        }
    }

    static String urlencoded(Vector fields)
    {
        StringBuffer data = new StringBuffer();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String[] f = (String[]) fields.elementAt(i);
                String value = (f[2] == null) ? f[1] : new File(f[2]).getName();
                if (data.length() > 0)
                    data.append('&');
                data.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
        return data.toString();
    }

    /**
     * A part for each field between the boundaries; a file's part holds its bytes (none when it
     * cannot be read).
     */
    static byte[] multipart(Vector fields, String boundary)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String[] f = (String[]) fields.elementAt(i);
                StringBuffer head = new StringBuffer("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append('"');
                byte[] body = f[1].getBytes("UTF-8");
                if (f[2] != null) {
                    File file = new File(f[2]);
                    head.append("; filename=\"").append((f[2].length() == 0) ? "" : file.getName())
                        .append("\"\r\nContent-Type: application/octet-stream");
                    try {
                        body = Files.readAllBytes(file.toPath());
                    } catch (IOException e) {
                        body = new byte[0];
                    }
                }
                out.write(head.append("\r\n\r\n").toString().getBytes("UTF-8"));
                out.write(body);
                out.write("\r\n".getBytes("ISO-8859-1"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return out.toByteArray();
    }

    /**
     * A reset event, then unless it is prevented the controls get their first values back.
     */
    void reset()
    {
        DOMEvent ev = doc.createDOMEvent(20, this);
        doc.processEvent(ev);
        if (!ev.isDefaultCancelled())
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
