/*
 * Runs PDF JavaScript through a javax.script engine. install must be called first: it evaluates
 * the bundled app.js in a global ScriptContext and keeps the app object and the callbacks used to
 * report errors. createScope then builds a ScriptContext per document, binding property objects
 * for that PDF plus the shared app, and evaluates doc.js in it. That context is the scope object
 * later passed to runScript and attachDocument. runScript wraps each script, swaps an event object
 * into the context for the run, and reports any failure through reportThrowable.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessControlContext;
import java.security.AccessController;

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
 * A {@link ScriptParser} that runs JavaScript through the
 * {@link javax.script.ScriptEngine} interface of the {@link javax.script} package.
 */
class JSMustangParser extends ScriptParser {

    /**
     * Created lazily on the first request with a null access context; install, createScope and
     * attachDocument use it.
     */
    private ScriptEngine defaultEngine;
    /**
     * documentEngine and accessContext are set together by the first non-null access context;
     * after that, only that same context object is accepted.
     */
    private ScriptEngine documentEngine;
    private AccessControlContext accessContext;
    private JSCoreMethods coreMethods;
    /**
     * Result of __createApp from app.js; null until install succeeds, and bound as "app" in each
     * document scope.
     */
    private Object app;
    private ScriptContext scriptContext;
    /**
     * Set at install when the JavaScriptSaveExceptions property exists; turns on the try/catch
     * wrapper in runScript that records exception details.
     */
    private boolean saveExceptions;

    @Override
    String getScriptType() {
        return "mustang";
    }
    
    @Override
    String getScriptName() {
        return "javax.script "+System.getProperty("java.version");
    }    

    /**
     * Null selects the default engine. The first non-null context creates a second engine inside
     * AccessController.doPrivileged with that context. Later calls must pass that exact object,
     * compared by reference, and any other non-null context throws IllegalArgumentException.
     * getEngineByName returns null when no JavaScript engine is available, which runScript checks
     * for.
     */
    private ScriptEngine getEngine(final AccessControlContext acc) {
        if (acc==null) {
            if (defaultEngine==null)
                defaultEngine = new ScriptEngineManager().getEngineByName("JavaScript");
            return defaultEngine;
        }
        if (accessContext==null) {
            accessContext = acc;
            documentEngine = AccessController.doPrivileged(new JSMustangParser$EngineAction(this), acc);
        }
        if (acc==accessContext)
            return documentEngine;
        throw new IllegalArgumentException("Unknown third context");
    }        

    @Override
    void install(JSCoreMethods methods) {
        this.saveExceptions = PDF.getPropertyManager().getProperty("JavaScriptSaveExceptions")!=null;
        this.coreMethods = methods;

        ScriptEngine engine = getEngine(null);
        scriptContext = new SimpleScriptContext();
        scriptContext.setBindings(new SimpleBindings(), SimpleScriptContext.ENGINE_SCOPE);
        engine.setContext(scriptContext);

        Reader in = null;
        try {
            // FILENAME makes errors in app.js report under that name; the finally block clears it
            // so later scripts are not attributed to app.js.
            scriptContext.getBindings(SimpleScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
            in = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"),"ISO-8859-1");
            engine.eval(in, scriptContext);
            app = ((Invocable)engine).invokeFunction("__createApp", methods);
        }
        catch (IOException ex) {
            throw PDFObject.wrapIOException(ex);
        }
        catch (ScriptException ex) {
            // Prefer the underlying cause, falling back to the ScriptException itself, and pass
            // its file and line so the report points into the script.
            methods.reportThrowable(ex.getCause()==null ? ex : ex.getCause(), ex.getFileName(), ex.getLineNumber());
        }
        catch (Throwable t) {
            methods.reportThrowable(t, null, -1);
        }
        finally {
            scriptContext.getBindings(SimpleScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (in!=null)
                try { in.close(); }
                catch (Exception e) { }
        }
    }

    /**
     * Fails with IllegalStateException when install was given a JSCoreMethods that is not a
     * JSManager.
     */
    final JSManager getJSManager() {
        if (coreMethods instanceof JSManager)
            return (JSManager)coreMethods;
        throw new IllegalStateException("Requires Swing Viewer");
    }

    @Override
    Object createScope(final PDF pdf) {
        ScriptContext context = new SimpleScriptContext();
        ScriptEngine engine = getEngine(null);
        // The bindings are backed by a JSMustangParser$ScopeMap tied to this parser; each document
        // property is bound to an object built from this parser and pdf.
        Bindings scope = new SimpleBindings(new JSMustangParser$ScopeMap(this));
        scope.put("numPages", new JSMustangParser$NumPages(this, pdf));
        scope.put("pageNum", new JSMustangParser$PageNum(this, pdf));
        scope.put("numFields", new JSMustangParser$NumFields(this, pdf));
        scope.put("mouseX", new JSMustangParser$MouseX(this, pdf));
        scope.put("mouseY", new JSMustangParser$MouseY(this, pdf));
        scope.put("author", new JSMustangParser$Author(this, pdf));
        scope.put("creator", new JSMustangParser$Creator(this, pdf));
        scope.put("dirty", new JSMustangParser$Dirty(this, pdf));
        scope.put("keywords", new JSMustangParser$Keywords(this, pdf));
        scope.put("producer", new JSMustangParser$Producer(this, pdf));
        scope.put("subject", new JSMustangParser$Subject(this, pdf));
        scope.put("title", new JSMustangParser$Title(this, pdf));
        scope.put("layout", new JSMustangParser$Layout(this, pdf));
        scope.put("zoom", new JSMustangParser$Zoom(this, pdf));
        scope.put("app", app);
        scope.put("__pdf", pdf);
        context.setBindings(scope, SimpleScriptContext.ENGINE_SCOPE);
        
        Reader in = null;
        context.getBindings(SimpleScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "doc.js");
        try {
            in = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"),"ISO-8859-1");

            // doc.js runs in the new per-document context, leaving the global scriptContext
            // untouched; errors are reported as in install.
            engine.eval(in, context);
        }
        catch (IOException ex) {
            throw PDFObject.wrapIOException(ex);
        }
        catch (ScriptException ex) {
            coreMethods.reportThrowable(ex.getCause()==null ? ex : ex.getCause(), ex.getFileName(), ex.getLineNumber());
        }
        catch (Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        }
        finally {
            context.getBindings(SimpleScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (in!=null)
                try { in.close(); }
                catch (Exception e) { }
        }
        return context;
    }

    @Override
    void attachDocument(final Object scope, final PDF pdf) {
        ScriptEngine engine = getEngine(null);
        try {
            engine.eval(new StringReader("__destroy()"), (ScriptContext)scope);
        }
        catch (ScriptException ex) {
            coreMethods.reportThrowable(ex.getCause()==null ? ex : ex.getCause(), ex.getFileName(), ex.getLineNumber());
        }
        catch (Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        }
    }

    @Override
    void runScript(Object scope, JSEvent e, String sc, AccessControlContext acc) {
        if (sc==null || sc.length()<=0)
            return;
        logScript(e, sc);
        final ScriptEngine engine = getEngine(acc);

        if (engine==null)
            return;
        // A script of exactly this text checks that the engine works: it runs in a throwaway
        // context, and a failure is rethrown as RuntimeException instead of being reported.
        if (sc.equals("// test;")) { // Check that the engine can run a script
          try {
            engine.eval(sc, new SimpleScriptContext());
          }
          catch (Throwable t) {
            throw new RuntimeException(t);
          }
          return;
        }
        engine.setContext(scriptContext);
        final ScriptContext ctx = (scope==null) ? scriptContext : (ScriptContext)scope;

        // With saving on, the script is wrapped in a try/catch that stores the exception, file
        // name and line number as globals before rethrowing. The newline before the closing brace
        // keeps a trailing line comment in sc from swallowing it. Both document-scope variants
        // define print to forward to __print, while scripts with no scope run unwrapped.
        if (scope!=null && saveExceptions) {
            sc = "this.print = function() { this.__print(arguments) }; " +
                 "__exception = __exceptionFileName = __exceptionLineNumber = null; try {"+sc+"\n} catch (e) { " +
                 "__exception = typeof(e.rhinoException)=='undefined' ? null : e.rhinoException; " +
                 "__exceptionFileName = typeof(e.fileName)=='undefined' ? null : e.fileName; " +
                 "__exceptionLineNumber = typeof(e.lineNumber)=='undefined' ? null : e.lineNumber; throw e }";
        }
        else if (scope!=null) {
            sc = "this.print = function()  { this.__print(arguments) }; "+sc;
        }
        // Locking the context keeps two runs on the same scope from interleaving their event
        // bindings.
        synchronized(ctx) {
            Throwable t;
            try {
                Object currEvent = ((Invocable)engine).invokeFunction("__createEvent", e, app);
                final Object oldEvent = ctx.getBindings(SimpleScriptContext.ENGINE_SCOPE).put("event", currEvent);
                // App/Init scripts get app bound for the run; the finally block removes it rather
                // than restoring an earlier value.
                if (e.getType().equals("App") && e.getName().equals("Init"))
                    ctx.getBindings(SimpleScriptContext.ENGINE_SCOPE).put("app", app);
                try {
                    engine.eval(sc, ctx);
                }
                finally {
                    ctx.getBindings(SimpleScriptContext.ENGINE_SCOPE).put("event", oldEvent);
                    if (e.getType().equals("App") && e.getName().equals("Init"))
                        ctx.getBindings(SimpleScriptContext.ENGINE_SCOPE).remove("app");
                }
                return;
            }
            catch (Throwable t2) { 
                t = t2;
            }
            // These globals are filled by the saveExceptions wrapper; when they are absent, the
            // caught Throwable is reported with line -1.
            final Object exception = ctx.getBindings(SimpleScriptContext.ENGINE_SCOPE).get("__exception");
            final String exceptionFileName = (String)ctx.getBindings(SimpleScriptContext.ENGINE_SCOPE).get("__exceptionFileName");
            final Integer exceptionLineNumber = (Integer)ctx.getBindings(SimpleScriptContext.ENGINE_SCOPE).get("__exceptionLineNumber");

            if (exception instanceof Throwable)
                t = (Throwable)exception;
            else if (exception != null && !(exception instanceof Throwable))
                t = new Exception("Unknown Exception: "+exception);
            coreMethods.reportThrowable(t, exceptionFileName, (exceptionLineNumber==null)?-1:exceptionLineNumber);
        }
    }

    /**
     * The default set ignores newValue and returns the current value, so a holder is read-only
     * unless a subclass overrides set.
     */
    abstract static class ValueHolder {
      /**
       * Retrieve the value.
       * @return the value.
       */
      public abstract Object get();
      
      /**
       * Set a new value.
       * @param newValue the new value.
       * @return the previous value.
       */
      public Object set(Object newValue) {
        return get();
      }
    }

}
