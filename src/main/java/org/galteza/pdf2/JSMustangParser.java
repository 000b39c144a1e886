/*
 * Connects the PDF library's JavaScript actions to a javax.script JavaScript engine. setMethods
 * must run first: it evaluates app.js in a shared global context and calls __createApp to build
 * the app object. getTarget then builds a context for each document whose bindings are backed by a
 * DynamicPropertyMap, so script reads and writes of names like pageNum or title reach the PDF or
 * the Swing viewer through DynamicProperty objects; doc.js is evaluated into that context.
 * dispatchEvent runs event scripts in a document context or the global one, and setTarget calls
 * __destroy in a document context.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessControlContext;
import java.util.AbstractMap;
import java.util.AbstractSet;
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
import org.mozilla.javascript.Context;

/**
 * A JSParser that uses Java Scripting to parse JavaScript
 */
class JSMustangParser extends JSAction {

    /**
     * defaultEngine serves calls with a null access control context; privilegedEngine serves the
     * single non-null context remembered in engineContext. Both are created lazily on first use.
     */
    private ScriptEngine defaultEngine, privilegedEngine;
    private AccessControlContext engineContext;
    /**
     * Set by setMethods; receives every reported script failure, and gives viewer access when it
     * is a JSManager.
     */
    private JSCoreMethods coreMethods;
    /**
     * Result of __createApp from app.js; bound as "app" in every document context and passed to
     * each __createEvent call.
     */
    private Object appObject;
    /**
     * Holds the app.js definitions and is used for events that have no document target.
     */
    private ScriptContext globalContext;
    private Bindings globalBindings;
    
    @Override
    String getScript() { return "mustang"; }
    @Override
    String getName() { return "javax.script "+System.getProperty("java.version"); }

    /**
     * Stands in for a computed script variable inside DynamicPropertyMap: get runs on each read
     * and set on each write. The default set ignores the value and returns the current one, so
     * properties that do not override it are read-only.
     */
    abstract static class DynamicProperty {
    	public abstract Object get();
        public Object set(Object o) { return get(); }
    }
            
    /**
     * Example: the first call with context A stores A, builds privilegedEngine and returns it;
     * later calls with A return the same engine; a call with some other non-null B throws. The
     * comparison is by identity, so a distinct but equal context object also counts as a third
     * context.
     */
    private ScriptEngine getEngine(AccessControlContext context) {
	    if (context==null) {
			if (defaultEngine==null) {
			    defaultEngine = new ScriptEngineManager().getEngineByName("JavaScript");
			}
	    	return defaultEngine;
	    } else if (engineContext==null) {
	    	engineContext = context;
		    // Built inside doPrivileged with the given context, so creating the engine runs with
		    // that context's permissions.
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

    /**
     * Always uses the default engine, so app.js and appObject live there whatever engine later
     * runs events.
     */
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
        // Makes globalContext the engine's default, so later invokeFunction calls such as
        // __createEvent find the functions app.js defined in globalBindings.
        engine.setContext(globalContext);

        Reader r = null;
        try {
            // Names the script in engine error messages; the finally block clears it again.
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

    /**
     * Properties tied to the Swing UI (zoom, pageNum, dirty, mouseX, mouseY) call this, so reading
     * or writing them throws IllegalStateException when coreMethods is not a JSManager.
     */
    final JSManager getViewer() {
        if (coreMethods instanceof JSManager) {
            return (JSManager)coreMethods;
        }
        throw new IllegalStateException("Requires Swing Viewer");
    }
    
    /**
     * The returned context is the target object later passed to execute, dispatchEvent and
     * setTarget for this PDF.
     */
    @Override
    Object getTarget(final PDF pdf) {
    	ScriptContext ret = new SimpleScriptContext();
    	final ScriptEngine engine = getEngine(null);
        // Because SimpleBindings wraps the map, each put below goes through
        // DynamicPropertyMap.put. No key yet holds a DynamicProperty, so each value is stored as
        // given; after this, script assignment to these names calls the property's set instead of
        // replacing the binding.
        final Bindings vp = new SimpleBindings(new DynamicPropertyMap(this));

        vp.put("numPages", new NumPagesProperty(this, pdf));
        vp.put("pageNum", new PageNumProperty(this, pdf));
        vp.put("numFields", new NumFieldsProperty(this, pdf));
        vp.put("mouseX", new MouseXProperty(this, pdf));
        vp.put("mouseY", new MouseYProperty(this, pdf));
        vp.put("author", new AuthorProperty(this, pdf));
        vp.put("creator", new CreatorProperty(this, pdf));
        vp.put("dirty", new DirtyProperty(this, pdf));
        vp.put("keywords", new KeywordsProperty(this, pdf));
        vp.put("producer", new ProducerProperty(this, pdf));
        vp.put("subject", new SubjectProperty(this, pdf));
        vp.put("title", new TitleProperty(this, pdf));
        vp.put("layout", new LayoutProperty(this, pdf));
        vp.put("zoom", new ZoomProperty(this, pdf));
        // All documents share the one appObject; __pdf exposes the PDF itself to doc.js.
        vp.put("app", appObject);
        vp.put("__pdf", pdf);
        ret.setBindings(vp, ScriptContext.ENGINE_SCOPE);
        Reader r = null;
        ret.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "doc.js");
        try {
            r = new java.io.InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
            // Evaluated in ret, so the definitions from doc.js land in this document's bindings
            // rather than the global ones.
            engine.eval(r, ret);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (Throwable e) {
            coreMethods.reportThrowable(e);
        } finally {
            ret.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (r!=null) try { r.close(); } catch (Exception e) {}
        }
        // Returned even if doc.js failed, since that failure is only reported.
        return ret;
    }
    
    
    /**
     * Calls the script function __destroy in the document context produced by getTarget, reporting
     * rather than throwing any failure.
     */
    @Override
    void setTarget(Object ret, PDF pdf) {
    	ScriptEngine engine = getEngine(null);
    	// Every enterContext must be matched by Context.exit on the same thread; the finally block
    	// keeps the pair balanced even when the script throws.
    	RhinoScriptEngine.contextFactory.enterContext();
    	try {
	        engine.eval(new StringReader("__destroy()"), (ScriptContext)ret);
        } catch (Throwable e) {
            coreMethods.reportThrowable(e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Passes no access control context, so the default engine runs the script.
     */
    @Override
    void execute(Object target, JSEvent event, String description) {
        dispatchEvent(target, event, description, null);
    }

    void dispatchEvent(final Object target, final JSEvent event, final String description, final AccessControlContext acc) {
        // Null or empty scripts return before logging or any engine work.
        if (description==null || description.length() <= 0) {
            return;
        }
        logEvent(event, description);
        final ScriptEngine engine = getEngine(acc);
        // Resets the engine default to the global context, so __createEvent resolves against the
        // app.js definitions.
        engine.setContext(globalContext);
        final ScriptContext context = (target==null) ? globalContext : (ScriptContext)target;
        String script = description;
        // Example: "this.print();" becomes "this.print = function() { this.__print(arguments) };
        // this.print();", so print calls in document scripts reach __print with the original
        // arguments.
        if (target!=null) { // Document event: route "this.print" to the document's __print
            script = "this.print = function() { this.__print(arguments) }; "+script;
        }
        // Locking the context keeps two threads from overwriting each other's "event" binding on
        // the same document.
        synchronized (context) {
            RhinoScriptEngine.contextFactory.enterContext();
            try {
                // The event object is bound only for the duration of this one script.
                Object eventObjectTemp = ((Invocable)engine).invokeFunction("__createEvent", new Object[] { event, appObject });
                context.getBindings(ScriptContext.ENGINE_SCOPE).put("event", eventObjectTemp);
                // For an App/Init event, "app" is also bound for the duration of the script.
                if (event.getType().equals("App")) {
                    if (event.getName().equals("Init")) {
                        context.getBindings(ScriptContext.ENGINE_SCOPE).put("app", appObject);
                    }
                }
                try {
                    engine.eval(script, context);
                } finally {
                    // Runs even when the script throws, so event-only bindings never carry over to
                    // the next event; the outer catch then reports the error.
                    context.getBindings(ScriptContext.ENGINE_SCOPE).remove("event");
                    if (event.getType().equals("App")) {
                        if (event.getName().equals("Init")) {
                            context.getBindings(ScriptContext.ENGINE_SCOPE).remove("app");
                        }
                    }
                }
            } catch (Throwable e) {
                coreMethods.reportThrowable(e);
            } finally {
                Context.exit();
            }
        }
    }

    /** Dynamic property for the document's keywords */
    static class KeywordsProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        KeywordsProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Keywords"); }
        /**
         * Returns the previous keywords and writes the new value through setInfo; subject, title,
         * author and creator follow the same pattern.
         */
        public Object set(Object value) { Object e = get(); pdf.setInfo("Keywords",value); return e; }
    }

    /** Dynamic property for the document's producer */
    static class ProducerProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        ProducerProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * No set override, so assigning producer leaves it unchanged and returns the current
         * value.
         */
        public Object get() { return pdf.getInfo().get("Producer"); }
    }

    /** Dynamic property for the document's subject */
    static class SubjectProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        SubjectProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Subject"); }
        public Object set(Object value) { Object f = get(); pdf.setInfo("Subject",value); return f; }
    }

    /** Dynamic property for the document's title */
    static class TitleProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        TitleProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Title"); }
        public Object set(Object value) { Object e = get(); pdf.setInfo("Title",value); return e; }
    }

    /** Dynamic property for the "pagelayout" option */
    static class LayoutProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        LayoutProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * A missing option reads as an empty string; writes store the value unchanged and always
         * return "".
         */
        public Object get() { Object o = pdf.getOption("pagelayout"); return o == null ? "" : o; }
        public Object set(Object value) { pdf.setOption("pagelayout",value); return ""; }
    }

    /** Dynamic property for the zoom of the document panel, as a percentage */
    static class ZoomProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        ZoomProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * The panel stores a scale factor while scripts see a percentage: 1.5 reads as 150.0, and
         * assigning "75" sets 0.75.
         */
        public Object get() { return new Float((parser.getViewer().getDocumentPanel(pdf).getZoom() * 100f)); }
        public Object set(Object value) { parser.getViewer().getDocumentPanel(pdf).setZoom(Float.parseFloat(value.toString()) / 100f); return null; }
    }

    /** Dynamic property for the number of pages */
    static class NumPagesProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        NumPagesProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Read-only; the count is autoboxed to an Integer.
         */
        public Object get() { return pdf.getNumberOfPages(); }
    }

    /** Dynamic property for the page number shown in the document panel */
    static class PageNumProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        PageNumProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return parser.getViewer().getDocumentPanel(pdf).getPageNumber(); }
        /**
         * The value is parsed as a float and truncated, so "3.9" or 3.9 both select page 3.
         */
        public Object set(Object value) { parser.getViewer().getDocumentPanel(pdf).setPageNumber((int)Float.parseFloat(value.toString())); return null; }
    }

    /** Dynamic property for the number of form fields */
    static class NumFieldsProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        NumFieldsProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Read-only count of the elements in the document's form.
         */
        public Object get() { return Integer.valueOf(pdf.getForm().getElements().size()); }
    }

    /** Dynamic property for the X coordinate of the last mouse position */
    static class MouseXProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        MouseXProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Read-only; the double coordinate is narrowed to a Float.
         */
        public Object get() { return new Float((float)parser.getViewer().getLastMousePosition(pdf).getX()); }
    }

    /** Dynamic property for the Y coordinate of the last mouse position */
    static class MouseYProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        MouseYProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return new Float((float)parser.getViewer().getLastMousePosition(pdf).getY()); }
    }

    /** Dynamic property for the document's author */
    static class AuthorProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        AuthorProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Author"); }
        public Object set(Object value) { Object e = get(); pdf.setInfo("Author",value); return e; }
    }

    /** Dynamic property for the document's creator */
    static class CreatorProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        CreatorProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Creator"); }
        public Object set(Object value) { Object e = get(); pdf.setInfo("Creator",value); return e; }
    }

    /** Dynamic property for the "dirty" flag of the document panel */
    static class DirtyProperty extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        DirtyProperty(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return Boolean.valueOf(parser.getViewer().getDocumentPanel(pdf).isDirty()); }
        /**
         * Uses script truthiness: null, false, any number equal to zero and "" clear the flag,
         * anything else sets it. Example: 0.0 clears it, "no" sets it.
         */
        public Object set(Object value) { parser.getViewer().getDocumentPanel(pdf).setDirty(value != null && !Boolean.FALSE.equals(value) && !(value instanceof Number && ((Number)value).floatValue() == 0) && !value.equals("")); return null; }
    }

    /**
     * AbstractMap answers get and containsKey by scanning entrySet, so a lookup of "title" is a
     * linear search and returns TitleProperty.get() rather than the property object itself.
     */
    static class DynamicPropertyMap extends AbstractMap {
        final Map store = new HashMap();
        final JSMustangParser parser;
        DynamicPropertyMap(JSMustangParser parser) { super(); this.parser = parser; }
        public Set entrySet() { return new DynamicEntrySet(this); }
        /**
         * Once a key holds a DynamicProperty, put never replaces it; the value goes to the
         * property's set, whose return value becomes put's result.
         */
        public Object put(Object key, Object value) {
            Object old = store.get(key);
            if (old instanceof JSMustangParser.DynamicProperty) {
                return ((JSMustangParser.DynamicProperty)old).set(value);
            } else {
                return store.put(key, value);
            }
        }
    }

    // Entry set view whose entries resolve DynamicProperty values
    static class DynamicEntrySet extends AbstractSet {
        final DynamicPropertyMap map;
        DynamicEntrySet(DynamicPropertyMap map) { super(); this.map = map; }
        public Iterator iterator() { return new DynamicEntryIterator(this); }
        /**
         * The size counts stored keys, including those whose values are properties.
         */
        public int size() { return map.store.size(); }
    }

    /**
     * Wraps the store's iterator, and remove delegates to it, so AbstractMap.remove and clear act
     * on the store.
     */
    static class DynamicEntryIterator implements Iterator {
        Iterator entries;
        final DynamicEntrySet set;
        DynamicEntryIterator(DynamicEntrySet set) {
            this.set = set;
            this.entries = set.map.store.entrySet().iterator();
        }
        public boolean hasNext() {
            return entries.hasNext();
        }
        public Object next() {
            Map.Entry e = (Map.Entry) entries.next();
            return new DynamicEntry(this, e);
        }
        public void remove() {
            entries.remove();
        }
    }

    // Entry that reads and writes through any DynamicProperty stored as its value
    static class DynamicEntry implements Map.Entry {
        final Map.Entry entry;
        final DynamicEntryIterator iterator;
        DynamicEntry(DynamicEntryIterator iterator, Map.Entry e) { this.iterator = iterator; this.entry = e; }
        public Object getKey() { return entry.getKey(); }
        /**
         * Reading an entry invokes the property getter, which for UI properties needs the viewer.
         */
        public Object getValue() { Object v = entry.getValue(); if (v instanceof JSMustangParser.DynamicProperty) { v = ((JSMustangParser.DynamicProperty)v).get(); } return v; }
        /**
         * Writing through an entry follows the same routing as DynamicPropertyMap.put.
         */
        public Object setValue(Object v) { if (entry.getValue() instanceof JSMustangParser.DynamicProperty) { return ((JSMustangParser.DynamicProperty)entry.getValue()).set(v); } else { return entry.setValue(v); } }
        /**
         * Calls getValue, so printing an entry triggers the property read.
         */
        public String toString() { return "["+getKey()+"="+getValue()+"]"; }
    }
}
