/*
 * Runs scripts through the platform's javax.script JavaScript engine. setMethods must be called
 * first: it creates the engine, runs the bundled app.js and keeps the object returned by its
 * __createApp function. getTarget then gives each PDF its own script context, whose bindings
 * expose live document properties, and runs doc.js there; execute runs event scripts in such a
 * context, and setTarget calls __destroy in it. Script errors go to the core methods'
 * reportThrowable instead of being thrown.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.galteza.util.OrderedMap;

class JSMustangParser extends JSAction {
    private ScriptEngine engine;
    private JSCoreMethods coremethods;
    private Object app;

    @Override
    String getScript() {
        return "mustang";
    }
    @Override
    String getName() {
        return "javax.script "+System.getProperty("java.version");
    }
    
    @Override
    void setMethods(JSCoreMethods methods) {
        this.coremethods = methods;
        // A JavaScript engine must be registered, since getEngineByName returns null otherwise.
        this.engine = new ScriptEngineManager().getEngineByName("JavaScript");
        Reader reader = null;
        ScriptContext context = engine.getContext();
        try {
            // FILENAME is set only while app.js runs so the engine can name that file in error
            // messages; the finally block clears it for later evaluations.
            context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
            reader = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
            engine.eval(reader, context);
            app = ((Invocable)engine).invokeFunction("__createApp", methods);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (Throwable t) {
            methods.reportThrowable(t);
        } finally {
            context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { }
            }
        }
    }
    
    @Override
    Object getTarget(PDF pdf) {
        Reader reader = null;
        // A new context per call keeps each document's variables apart from other documents and
        // from the engine's default context used in setMethods.
        ScriptContext context = new SimpleScriptContext();
        context.setBindings(new DocumentBindings(pdf), ScriptContext.ENGINE_SCOPE);
        // app is the single object built in setMethods and shared by every document; __pdf gives
        // doc.js the PDF itself.
        context.getBindings(ScriptContext.ENGINE_SCOPE).put("app", app);
        context.getBindings(ScriptContext.ENGINE_SCOPE).put("__pdf", pdf);
        context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "doc.js");
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
            engine.eval(reader, context);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (Throwable t) {
            coremethods.reportThrowable(t);
        } finally {
            context.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { }
            }
        }
        // The context is returned even if doc.js failed; callers pass it back to execute and
        // setTarget as the target.
        return context;
    }
    
    @Override
    void setTarget(Object t, PDF pdf) {
        try {
            // Runs __destroy in the document's own context.
            engine.eval(new StringReader("__destroy()"), (ScriptContext)t);
        } catch (Throwable tt) {
            coremethods.reportThrowable(tt);
        }
    }

    @Override
    void execute(Object t, JSEvent event, String script) {
        if (script == null || script.length() == 0) {
            return;
        }
        logEvent(event, script);
        // A null target falls back to the engine's default context, where app.js was loaded.
        ScriptContext context = t == null ? engine.getContext() : (ScriptContext)t;
        // Locking the context serializes scripts that share it, since each one puts and removes
        // the same "event" binding.
        synchronized(context) {
            try {
                // __createEvent, defined by the loaded scripts, builds the object a script sees as
                // event from the Java event and app.
                Object jsevent = ((Invocable)engine).invokeFunction("__createEvent", event, app);
                context.getBindings(ScriptContext.ENGINE_SCOPE).put("event", jsevent);
                try {
                    engine.eval(script, context);
                } finally {
                    // Removed even when the script throws, so a later script never sees a stale
                    // event.
                    context.getBindings(ScriptContext.ENGINE_SCOPE).remove("event");
                }
            } catch (Throwable t1) {
                coremethods.reportThrowable(t1);
            } 
        }
    }
    
	/**
	 * Engine-scope bindings backed by an OrderedMap, with every Bindings method delegating to it.
	 * The constructor preloads entries whose ExtValue get reads the PDF each time it is called and
	 * whose set, where defined, writes back into the PDF.
	 */
	private static class DocumentBindings implements Bindings {
		final OrderedMap properties;
		public DocumentBindings(final PDF pdf) {
			properties = new OrderedMap();
			// numPages, numFields and producer define only get.
			properties.put("numPages", new OrderedMap.ExtValue() {
				public Object get() {
					return Integer.valueOf(pdf.getNumberOfPages());
				}
			});
			properties.put("numFields", new OrderedMap.ExtValue() {
				public Object get() {
					return Integer.valueOf(pdf.getForm().getElements().size());
				}
			});
			properties.put("author", new OrderedMap.ExtValue() {
				public Object get() {
					return pdf.getInfo().get("Author");
				}
                public Object set(Object val) {
                    return pdf.getInfo().put("Author", val);
                }
			});
			properties.put("creator", new OrderedMap.ExtValue() {
				public Object get() {
					return pdf.getInfo().get("Creator");
				}
                public Object set(Object val) {
                    return pdf.getInfo().put("Creator", val);
                }
			});
			properties.put("keywords", new OrderedMap.ExtValue() {
				public Object get() {
					return pdf.getInfo().get("Keywords");
				}
                public Object set(Object val) {
                    return pdf.getInfo().put("Keywords", val);
                }
			});
			properties.put("producer", new OrderedMap.ExtValue() {
				public Object get() {
					return pdf.getInfo().get("Producer");
				}
			});
			properties.put("subject", new OrderedMap.ExtValue() {
				public Object get() {
					return pdf.getInfo().get("Subject");
				}
                public Object set(Object val) {
                    return pdf.getInfo().put("Subject", val);
                }
			});
			properties.put("title", new OrderedMap.ExtValue() {
				public Object get() {
					return pdf.getInfo().get("Title");
				}
                public Object set(Object val) {
                    return pdf.getInfo().put("Title", val);
                }
			});
			// An unset page layout reads as an empty string, and set stores the option and returns
			// an empty string.
			properties.put("layout", new OrderedMap.ExtValue() {
				public Object get() {
					Object l = pdf.getOption("pagelayout");
                    return (l == null) ? "" : l;
				}
                public Object set(Object val) {
                    pdf.setOption("pagelayout", val);
                    return "";
                }
			});
		}
		public boolean containsKey(Object key) {
			return properties.containsKey(key);
		}
		public Object get(Object key) {
			return properties.get(key);
		}
		/**
		 * getTarget's app, __pdf and FILENAME entries are stored here next to the preloaded
		 * properties.
		 */
		public Object put(String key, Object value) {
			return properties.put(key, value);
		}
		public void putAll(Map<? extends String, ? extends Object> toMerge) {
			properties.putAll(toMerge);
		}
    	public Object remove(Object key) {
    		return properties.remove(key);
    	}
		public void clear() {
			properties.clear();
		}
		public boolean containsValue(Object value) {
			return properties.containsValue(value);
		}
		public Set entrySet() {
			return properties.entrySet();
		}
		public boolean equals(Object obj) {
			return properties.equals(obj);
		}
		public int hashCode() {
			return properties.hashCode();
		}
		public boolean isEmpty() {
			return properties.isEmpty();
		}
		public Set keySet() {
			return properties.keySet();
		}
		public int size() {
			return properties.size();
		}
		public Collection values() {
			return properties.values();
		}
	}
}
