package org.galteza.pdf2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessControlContext;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.galteza.pdf2.viewer2.JSManager;

/**
 * A JSParser that uses Java Scripting to parse JavaScript
 */
class JSMustangParser extends JSAction {

    private ScriptEngine defaultEngine, privilegedEngine;
    private AccessControlContext engineContext;
    private JSCoreMethods coreMethods;
    private Object appObject;
    private ScriptContext globalContext;
    private Bindings globalBindings;
    
    @Override
    String getScript() { return "mustang"; }
    @Override
    String getName() { return "javax.script "+System.getProperty("java.version"); }

    abstract static class DynamicProperty {
    	public abstract Object get();
        public Object set(Object o) { return get(); }
    }
            
    private ScriptEngine getEngine(AccessControlContext context) {
	    if (context==null) {
			if (defaultEngine==null) {
			    defaultEngine = new ScriptEngineManager().getEngineByName("JavaScript");
			}
	    	return defaultEngine;
	    } else if (engineContext==null) {
	    	engineContext = context;
		    privilegedEngine = (ScriptEngine)java.security.AccessController.doPrivileged(
		    		new java.security.PrivilegedAction() {
		    			public Object run() {
		    				return new ScriptEngineManager().getEngineByName("JavaScript");
		    			}
		    		}, context);
	    }
	    if (context==engineContext) {
	    	return privilegedEngine;
	    }
	    throw new IllegalArgumentException("Unknown third context");
    }

    @Override
    void setMethods(JSCoreMethods coreMethods) {
    	this.coreMethods = coreMethods;
        ScriptEngine engine = getEngine(null);

        // Initialise the application context, used to 'create' the
        // app object that is passed to each document context
        //
        globalContext = new SimpleScriptContext();
        globalBindings = new SimpleBindings();
        globalContext.setBindings(globalBindings, ScriptContext.ENGINE_SCOPE);
        engine.setContext(globalContext);

        Reader r = null;
        try {
            globalContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
            r = new java.io.InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
            engine.eval(r, globalContext);
            Invocable i = (Invocable)engine;
            appObject = i.invokeFunction("__createApp", new Object[] { coreMethods });
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (Throwable e) {
            coreMethods.reportThrowable(e);
        } finally {
            globalContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (r!=null) try { r.close(); } catch (Exception e) {}
        }
    }

    final JSManager getViewer() {
        if (coreMethods instanceof JSManager) {
            return (JSManager)coreMethods;
        }
        throw new IllegalStateException("Requires Swing Viewer");
    }
    
    @Override
    Object getTarget(final PDF pdf) {
    	ScriptContext ret = new SimpleScriptContext();
    	final ScriptEngine engine = getEngine(null);
        final Bindings vp = new SimpleBindings(new JSMustangParser$15(this));

        vp.put("numPages", new JSMustangParser$7(this, pdf));
        vp.put("pageNum", new JSMustangParser$8(this, pdf));
        vp.put("numFields", new JSMustangParser$9(this, pdf));
        vp.put("mouseX", new JSMustangParser$10(this, pdf));
        vp.put("mouseY", new JSMustangParser$11(this, pdf));
        vp.put("author", new JSMustangParser$12(this, pdf));
        vp.put("creator", new JSMustangParser$13(this, pdf));
        vp.put("dirty", new JSMustangParser$14(this, pdf));
        vp.put("keywords", new JSMustangParser$1(this, pdf));
        vp.put("producer", new JSMustangParser$2(this, pdf));
        vp.put("subject", new JSMustangParser$3(this, pdf));
        vp.put("title", new JSMustangParser$4(this, pdf));
        vp.put("layout", new JSMustangParser$5(this, pdf));
        vp.put("zoom", new JSMustangParser$6(this, pdf));
        vp.put("app", appObject);
        vp.put("__pdf", pdf);
        ret.setBindings(vp, ScriptContext.ENGINE_SCOPE);
        Reader r = null;
        ret.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "doc.js");
        try {
            r = new java.io.InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
            engine.eval(r, ret);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (Throwable e) {
            coreMethods.reportThrowable(e);
        } finally {
            ret.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (r!=null) try { r.close(); } catch (Exception e) {}
        }
        return ret;
    }
    
    
    @Override
    void setTarget(Object ret, PDF pdf) {
    	ScriptEngine engine = getEngine(null);
    	try {
	        engine.eval(new StringReader("__destroy()"), (ScriptContext)ret);
        } catch (Throwable e) {
            coreMethods.reportThrowable(e);
        }
    }

    @Override
    void execute(Object target, JSEvent event, String description) {
        dispatchEvent(target, event, description, null);
    }

    void dispatchEvent(final Object target, final JSEvent event, final String description, final AccessControlContext acc) {
        if (description==null || description.length() <= 0) {
            return;
        }
        logEvent(event, description);
        final ScriptEngine engine = getEngine(acc);
        engine.setContext(globalContext);
        final ScriptContext context = (target==null) ? globalContext : (ScriptContext)target;
        String script = description;
        if (target!=null) { // Document event: route "this.print" to the document's __print
            script = "this.print = function() { this.__print(arguments) }; "+script;
        }
        synchronized (context) {
            try {
                Object eventObjectTemp = ((Invocable)engine).invokeFunction("__createEvent", new Object[] { event, appObject });
                context.getBindings(ScriptContext.ENGINE_SCOPE).put("event", eventObjectTemp);
                if (event.getType().equals("App")) {
                    if (event.getName().equals("Init")) {
                        context.getBindings(ScriptContext.ENGINE_SCOPE).put("app", appObject);
                    }
                }
                try {
                    engine.eval(script, context);
                } finally {
                    context.getBindings(ScriptContext.ENGINE_SCOPE).remove("event");
                    if (event.getType().equals("App")) {
                        if (event.getName().equals("Init")) {
                            context.getBindings(ScriptContext.ENGINE_SCOPE).remove("app");
                        }
                    }
                }
            } catch (Throwable e) {
                coreMethods.reportThrowable(e);
            }
        }
    }
}
