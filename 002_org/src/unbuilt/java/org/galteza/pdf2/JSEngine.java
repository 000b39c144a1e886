/*
 * Chooses a JavaScript implementation, then runs PDF document scripts for events in a per-document
 * scope, with optional sandboxing. The constructor tries a javax.script engine, then Rhino, then
 * BasicScriptEngine, keeping the first one that can run a trivial script. runEvent is the entry
 * point: it lazily runs App/Init and Doc/Open first, walks to the requested action, runs it
 * through runScript, and writes results back to form fields. runScript shares the static
 * sandboxContext and may install a process-wide Policy and SecurityManager, so sandboxing affects
 * the whole JVM.
 */
package org.galteza.pdf2;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyPermission;

public final class JSEngine {

    private final JSCoreMethods coreMethods;
    /**
     * One script scope per open PDF, added on Doc/Open and removed on Doc/WillClose.
     */
    private final Map<PDF,Object> scriptObjects = new HashMap<PDF,Object>();
    private boolean initialized;
    ScriptHandler engine;
    /**
     * Shared by every instance; once set by setPermissions or the first sandboxed run, it is never
     * rebuilt automatically.
     */
    static AccessControlContext sandboxContext;
    private boolean securityDisabled;

    /**
     * Return a description of the underlying JavaScript implementation
     */
    public String getImplementationDescription() {
        return engine.getDescription();
    }

    /**
     * Return the type of the underlying JavaScript implementation
     */
    public String getImplementationType() {
        return engine.getType();
    }

    /**
     * Set the JavaScript permissions at the "engine" level.
     */
    public static synchronized void setPermissions(Permissions p) {
        if (p==null)
            throw new NullPointerException("Permissions cannot be null");
        try {
            // Refuses the call if any stack frame's class name contains ".javascript." after its
            // first character, so scripts cannot widen their own permissions.
            StackTraceElement[] trace;
            try {
                trace = Thread.currentThread().getStackTrace();
            } catch (Throwable t) {
                trace = t.getStackTrace();
            }
            for(int i=0;i<trace.length;i++) {
                String s = trace[i].getClassName();
                if (s.indexOf(".javascript.")>0)
                    throw new SecurityException("Cannot set Engine permissions from JavaScript");
            }
        } catch (SecurityException t) {
            throw t;
        } catch (Throwable t) {}
        // Made read-only before it is wrapped, so later changes to p cannot alter the context in
        // use.
        p.setReadOnly();
        // A ProtectionDomain built from a permission set alone is static and does not consult the
        // installed Policy, so sandboxed code gets exactly these permissions.
        ProtectionDomain domain = new ProtectionDomain(null, p);
        sandboxContext = new AccessControlContext(new ProtectionDomain[]{domain});
    }

    /**
     * Create a new JavaScript engine
     *
     * @param coreMethods the {@link JSCoreMethods} object that
     * provides the system behaviour
     */
    public JSEngine(JSCoreMethods coreMethods) {
        this.coreMethods = coreMethods;
        coreMethods.setEngine(this);
        // Only the exact value "disabled" turns sandboxing off; runScript then calls the engine
        // directly.
        securityDisabled = "disabled".equals(PDF.getPropertyManager().getProperty("JavaScriptSecurity"));
        String toUse = PDF.getPropertyManager().getProperty("JavaScript");
        if (toUse==null) {
            toUse = "auto";
        }
        // NoJavaScript forces "none", which matches neither attempt below, so BasicScriptEngine is
        // used.
        if (PDF.getPropertyManager().getProperty("NoJavaScript")!=null)
            toUse = "none";
        if (toUse.equals("auto") || toUse.equals("mustang") || toUse.equals("nashorn")) {
            try {
                // Throwing here jumps to the catch below, skipping javax.script while still
                // allowing the Rhino fallback in "auto" mode.
                if (PDF.getPropertyManager().getProperty("NoMustangJavaScript")!=null)
                    throw new Error();
                Class<?> c = Class.forName("javax.script.ScriptEngineManager");
                Object o = c.newInstance();
                Object e;
                Method m;
                c = o.getClass();
                m = c.getMethod("getEngineByName", String.class);
                // The engine is looked up only to confirm javax.script has a JavaScript engine;
                // the ScriptHandler used is loaded by class name below.
                e = m.invoke(o,"JavaScript");
                if (e==null)
                    throw new UnsupportedOperationException();
                String classname = "org.galteza.pdf2.JSMustangParser";
                if (System.getProperty("java.version").startsWith("1.8.")) {
                    classname = "org.galteza.pdf2.a0";
                }
                engine = (ScriptHandler)Class.forName(classname).newInstance();
                engine.install(coreMethods);
                try {
                    // The test script goes through runScript, so it may install the sandbox and
                    // SecurityManager; an engine that fails under those restrictions is dropped
                    // here.
                    runScript(null, null, "// test;"); // run standard JavaScript to see if we get a SecurityException
                } catch (Throwable t) {
                    PDF.logger.warning("JS1","Unable to install restricted JavaScript engine (usually due to web-application restrictions). Using fallback");
                    throw t;
                }
            } catch (Throwable t) {
                engine = null;
            }
        }
        // With "rhino", the block above is skipped and only Rhino is tried; with "mustang" or
        // "nashorn", a failure falls straight to BasicScriptEngine.
        if (engine==null && (toUse.equals("auto") || toUse.equals("rhino"))) {
            try {
                ClassLoader unprivilegedLoader = Thread.currentThread().getContextClassLoader();
                // Loads the Rhino class through the context class loader only to confirm it is
                // reachable; a failure leaves engine null.
                Class.forName("org.mozilla.javascript.Context", true, unprivilegedLoader);
                engine = new RhinoScriptEngine();
                try {
                    runScript(null, null, "// test;"); // run standard JavaScript to see if we get a SecurityException
                } catch (Throwable t) {
                    PDF.logger.warning("JS1","Unable to install restricted JavaScript engine (usually due to web-application restrictions)");
                    throw t;
                }
            } catch (Throwable t) {
                engine = null;
            }
        }
        if (engine==null) {
            engine = new BasicScriptEngine();
        }
        if (PDF.isDebugEnabled("JavaScript")) {
            PDF.logger.debug("JavaScript", "JavaScript engine is "+engine.getType()+"/"+engine.getDescription());
            if (coreMethods.getClass().getName().equals("org.galteza.pdf2.JSCoreMethods"))
                coreMethods.consoleShow();
        }
        
    }
    
    /**
     * Run the JavaScript in this document in response to an event.
     * 
     * @see #runEvent(JSEvent,int)
     */
    public synchronized boolean runEvent(JSEvent e) {
        return runEvent(e, 0);
    }

    /**
     * Run the JavaScript in this document for an event and return the final
     * value of the <i>rc</i> field.
     * 
     * <p>If this is the first event to be run on this engine, an
     *    <b>App/Init</b> event is run first.
     *
     * @param e the event to run
     * @param action the position of the action to run in the event's action chain
     * @return the final value of the <i>rc</i> field
     */
    public synchronized boolean runEvent(JSEvent e, int action) {
        
        String type = e.getType();
        String name = e.getName();

        // For App/Init, action 0 marks the engine initialized, reinstalls coreMethods and runs the
        // custom init script; later actions do nothing and just return rc.
        if (type=="App" && name=="Init") {
            if (action==0) {
                this.initialized = true;
                coreMethods.setEngine(this);
                engine.install(coreMethods);
                executeScript(null, e, coreMethods.getCustomJavaScript(type,name));
                coreMethods.consolePrintln("Initialized BFO "+PDF.VERSION+" on "+engine.getDescription());
            }
            return e.getRc();
        } else {
            if (!initialized)
                runEvent(JSEvent.createAppInit());
        }

        Object jsdoc = null;
        PDF pdf = e.javaGetPDF();

        if (type=="Doc" && name=="Open") {
            if (action==0) {
                // Doc/Open creates and records the document's scope before running the
                // document-level JavaScript, so those scripts share it with later events.
                jsdoc = engine.createScope(pdf);
                scriptObjects.put(pdf, jsdoc);
                pdf.setJSEngine(this);
                executeScript(jsdoc, e, coreMethods.getCustomJavaScript(type,name));
                runScript(jsdoc, e, pdf.getJavaScript());
            }
        } else if (pdf!=null) {
            jsdoc = scriptObjects.get(pdf);
            if (jsdoc==null) {
                // An event for a document with no scope yet opens it implicitly, so its
                // document-level scripts run first.
                runEvent(JSEvent.createDocOpen(pdf, ""));
                jsdoc = scriptObjects.get(pdf);
            }
        }

        PDFAction jsa = e.javaGetAction();
        int i = action;
        // Walks the action chain: for action 2, getNext is called twice, from the first action to
        // the third; a chain shorter than that leaves jsa null and no action runs.
        while(i-->0 && jsa!=null) {
            jsa = jsa.getNext();
        }
        if (jsa!=null && jsa.getType().equals("FormJavaScript")) {
            // Custom scripts for Doc/Open and Doc/WillClose run in their own branches, so they are
            // not repeated here.
            if (action==0 && !(type=="Doc" && (name=="Open" || name=="WillClose")))
                executeScript(null, e, coreMethods.getCustomJavaScript(type,name));
            runScript(jsdoc, e, jsa.getJavaScript());
            // Field values are written back only when the script left rc true.
            if (e.getRc()) {
                applyFieldValue(e);
            }
        }

        if (type=="Doc" && name=="WillClose" && action==0) {
            executeScript(null, e, coreMethods.getCustomJavaScript(type,name));
            scriptObjects.remove(pdf);
            // Runs after the scope is removed from the map, and is passed the scope looked up
            // earlier in this call.
            engine.attachDocument(jsdoc, pdf);
        }

        return e.getRc();
    }

    private void runScript(final Object jsdoc, final JSEvent e, final String js) {
        // BasicScriptEngine always runs unsandboxed, as does any engine when JavaScriptSecurity is
        // "disabled".
        if (engine instanceof BasicScriptEngine || securityDisabled) {
            engine.execute(jsdoc, e, js, null);
        } else {
            // Class-level lock so that concurrent engines build the shared context and install the
            // SecurityManager only once.
            synchronized(JSEngine.class) {
                if (sandboxContext==null)
                    sandboxContext = createSandboxContext(getImplementationType());
                if (System.getSecurityManager()==null) {
                    Policy.setPolicy(new SandboxPolicy(this));
                    System.setSecurityManager(new SecurityManager());
                }
            }
            // The script runs with only the sandbox context's permissions, not those of the code
            // that called runEvent.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    engine.execute(jsdoc, e, js, null);
                    return null;
                }
            }, sandboxContext);
        }
    }

    private void executeScript(Object jsdoc, JSEvent e, String js) {
        // Unlike runScript, this never enters the sandbox, so custom scripts from coreMethods run
        // with the caller's permissions.
        engine.execute(jsdoc, e, js, null);
    }

    private void applyFieldValue(JSEvent e) {
        String type = e.getType();
        String name = e.getName();
        // Format stores the formatted text as a UCS-encoded string under FormatValue, leaving the
        // field's value unchanged.
        if (type=="Field" && name=="Format") {
            ((WidgetAnnotation)e.getTarget()).getField().putValue("FormatValue", new PDFString(e.getValue(), TextEncoding.UCS));
        } else if (type=="Field" && name=="Calculate" && e.getRc()) {
            // Calculate updates the value of text, choice, radio button, checkbox and barcode
            // fields; other field types are left unchanged.
            FormElement f = ((WidgetAnnotation)e.getTarget()).getField();
            if (f instanceof FormText)
                ((FormText)f).setValue(e.getValue()); 
            else if (f instanceof FormChoice)
                ((FormChoice)f).setValue(e.getValue()); 
            else if (f instanceof FormRadioButton)
                ((FormRadioButton)f).setValue(e.getValue()); 
            else if (f instanceof FormCheckbox)
                ((FormCheckbox)f).setValue(e.getValue()); 
            else if (f instanceof FormBarCode)
                ((FormBarCode)f).setValue(e.getValue()); 
        }
    }

    private static final Permission createClassLoaderPermission = new RuntimePermission("createClassLoader");
    private static AccessControlContext createSandboxContext(String engine) {
        Permissions permissions = new Permissions();
        try {
            permissions.add(new AWTPermission("showWindowWithoutWarningBanner"));
            permissions.add(new PropertyPermission("line.separator", "read"));
            // Only the Rhino engine is given createClassLoader.
            if (engine.equals("rhino"))
                permissions.add(createClassLoaderPermission);
        } catch (Throwable t) {
            // A LinkageError, such as the AWT classes being unavailable, is ignored so the
            // remaining permissions can still be built.
            if (!(t instanceof LinkageError))
                throw t;
        }
        try {
            // Lets sandboxed scripts read the library's own file when it is loaded from a file:
            // URL; any failure just leaves this permission out.
            URL url = PDF.class.getProtectionDomain().getCodeSource().getLocation();
            if (url.getProtocol().equals("file")) {
                File f = new File(url.toURI());
                permissions.add(new FilePermission(f.toString(), "read"));
            }
        } catch (Throwable t) {}
        ProtectionDomain domain = new ProtectionDomain(null, permissions);
        return new AccessControlContext(new ProtectionDomain[]{domain});
    }
}
