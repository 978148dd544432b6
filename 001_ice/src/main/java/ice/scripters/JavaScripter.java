package ice.scripters;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * JavaScript, run by Rhino. Each window object of a viewport is the global object of its own
 * scope, with the standard objects of the language; every DynamicObject is seen by scripts as a
 * host object whose properties and methods are its dynamic values and methods, then the values it
 * did not take (kept as its own properties), then the public members of its Java class (the DOM
 * interfaces the document classes implement). Node lists take indexes, and style declarations
 * their properties by name.
 */
public class JavaScripter implements Scripter, DynEnv
{
    private StormBase base;
    /** the global scope of each window object */
    private final Map scopes = Collections.synchronizedMap(new WeakHashMap());
    /** the host object of each DynamicObject */
    private final Map hosts = Collections.synchronizedMap(new WeakHashMap());
    /** the scope that scripts run in on this thread */
    private final ThreadLocal scope = new ThreadLocal();

    public JavaScripter()
    {
    }

    /**
     * What scripts see of a DynamicObject.
     */
    class Host extends ScriptableObject implements Wrapper
    {
        final DynamicObject object;
        private NativeJavaObject java;

        Host(DynamicObject object)
        {
            this.object = object;
        }

        /**
         * The object's Java members; none for a global object (a window), which has the standard
         * objects instead.
         */
        private Scriptable java()
        {
            if (getParentScope() == null)
                return new NativeObject();
            if (java == null)
                java = new NativeJavaObject(getParentScope(), object, object.getClass());
            return java;
        }

        public String getClassName()
        {
            return "Object";
        }

        public Object unwrap()
        {
            return object;
        }

        public Object get(String name, Scriptable start)
        {
            Object v = object.getDynamicValue(name, JavaScripter.this);
            if (v != DynamicObject.NOT_FOUND)
                return toScript(v);
            v = super.get(name, start);
            return (v != NOT_FOUND) ? v : java().get(name, start);
        }

        public Object get(int index, Scriptable start)
        {
            return get(String.valueOf(index), start);
        }

        public boolean has(String name, Scriptable start)
        {
            return super.has(name, start) || object.getDynamicValue(name, JavaScripter.this) != DynamicObject.NOT_FOUND
                || java().has(name, start);
        }

        public boolean has(int index, Scriptable start)
        {
            return has(String.valueOf(index), start);
        }

        /**
         * A value that the object does not take is kept here.
         */
        public void put(String name, Scriptable start, Object value)
        {
            if (object.setDynamicValue(name, toJava(value), JavaScripter.this) != 0)
                return;
            if (!super.has(name, start) && java().has(name, start))
                java().put(name, start, value);
            else
                super.put(name, start, value);
        }

        public Object getDefaultValue(Class hint)
        {
            if (hint == null || hint == ScriptRuntime.StringClass)
                return object.toString();
            return super.getDefaultValue(hint);
        }
    }

    /**
     * A method of a DynamicObject as a script function.
     */
    class Method extends BaseFunction
    {
        private final DynamicObject object;
        private final String name;

        Method(DynamicObject object, String name)
        {
            this.object = object;
            this.name = name;
        }

        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
        {
            Object[] a = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                a[i] = toJava(args[i]);
            Object r = object.execDynamicMethod(name, a, JavaScripter.this);
            return (r == DynamicObject.NOT_FOUND) ? Undefined.instance : toScript(r);
        }

        public String getFunctionName()
        {
            return name;
        }
    }

    /**
     * A node list (or collection) that scripts index.
     */
    static class Items extends NativeJavaObject
    {
        Items(Scriptable scope, Object list)
        {
            super(scope, list, list.getClass());
        }

        public Object get(int index, Scriptable start)
        {
            Object o = ((NodeList) javaObject).item(index);
            return (o == null) ? Undefined.instance : Context.getCurrentContext().getWrapFactory()
                .wrap(Context.getCurrentContext(), getParentScope(), o, null);
        }

        public boolean has(int index, Scriptable start)
        {
            return index >= 0 && index < ((NodeList) javaObject).getLength();
        }
    }

    /**
     * A style declaration whose properties scripts read and set by name (color, backgroundColor).
     */
    static class Style extends NativeJavaObject
    {
        Style(Scriptable scope, Object style)
        {
            super(scope, style, style.getClass());
        }

        private static String property(String name)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isUpperCase(c))
                    sb.append('-').append(Character.toLowerCase(c));
                else
                    sb.append(c);
            }
            return sb.toString();
        }

        public Object get(String name, Scriptable start)
        {
            if (super.has(name, start))
                return super.get(name, start);
            String v = ((CSSStyleDeclaration) javaObject).getPropertyValue(property(name));
            return (v == null) ? "" : v;
        }

        public boolean has(String name, Scriptable start)
        {
            return true;
        }

        public void put(String name, Scriptable start, Object value)
        {
            ((CSSStyleDeclaration) javaObject).setProperty(property(name), Context.toString(value), "");
        }
    }

    /**
     * DynamicObjects as their host objects.
     */
    private final WrapFactory wrapFactory = new WrapFactory() {
        public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType)
        {
            return (obj instanceof DynamicObject) ? host((DynamicObject) obj) : super.wrap(cx, scope, obj, staticType);
        }

        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object obj, Class staticType)
        {
            if (obj instanceof DynamicObject)
                return host((DynamicObject) obj);
            if (obj instanceof NodeList)
                return new Items(scope, obj);
            if (obj instanceof CSSStyleDeclaration)
                return new Style(scope, obj);
            return super.wrapAsJavaObject(cx, scope, obj, staticType);
        }
    };

    Host host(DynamicObject o)
    {
        Host h = (Host) hosts.get(o);
        if (h == null) {
            h = new Host(o);
            Scriptable s = (Scriptable) scope.get();
            if (s != null) {
                h.setParentScope(s);
                h.setPrototype(ScriptableObject.getObjectPrototype(s));
            }
            hosts.put(o, h);
        }
        return h;
    }

    /**
     * A Java value as scripts see it.
     */
    Object toScript(Object v)
    {
        if (v instanceof DynamicObject)
            return host((DynamicObject) v);
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Scriptable)
            return v;
        Scriptable s = (Scriptable) scope.get();
        return (s == null) ? v : wrapFactory.wrap(Context.getCurrentContext(), s, v, null);
    }

    /**
     * A script value as the DynamicObjects take it: host objects as their objects, text as a
     * String.
     */
    static Object toJava(Object v)
    {
        if (v instanceof Wrapper)
            return ((Wrapper) v).unwrap();
        if (v instanceof CharSequence)
            return v.toString();
        return v;
    }

    private Context enter()
    {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setWrapFactory(wrapFactory);
        return cx;
    }

    /**
     * The global scope of the view's window, made on first use; it is this thread's scope from
     * now on.
     */
    private Scriptable scopeOf(Context cx, Viewport view)
    {
        DynamicObject window = view.getWindowObj();
        Scriptable s = (Scriptable) scopes.get(window);
        if (s == null) {
            Host global = new Host(window);
            cx.initStandardObjects(global);
            hosts.put(window, global);
            scopes.put(window, global);
            s = global;
        }
        scope.set(s);
        return s;
    }

    private static void report(RhinoException e)
    {
        Debug.traceAsIs("JavaScript error: " + e.details() + " (" + e.sourceName() + "#" + e.lineNumber() + ")");
    }

// Scripter
    public void init(StormBase base)
    {
        this.base = base;
    }

    public void dispose()
    {
        scopes.clear();
        hosts.clear();
    }

    public void suspend()
    {
    }

    public void resume()
    {
    }

    /**
     * The code of a javascript: location runs in the view.
     */
    public void evalCodeLocation(Viewport view, String location)
    {
        String code = location.substring(location.indexOf(':') + 1);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '%' && i + 2 < code.length() && Character.digit(code.charAt(i + 1), 16) >= 0
                && Character.digit(code.charAt(i + 2), 16) >= 0) {
                sb.append((char) Integer.parseInt(code.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        eval(view, sb.toString(), location, 1);
    }

    /**
     * @return the value of the script, or null after an error, which is reported
     */
    public Object eval(Viewport view, String scriptText, String scriptUrl, int startLine)
    {
        Context cx = enter();
        Object old = scope.get();
        try {
            return toJava(cx.evaluateString(scopeOf(cx, view), scriptText, scriptUrl, Math.max(1, startLine), null));
        } catch (RhinoException e) {
            report(e);
            return null;
        } finally {
            scope.set(old);
            Context.exit();
        }
    }

    /**
     * The handler (the text of an on... attribute) runs as a function of event, with this the
     * element (or the window when handlerThis is null); false only when it returns false.
     */
    public boolean evalEventHandler(Viewport view, DynamicObject handlerThis, Object handler, DynamicObject event)
    {
        Context cx = enter();
        Object old = scope.get();
        try {
            Scriptable s = scopeOf(cx, view);
            Function f = (handler instanceof Function) ? (Function) handler
                : cx.compileFunction(s, "function (event) {\n" + handler + "\n}", "handler", 0, null);
            Scriptable thisObj = (handlerThis == null) ? s : host(handlerThis);
            Object r = f.call(cx, s, thisObj, new Object[] { (event == null) ? null : host(event) });
            return !Boolean.FALSE.equals(r);
        } catch (RhinoException e) {
            report(e);
            return true;
        } finally {
            scope.set(old);
            Context.exit();
        }
    }

    /**
     * Calls a script function of the view's window (a timer's).
     */
    void call(Viewport view, Object function)
    {
        if (!(function instanceof Function))
            return;
        Context cx = enter();
        Object old = scope.get();
        try {
            Scriptable s = scopeOf(cx, view);
            ((Function) function).call(cx, s, s, new Object[0]);
        } catch (RhinoException e) {
            report(e);
        } finally {
            scope.set(old);
            Context.exit();
        }
    }

// DynEnv
    public Object wrapMethod(DynamicObject obj, String name)
    {
        Method m = new Method(obj, name);
        Scriptable s = (Scriptable) scope.get();
        if (s != null)
            ScriptRuntime.setFunctionProtoAndParent(m, s);
        return m;
    }

    public Object wrapStr(String s)
    {
        return s;
    }

    public Object wrapInt(int i)
    {
        return Integer.valueOf(i);
    }

    public Object wrapBoolean(boolean b)
    {
        return Boolean.valueOf(b);
    }

    public Object wrapVoid()
    {
        return Undefined.instance;
    }

    public Object onNotImplemented()
    {
        return Undefined.instance;
    }

    /**
     * null for null and undefined.
     */
    public String toStr(Object value)
    {
        if (value == null || value == Undefined.instance)
            return null;
        if (value instanceof DynamicObject)
            value = host((DynamicObject) value);
        return Context.toString(value);
    }

    public String toStr(Object[] args, int index)
    {
        return (index < args.length) ? toStr(args[index]) : null;
    }

    public boolean toBoolean(Object value)
    {
        return Context.toBoolean(value);
    }

    public boolean toBoolean(Object[] args, int index)
    {
        return index < args.length && toBoolean(args[index]);
    }

    public Object toNative(Object[] args, int index)
    {
        return (index < args.length) ? toJava(args[index]) : null;
    }
}
