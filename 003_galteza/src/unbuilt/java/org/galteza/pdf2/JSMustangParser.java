/*
 * Runs PDF JavaScript through javax.script. initialize loads resources/app.js into an
 * application-level context and builds the shared app object; createContext gives each document
 * its own bindings of property objects and runs resources/doc.js. executeScript runs one handler
 * with a script-side event object bound as event, and destroyContext runs __destroy() in a
 * document context. initialize must come first, since the other methods use the engine state, app
 * and coreMethods it sets. Failures are reported through coreMethods.reportThrowable rather than
 * thrown, except I/O errors.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.galteza.pdf2.viewer2.JSManager;

/**
 * Implementation of the JavaScript backend, which uses the "javax.script"
 * abstraction layer to initialize and run the core engine.
 * 
 */
class JSMustangParser extends ScriptBackend {

    /**
     * engine serves calls with no access-control context; privilegedEngine is created inside the
     * single access-control context that is accepted.
     */
    private ScriptEngine engine, privilegedEngine;
    private AccessControlContext accessContext;
    private JSCoreMethods coreMethods;
    private Object app;
    private ScriptContext scriptContext;
    private boolean saveExceptions;

    @Override
    String getName() {
    	return "mustang";
    }
    
    @Override
    String getVersion() {
    	return "javax.script "+System.getProperty("java.version");
    }
    
    /**
     * Engines are made lazily. For example, the first call with context A records A and creates
     * privilegedEngine under it; later calls with A return that engine, and a call with any other
     * non-null context B throws. Contexts are compared by identity. getEngineByName may return
     * null when no JavaScript engine is available, which executeScript checks.
     */
    private ScriptEngine getEngine(AccessControlContext contextAccessControl) {
        if (contextAccessControl==null) {
            if (engine==null)
                engine = new ScriptEngineManager().getEngineByName("JavaScript");
            return engine;
        }
        // Only one restricted context is supported; it gets its own engine
        if (accessContext==null) {
            accessContext = contextAccessControl;
            privilegedEngine = AccessController.doPrivileged(new EngineCreator(),contextAccessControl);
        }
        if (contextAccessControl==accessContext) {
            return privilegedEngine;
        }
        throw new IllegalArgumentException("Unknown third context");
    }

    private class EngineCreator implements PrivilegedAction<ScriptEngine> {
        public ScriptEngine run() {
            return new ScriptEngineManager().getEngineByName("JavaScript");
        }
    }

    @Override
    void initialize(JSCoreMethods coreMethods) {
        // Read once here, so the property must be set before initialize to enable the
        // exception-saving wrapper in executeScript.
        this.saveExceptions = (PDF.getPropertyManager().getProperty("JavaScriptSaveExceptions") != null);
        this.coreMethods = coreMethods;
        ScriptEngine engine = getEngine(null);

        scriptContext = new SimpleScriptContext();
        scriptContext.setBindings(new SimpleBindings(), ScriptContext.ENGINE_SCOPE);
        // This application context becomes the engine default; executeScript resets to it before
        // each run and uses it when no document context is given.
        engine.setContext(scriptContext);
        Reader r = null;
        try {
            // The file name is set so errors in app.js report it, and cleared in finally so later
            // scripts here do not inherit it.
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME,"app.js");
            r = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"),"ISO-8859-1");
            engine.eval(r, scriptContext);
            // __createApp must be defined by app.js; if evaluation fails the error is only
            // reported and app stays null, which later gets bound into every document context.
            app = ((Invocable)engine).invokeFunction("__createApp",coreMethods);
        } catch(IOException e) {
            throw PDFObject.wrapException(e);
        } catch(ScriptException e) {
            // The cause is preferred over the ScriptException wrapper. A missing resource makes
            // InputStreamReader throw NullPointerException, which lands in the Throwable branch
            // with line -1.
            coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch(Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        } finally {
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME,null);
            if (r!=null) try { r.close(); } catch(Exception e) {}
        }
    }

    final JSManager getManager() {
        if (coreMethods instanceof JSManager)
            return (JSManager)coreMethods;
        throw new IllegalStateException("Requires Swing Viewer");
    }
    
    /**
     * The default set ignores its argument and returns the current value, so a subclass that does
     * not override set is read-only.
     */
    abstract static class ValueAccessor {
        abstract public Object get();
        public Object set(Object o) { return get(); }
    }
    
    @Override
    Object createContext(final PDF doc) {
        // Each document gets its own context, but all of them share the one engine.
        ScriptContext context = new SimpleScriptContext();
        ScriptEngine engine = getEngine(null);
        
        // Bindings are backed by a PropertyMap, and each property object is built around the
        // document.
        Bindings bindings = new SimpleBindings(new PropertyMap());
        bindings.put("numPages", new NumPagesProperty(doc));
        bindings.put("pageNum", new PageNumProperty(doc));
        bindings.put("numFields", new NumFieldsProperty(doc));
        bindings.put("mouseX", new MouseXProperty(doc));
        bindings.put("mouseY", new MouseYProperty(doc));
        bindings.put("author", new AuthorProperty(doc));
        bindings.put("creator", new CreatorProperty(doc));
        bindings.put("dirty", new DirtyProperty(doc));
        bindings.put("keywords", new KeywordsProperty(doc));
        bindings.put("producer", new ProducerProperty(doc));
        bindings.put("subject", new SubjectProperty(doc));
        bindings.put("title", new TitleProperty(doc));
        
        bindings.put("layout", new LayoutProperty(doc));
        bindings.put("zoom", new ZoomProperty(doc));
        // app is the single object from initialize, shared by all documents; __pdf exposes the
        // document itself to doc.js.
        bindings.put("app", app);
        bindings.put("__pdf", doc);
        context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        
        Reader r = null;

        context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME,"doc.js");
        try {
            r = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"),"ISO-8859-1");
            // doc.js runs in the new context so its definitions land in this document's bindings;
            // on failure the error is reported and the context is still returned.
            engine.eval(r, context);
        } catch(IOException e) {
            throw PDFObject.wrapException(e);
        } catch(ScriptException e) {
            coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch(Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        } finally {
            context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME,null);
            if (r!=null) try { r.close(); } catch(Exception e) {}
        }
        return context;
    }

    @Override
    void destroyContext(Object context, PDF doc) {
        ScriptEngine engine = getEngine(null);
        try {
            // Runs in the document's own context on the shared engine; errors are reported, not
            // thrown.
            engine.eval(new StringReader("__destroy()"),(ScriptContext)context);
        } catch(javax.script.ScriptException e) {
            coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch(Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        }
    }

    @Override
    void executeScript(Object context, JSEvent event, String script, AccessControlContext contextAccessControl) {
        // Null or empty scripts return before beforeExecute is called.
        if (script==null || script.length()<=0)
            return;

        beforeExecute(event, script);
        ScriptEngine engine = getEngine(contextAccessControl);
        if (engine==null)
            return;

        // This literal script runs in a blank context, with no event binding, and any failure is
        // rethrown as RuntimeException instead of being reported.
        if (script.equals("// test;")) {
            try {
                engine.eval(script,new SimpleScriptContext());
            } catch(Throwable t) {
                throw new RuntimeException(t);
            }
            return;
        }
        
        // invokeFunction below runs against the engine's default context, so it is reset to the
        // application context on every call; the privileged engine otherwise never receives one.
        engine.setContext(scriptContext);
        final ScriptContext c = (context==null ? scriptContext : (ScriptContext)context);

        // Scripts run in the application context are left unchanged
        if (context!=null) {
            // The newline before the closing brace keeps a trailing line comment in the script
            // from swallowing it. The wrapper clears the three saved values first, so the catch
            // below never sees those from an earlier run.
            if (saveExceptions)
                script = "this.print = function() { this.__print(arguments) }; __exception = __exceptionFileName = __exceptionLineNumber = null; try {"+script+"\n} catch (e) { __exception = typeof(e.rhinoException)=='undefined' ? null : e.rhinoException; __exceptionFileName = typeof(e.fileName)=='undefined' ? null : e.fileName; __exceptionLineNumber = typeof(e.lineNumber)=='undefined' ? null : e.lineNumber; throw e }";
            else
                script = "this.print = function()  { this.__print(arguments) }; "+script;
        }
        
        // Runs sharing one context are serialized; a nested run on the same thread re-enters,
        // since Java monitors are reentrant.
        synchronized(c) {
            try{
                Object o = ((Invocable)engine).invokeFunction("__createEvent",event,app);
                // The previous event is put back after the run, even a failing one, so an outer
                // event survives a nested run in the same context.
                Object oldEvent = c.getBindings(ScriptContext.ENGINE_SCOPE).put("event",o);
                // For App/Init, app is bound into the run's context only for this run; with a null
                // context that is the application context.
                if (event.getType().equals("App")) {
                    if (event.getName().equals("Init"))
                        c.getBindings(ScriptContext.ENGINE_SCOPE).put("app",app);
                }
                try {
                    engine.eval(script,c);
                } finally {
                    c.getBindings(ScriptContext.ENGINE_SCOPE).put("event",oldEvent);
                    if (event.getType().equals("App")) {
                        if (event.getName().equals("Init"))
                            c.getBindings(ScriptContext.ENGINE_SCOPE).remove("app");
                    }
                }
            } catch(Throwable thrown) {
                Throwable t = thrown;
                // Only the saveExceptions wrapper fills these bindings. A saved Throwable replaces
                // the thrown one, any other saved value is wrapped in an Exception, and with
                // nothing saved the original is reported with line -1.
                Object o = (Object)(c.getBindings(ScriptContext.ENGINE_SCOPE).get("__exception"));
                String javaFileName = (String)(c.getBindings(ScriptContext.ENGINE_SCOPE).get("__exceptionFileName"));
                Integer javaLineNumber = (Integer)(c.getBindings(ScriptContext.ENGINE_SCOPE).get("__exceptionLineNumber"));
                if (o instanceof Throwable) {
                    t = (Throwable) o;
                } else if (o!=null && !(o instanceof Throwable)) {
                    t = new Exception("Unknown Exception: "+o);
                }
                coreMethods.reportThrowable(t, javaFileName, javaLineNumber==null ? -1 : javaLineNumber.intValue());
            }
        }
    }
}
