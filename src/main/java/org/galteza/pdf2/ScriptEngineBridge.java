/*
 * Runs the same app.js and doc.js JavaScript actions through javax.script, reading both scripts
 * once when constructed. Engines are cached per AccessControlContext, with the null key for the
 * default engine. Each new engine evaluates app.js, but only the default engine builds appObject
 * with __createApp, so setMethods has to run first. Each document is a separate ScriptContext
 * whose bindings hold its doc.js globals. executeEvent evaluates a script in such a context, or in
 * the engine's own context, with a temporary "event" binding.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

class ScriptEngineBridge extends JSAction {

    private JSCoreMethods coreMethods;
    private Map<AccessControlContext,ScriptEngine> enginesByContext = new HashMap<AccessControlContext,ScriptEngine>();
    private Object appObject;
    private String appScript, docScript;

    public ScriptEngineBridge() throws IOException {
        appScript = readResource("resources/app.js");
        docScript = readResource("resources/doc.js");
    }

    private String readResource(String name) throws IOException {
        Class cc = ScriptEngineBridge.class;
        Reader r = null;
        try {
            r = new InputStreamReader(cc.getResourceAsStream(name), "ISO-8859-1");
            StringWriter sw = new StringWriter();
            char[] buf = new char[4096];
            // Copies in chunks of up to 4096 chars until read returns -1.
            for (int i=r.read(buf);i!=-1;i=r.read(buf)) {
                sw.write(buf, 0, i);
            }
            return sw.toString();
        } finally {
            try { 
                if (r != null) r.close(); 
            } catch (IOException e) {}
        }
    }

    @Override
    String getScript() { 
        return "nashorn";
    }
    @Override
    String getName() { 
        return "javax.script " + System.getProperty("java.version");
    }

    /**
     * Returns the engine for the given access control context, creating and
     * initializing it on first use. A null context gives the default engine.
     */
    protected ScriptEngine getEngine(AccessControlContext ac) {
        ScriptEngine engine = enginesByContext.get(ac);
        if (engine == null) {
            if (ac==null) {
                // If no JavaScript engine is installed this is null; initEngine then fails on it
                // and reports the error, and executeEvent returns early.
                engine = new ScriptEngineManager().getEngineByName("JavaScript");
            } else {
                // Creating the engine inside doPrivileged limits the permissions in effect during
                // creation to those allowed by ac.
                engine = AccessController.doPrivileged(new PrivilegedAction<ScriptEngine>() {
                    public ScriptEngine run() {
                        return new ScriptEngineManager().getEngineByName("JavaScript");
                    }
                }, ac);
            }
            // The engine is cached before initEngine runs, so an engine whose app.js failed stays
            // cached and is not initialized again.
            enginesByContext.put(ac, engine);
            initEngine(ac, engine);
        }
        return engine;
    }

    @Override
    void setMethods(JSCoreMethods coreMethods) {
        this.coreMethods = coreMethods;
        getEngine(null);
    }

    private void initEngine(AccessControlContext ac, ScriptEngine engine) {
        try {
            ScriptContext context = engine.getContext();
            StringReader sr;

            sr = new StringReader(appScript);
            context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
            engine.eval(sr, context);
            if (ac==null) {
                // Engines for other contexts only gain app.js functions; all of them share the
                // default engine's appObject.
                appObject = ((Invocable)engine).invokeFunction("__createApp", coreMethods);
            }
            context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
        } catch (ScriptException e) {
            // Reports the script's own cause when the ScriptException wraps one.
            coreMethods.reportThrowable(e.getCause() == null ? e : e.getCause());
        } catch (Throwable t) {
            coreMethods.reportThrowable(t);
        }
    }

    @Override
    Object getTarget(PDF pdf) {
        ScriptEngine engine = getEngine(null);
        // A fresh context with its own bindings means doc.js globals stay per document instead of
        // landing in the engine's context.
        ScriptContext sc = new SimpleScriptContext(); 
        Bindings b = engine.createBindings();
        b.put("app", appObject);
        b.put("__pdf", pdf);
        sc.setBindings(b, ScriptContext.ENGINE_SCOPE);
        StringReader sr = new StringReader(docScript);
        b.put(ScriptEngine.FILENAME, "doc.js");
        try {
            engine.eval(sr, sc);
        } catch (ScriptException e) {
            coreMethods.reportThrowable(e.getCause() == null ? e : e.getCause());
        } catch (Throwable t) {
            coreMethods.reportThrowable(t);
        } finally {
            b.put(ScriptEngine.FILENAME, null);
        }
        // The context is returned even if doc.js failed, after the failure is reported.
        return sc;
    }

    @Override
    void setTarget(Object cx, PDF pdf) {
        ScriptEngine engine = getEngine(null);
        ScriptContext sc = (ScriptContext)cx;
        Bindings b = sc.getBindings(ScriptContext.ENGINE_SCOPE);
        try {
            b.put(ScriptEngine.FILENAME, "destroyDoc.js");
            engine.eval(new StringReader("__destroy()"), sc);
        } catch (ScriptException e) {
            coreMethods.reportThrowable(e.getCause() == null ? e : e.getCause());
        } catch (Throwable t) {
            coreMethods.reportThrowable(t);
        } finally {
            b.put(ScriptEngine.FILENAME, null);
        }
    }

    @Override

    void execute(Object cx, JSEvent event, String script) {

        executeEvent(cx, event, script, null);

    }


    void executeEvent(Object cx, JSEvent event, String script, AccessControlContext ac) {
        if (script==null || script.length()<=0) return;
        logEvent(event, script);
        ScriptEngine engine = getEngine(ac);
        if (engine==null) return;
        ScriptContext sc;
        Object oldevent;
        // cx is replaced so the later lock is taken on the default context itself.
        if (cx==null) {
            sc = engine.getContext();
            cx = sc;
        } else {
            sc = (ScriptContext)cx;
        }
        Bindings b = sc.getBindings(ScriptContext.ENGINE_SCOPE);
        try {
            b.put(ScriptEngine.FILENAME, "runEvent.js");
            // This exact script runs without an event or locking.
            if (script.equals("// test;")) {
                engine.eval(script, sc);
                return;
            }
            synchronized (cx) {
                // For an App Init event, app is bound only for the duration of that script.
                boolean isinit = event.getType().equals("App") && event.getName().equals("Init");
                // put returns the previous event, which is put back after the script finishes
                // normally.
                oldevent = b.put("event", ((Invocable)engine).invokeFunction("__createEvent", event, appObject));
                if (isinit) b.put("app", appObject);
                engine.eval(script, sc);
                b.put("event", oldevent);
                if (isinit) b.remove("app");
            }
        } catch (Throwable t) {
            Throwable exception = t;
            // A value left in __exception replaces the caught error; a non-Throwable value is
            // wrapped, so 42 is reported as "Unknown Exception: 42".
            Object value = b.get("__exception");
            String filename = (String)b.get("__exceptionFileName");
            Integer line = (Integer)b.get("__exceptionLineNumber");
            if (value instanceof Throwable) {
                exception = (Throwable)value;
            } else if (value!=null && !(value instanceof Throwable)) {
                exception = new Exception("Unknown Exception: " + value);
            }
            coreMethods.reportThrowable(exception);
        } finally {
            b.put(ScriptEngine.FILENAME, null);
        }
    }
}
