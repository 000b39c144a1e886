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
class JSMustangParser extends JSParser {

    private ScriptEngine defaultEngine, privilegedEngine;
    private AccessControlContext engineContext;
    private JSCoreMethods coreMethods;
    private Object appObject;
    private ScriptContext globalContext;
    private Bindings globalBindings;
    
    @Override
    String getName() { return "mustang"; }
    @Override
    String getVersion() { return "javax.script "+System.getProperty("java.version"); }

    abstract static class PropertyBinding {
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
    void initialize(JSCoreMethods coreMethods) {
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
            globalContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (Throwable e) {
            coreMethods.reportThrowable(e);
        } finally {
            if (r!=null) try { r.close(); } catch (Exception e) {}
        }
    }

    final JSManager getJSManager() {
        if (coreMethods instanceof JSManager) {
            return (JSManager)coreMethods;
        }
        throw new IllegalStateException("Requires Swing Viewer");
    }
    
    @Override
    Object createDocumentContext(final PDF pdf) {
    	ScriptContext ret = new SimpleScriptContext();
    	final ScriptEngine engine = getEngine(null);
        final Bindings vp = new SimpleBindings(new java.util.AbstractMap() {
            final Map values = new HashMap();
            public Set entrySet() {
                return new java.util.AbstractSet() {
                    public Iterator iterator() {
                        return new Iterator() {
                            Iterator i = values.entrySet().iterator();
                            public void remove() { i.remove(); }
                            public boolean hasNext() { return i.hasNext(); }
                            public Object next() {
                                final Map.Entry me = (Map.Entry)i.next();
                                return new Map.Entry() {
                                    public Object getKey() { return me.getKey(); }
                                    public Object getValue() {
                                        Object v = me.getValue();
                                        if (v instanceof PropertyBinding) {
                                            v = ((PropertyBinding)v).get();
                                        }
                                        return v;
                                    }
                    
                                    public Object setValue(Object v) { 
                                        if (me.getValue() instanceof PropertyBinding) {
                                            return ((PropertyBinding)me.getValue()).set(v);
                                        }
                                        return me.setValue(v);
                                    }
                                    public String toString() { return "["+getKey()+"="+getValue()+"]"; }
                                };
                                
                            }
                        };
                    }
                    public int size() { return values.size(); }
                };
            }
            public Object put(Object key, Object value) {
                Object action = values.get(key);
                if (action instanceof PropertyBinding) {
                	return ((PropertyBinding)action).set(value);
                } 
                return values.put(key, value);
            }
        });

        vp.put("numPages", new PropertyBinding() {
            public Object get() { return pdf.getNumberOfPages(); }
        });
        vp.put("pageNum", new PropertyBinding() {
        	public Object get() { return getJSManager().getDocumentPanel(pdf).getPageNumber(); }
            public Object set(Object o) { getJSManager().getDocumentPanel(pdf).setPageNumber((int)Float.parseFloat(o.toString())); return null; }
        });
        vp.put("numFields", new PropertyBinding() {
            public Object get() { return pdf.getForm().getElements().size(); }
        });
        vp.put("mouseX", new PropertyBinding() {
        	public Object get() { return new Float((float)getJSManager().getLastMousePosition(pdf).getX()); }
        });
        vp.put("mouseY", new PropertyBinding() {
        	public Object get() { return new Float((float)getJSManager().getLastMousePosition(pdf).getY()); }
        });
        vp.put("author", new PropertyBinding() {
            public Object get() { return pdf.getInfo().get("Author"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Author", o); return old; }
        });
        vp.put("creator", new PropertyBinding() {
            public Object get() { return pdf.getInfo().get("Creator"); }
            @Override
            public Object set(Object o) { Object old = get(); pdf.setInfo("Creator", o); return old; }
        });
        vp.put("dirty", new PropertyBinding() {
            public Object get() { return getJSManager().getDocumentPanel(pdf).isDirty() ? Boolean.TRUE : Boolean.FALSE; }
            public Object set(Object o) { getJSManager().getDocumentPanel(pdf).setDirty((o!=null && !Boolean.FALSE.equals(o) && !(o instanceof Number && ((Number)o).floatValue()==0) && !o.equals(""))); return null; }
        });
        vp.put("keywords", new PropertyBinding() {
            public Object get() { return pdf.getInfo().get("Keywords"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Keywords", o); return old; }
        });
        vp.put("producer", new PropertyBinding() {
            public Object get() { return pdf.getInfo().get("Producer"); }
        });
        vp.put("subject", new PropertyBinding() {
            public Object get() { return pdf.getInfo().get("Subject"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Subject", o); return old; }
        });
        vp.put("title", new PropertyBinding() {
            public Object get() { return pdf.getInfo().get("Title"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Title", o); return old; }
        });
        vp.put("layout", new PropertyBinding() {
            public Object get() { Object o = pdf.getOption("pagelayout"); return o==null ? "" : o; }
            public Object set(Object o) { pdf.setOption("pagelayout", o); return ""; }
        });
        vp.put("zoom", new PropertyBinding() {
            public Object get() { return new Float(100 * getJSManager().getDocumentPanel(pdf).getZoom()); }
            public Object set(Object o) { getJSManager().getDocumentPanel(pdf).setZoom(Float.parseFloat(o.toString())/100); return null; }
        });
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
    void destroyDocumentContext(Object ret, PDF pdf) {
    	ScriptEngine engine = getEngine(null);
    	try {
	        engine.eval(new StringReader("__destroy()"), (ScriptContext)ret);
        } catch (Throwable e) {
            coreMethods.reportThrowable(e);
        }
    }

    @Override
    void dispatchEvent(final Object target, final JSEvent event, final String description, final AccessControlContext acc) {
        if (description==null || description.length() <= 0) {
            return;
        }
        beforeEvent(event, description);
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
                engine.eval(script, context);
                context.getBindings(ScriptContext.ENGINE_SCOPE).remove("event");
                if (event.getType().equals("App")) {
                    if (event.getName().equals("Init")) {
                        context.getBindings(ScriptContext.ENGINE_SCOPE).remove("app");
                    }
                }
            } catch (Throwable e) {
                coreMethods.reportThrowable(e);
            }
        }
    }
}
