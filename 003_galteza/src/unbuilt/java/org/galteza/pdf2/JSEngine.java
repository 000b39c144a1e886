/*
 * Picks a JavaScript backend once, at construction, and runs PDF form and document events through
 * it. The constructor tries a javax.script engine, then Rhino, then a fallback backend, and proves
 * each candidate by running a trivial script through it. runEvent makes sure App/Init has run once
 * and that each document has a script scope, which a Doc/Open event creates and which is kept per
 * PDF. It then runs the action that the threshold selects and copies Format or Calculate results
 * back into the field. runScript runs scripts under a static, shared AccessControlContext,
 * installing a policy and a security manager on first use if none exist, while runScriptDirect
 * runs them without that context.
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
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.WeakHashMap;

public final class JSEngine
{
    /**
     * Bound to this engine in the constructor and bound again to both engine and backend on every
     * App/Init event.
     */
    private final JSCoreMethods coreMethods;
    /**
     * One script scope per document, held with weak keys so that a PDF no longer referenced
     * elsewhere drops its scope; entries are added by Doc/Open and removed by Doc/WillClose.
     */
    private final Map<PDF,Object> scriptObjectsByDoc = new WeakHashMap<PDF,Object>();
    ScriptBackend engine;
    /**
     * Set by the first App/Init event; runEvent triggers that event itself before any other event
     * if it has not yet run.
     */
    private boolean appInitDone;
    
    /**
     * Shared by every engine instance; replaced by setPermissions, or built in runScript from the
     * engine type when it is still null.
     */
    static AccessControlContext securityContext;

    private static final Permission classLoaderPermission = new RuntimePermission("createClassLoader");
    /**
     * When set, runScript skips the access context and the security manager, so scripts run just
     * as runScriptDirect runs them.
     */
    private boolean jsDisabled;

    public JSEngine(JSCoreMethods methods) throws Throwable
    {
        coreMethods = methods;
        methods.setEngine(this);
        

        jsDisabled = "disabled".equals(PDF.getPropertyManager().getProperty("JavaScriptSecurity"));
        // The JavaScript property chooses the backend and defaults to "auto"; NoJavaScript forces
        // "none", which skips both the javax.script and Rhino attempts and leaves the fallback.
        // For example, "rhino" skips the first block entirely.
        String prop = PDF.getPropertyManager().getProperty("JavaScript");
        if (prop==null)
            prop = "auto";
        if (PDF.getPropertyManager().getProperty("NoJavaScript")!=null) 
            prop="none";
        if (prop.equals("auto") || prop.equals("mustang") || prop.equals("nashorn")) {
            try {
                // Throwing here jumps to the catch below, which leaves engine null, so Rhino is
                // still tried when the property is "auto".
                if (PDF.getPropertyManager().getProperty("NoMustangJavaScript")!=null) throw new Error();
                Class<?> ctx = Class.forName("javax.script.ScriptEngineManager");
                Object mgr = ctx.newInstance();
                Method factory = ctx.getMethod("getEngineByName", new Class[]{String.class});
                Object engineobj = factory.invoke(mgr, new Object[]{"JavaScript"});
                // A null result means no engine is registered under that name, and it is handled
                // like any other failure.
                if (engineobj==null) throw new UnsupportedOperationException();
                String classname = "org.galteza.pdf2.JSMustangParser";
                if (System.getProperty("java.version").startsWith("1.8.")) {
                    // Java 8
                    classname="org.galteza.pdf2.a0";
                }
                engine = (ScriptBackend)Class.forName(classname).newInstance();
                engine.setCoreMethods(methods);
                // The test script goes through runScript, so the sandbox set-up is exercised as
                // well. On failure the code warns and rethrows, and the outer catch then resets
                // engine to null.
                try {
                    runScript(null, null, "// test;");
                } catch (Throwable e) {
                    PDF.LOGGER.warning("JS1", "Unable to install restricted JavaScript engine (usually due to web-application restrictions). Using fallback");
                    throw e;
                }
            } catch (Throwable e) {
                engine = null;
            }
        }
        if (engine == null && (prop.equals("auto") || prop.equals("rhino"))) {
            try {
                // Loading Rhino's Context class through the context class loader checks that Rhino
                // is present; if it is absent, the exception falls through to the catch.
                Class.forName("org.mozilla.javascript.Context", true, Thread.currentThread().getContextClassLoader());
                engine = new RhinoScriptEngine();
                try {
                    runScript(null, null, "// test;");
                } catch (Throwable e) {
                    PDF.LOGGER.warning("JS1", "Unable to install restricted JavaScript engine (usually due to web-application restrictions)");
                    throw e;
                }
            } catch (Throwable e) {
                engine = null;
            }
        }
        // Reached when both attempts failed, or when the property was "none" or any value other
        // than the ones named above.
        if (engine == null) {
            engine = new FallbackScriptBackend();
        }

        if (PDF.isDebug("JavaScript")) {
            PDF.LOGGER.debug("JavaScript", "JavaScript engine is "+engine.getType()+"/"+engine.getDescription());
        
            // The console opens only for the base JSCoreMethods class, not for subclasses of it.
            if (methods.getClass().getName().equals("org.galteza.pdf2.JSCoreMethods")) {
                methods.consoleShow();
            }
        }
    }

    /**
     * Return a description of the current JavaScript implementation, in
     *  a human-readable form
     */
    public String getImplementationDescription() {
        return engine.getDescription();
    }

    /**
     * Return the type of the current JavaScript implementation, such as
     * <code>rhino</code>.
     */
    public String getImplementationType() {
        return engine.getType();
    }

    /**
     * Set the security permissions allowed for the JavaScript engine.
     * The Permissions object is made read-only.
     *
     * @throws NullPointerException if <code>permissions</code> is null
     * @throws SecurityException if called from JavaScript
     */
    public synchronized static void setPermissions(Permissions permissions) throws Throwable
    {
        if (permissions==null) {
            throw new NullPointerException("Permissions cannot be null");
        }
        try {
            // JavaScript can't call this
            StackTraceElement trace[] = null;
            try {
                // If getStackTrace fails, the trace of that failure stands in for the current
                // stack.
                trace = Thread.currentThread().getStackTrace();
            } catch (Throwable e) {
                trace = e.getStackTrace();
            }
            for (int i=0;i<trace.length;i++) {
                String classname = trace[i].getClassName();
                if (classname.indexOf(".javascript.")>0) 
                    throw new SecurityException("Cannot set Engine permissions from JavaScript");
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable e) {
            // stack trace not available
        }
        // The permissions are made read-only before the domain is built, so the set the context
        // enforces cannot be widened later. The new context replaces the one every engine uses,
        // including one that runScript already built.
        permissions.setReadOnly();
        final ProtectionDomain dom = new ProtectionDomain(null, permissions);
        securityContext = new AccessControlContext(new ProtectionDomain[] {dom});
    }

    /**
     * Execute a JavaScript event, and return the
     * value of <code>event.rc</code> after execution completes
     *
     * @param e an {@link JSEvent} encapsulating the event to run
     * @return the result of Event.rc
     */
    public synchronized boolean runEvent(JSEvent e)
    {
        return runEvent(e, 0);
    }
    
    /**
     * Execute a JavaScript event, and return the
     * value of <code>event.rc</code> after execution completes
     *
     * @param event an {@link JSEvent} encapsulating the event to run
     * @param threshold the number of actions in the event's chain to skip before running
     * @return the result of Event.rc
     */
    public synchronized boolean runEvent(JSEvent event, int threshold)
    {
        try {
            String fullname = event.getType();
            String method = event.getName();
            
            // App/Init does its work only at threshold 0; at any other threshold it just returns
            // rc.
            if (fullname=="App" && method=="Init") {
                if (threshold==0) {
                    appInitDone = true;
                    coreMethods.setEngine(this);
                    engine.setCoreMethods(coreMethods);
                    runScriptDirect(null, event, coreMethods.getCustomJavaScript(fullname, method));
                    coreMethods.consolePrintln("Initialized BFO " + PDF.VERSION + " on " + engine.getDescription());
                }
                return event.getRc();
            }
            // The nested call sets appInitDone before it runs anything, so this recursion happens
            // once.
            if (!appInitDone) runEvent(JSEvent.createAppInit());
            Object nativeevent = null;
            PDF destpdf = event.javaGetPDF();
            // For any event other than Doc/Open, the document's existing scope is reused, and if
            // there is none a Doc/Open event is made up to create it. With no PDF, nativeevent
            // stays null and the script runs without a document scope.
            if (fullname!="Doc" || method!="Open") {
                // Reuse the script object of the document, opening it first if required
                if (destpdf != null) {
                    nativeevent = scriptObjectsByDoc.get(destpdf);
                    if (nativeevent == null) {
                        runEvent(JSEvent.createDocOpen(destpdf, ""));
                        nativeevent = scriptObjectsByDoc.get(destpdf);
                    }
                }
            }
            
            // Doc/Open at threshold 0 creates the scope and registers this engine on the PDF. It
            // then runs the custom script outside the sandbox and the document-level JavaScript
            // inside it.
            if (fullname=="Doc" && method=="Open" && threshold==0) {
                // Create the script object of the document and run its document-level JavaScript
                nativeevent = engine.createScope(destpdf);
                scriptObjectsByDoc.put(destpdf, nativeevent);
                destpdf.setJSEngine(this);
                String custom;
                custom = coreMethods.getCustomJavaScript(fullname, method);
                runScriptDirect(nativeevent, event, custom);
                runScript(nativeevent, event, destpdf.getJavaScript());
            }

            // skip the first "threshold" actions in the chain and run the next one
            PDFAction action = event.javaGetAction();
            // The original threshold is kept because the loop counts threshold down. For a chain
            // A→B→C, threshold 2 runs C, and threshold 3 leaves action null so that nothing runs.
            int startThreshold = threshold;
            while (threshold>0 && action!=null) {
                threshold--;
                action = action.getNext();
            }
            
            // Only FormJavaScript actions run. Custom script for the event runs first, once per
            // event, outside the sandbox.
            if (action!=null && action.getType().equals("FormJavaScript")) {
                // Doc/Open and Doc/WillClose are excluded because they run their custom script in
                // their own blocks.
                if (startThreshold==0 && !(fullname=="Doc" && (method=="Open" || method=="WillClose")))
                    runScriptDirect(null, event, coreMethods.getCustomJavaScript(fullname, method)); // do custom javascript too, if any
                runScript(nativeevent, event, action.getJavaScript());
                // Field results are written back only when the script left rc true.
                if (event.getRc()) {
                    applyFieldEvent(event);
                }
            }
            
            // WillClose cleanup runs even when the event carries no FormJavaScript action;
            // afterwards the scope is dropped from the map and the backend releases it.
            if (fullname=="Doc" && method=="WillClose" && startThreshold==0) {
                // run the event cleanup
                runScriptDirect(null, event, coreMethods.getCustomJavaScript(fullname, method));
                scriptObjectsByDoc.remove(destpdf);
                engine.releaseScope(nativeevent, destpdf);
            }
            return event.getRc();
        } catch (Throwable e) {
            // The caught throwable, checked or not, is rethrown unchanged even though this method
            // declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }
    
    private void runScript(Object scriptobj, JSEvent event, String script)
        throws Throwable
    {
        // The sandbox applies only to a real backend and only when JavaScript security is not
        // disabled.
        if (!(engine instanceof FallbackScriptBackend) && !jsDisabled) {
            synchronized(JSEngine.class) {
                if (securityContext==null) {
                    securityContext = createPermissionContext(getImplementationType());
                }
                // The policy and security manager are installed for the whole JVM only when no
                // security manager exists yet. Before Java 6 the policy receives a read-only empty
                // permission set built for this engine; otherwise it receives null.
                if (System.getSecurityManager() == null) {
                    PermissionCollection p = null;
                    if (PDF.javaVersion < 6) {
                        p = new JSEngineEmptyPermissions(this);
                    }
                    if (p!=null) p.setReadOnly(); // so it can safely be used
                    Policy.setPolicy(new SandboxPolicy(this, p));
                    System.setSecurityManager(new SecurityManager());
                }
            }
            // Permission checks made while the script runs also consult the domains of
            // securityContext.
            AccessController.doPrivileged(new JSEnginePrivilegedAction(this, scriptobj, event, script), securityContext);
        } else {
            engine.execute(scriptobj, event, script, null);
        }
    }

    /**
     * Used for custom scripts from coreMethods and for the Doc/Open and WillClose custom hooks.
     */
    private void runScriptDirect(Object scriptobj, JSEvent event, String script)
    {
        engine.execute(scriptobj, event, script, null);
    }

    private void applyFieldEvent( final JSEvent event) throws Throwable
    {
        String type = event.getType();
        String name = event.getName();
        // Format stores the event value as the field's FormatValue attribute in UCS text.
        // Calculate sets the value on field types from the listed set only, and other types are
        // left unchanged.
        if (type=="Field" && name=="Format") {
            FormElement field = ((WidgetAnnotation)event.getTarget()).getField();
            field.putAttribute("FormatValue", new PdfString(event.getValue(), TextEncoding.UCS));
        } else if (type=="Field" && name=="Calculate" && event.getRc()) {
            FormElement field = ((WidgetAnnotation)event.getTarget()).getField();
            if (field instanceof FormText) ((FormText)field).setValue(event.getValue());
            else if (field instanceof FormChoice) ((FormChoice)field).setValue(event.getValue());
            else if (field instanceof FormRadioButton) ((FormRadioButton)field).setValue(event.getValue());
            else if (field instanceof FormCheckbox) ((FormCheckbox)field).setValue(event.getValue());
            else if (field instanceof FormBarCode) ((FormBarCode)field).setValue(event.getValue());
        }       
    }

    /**
     * Grants window display without a warning banner, reading of line.separator, createClassLoader
     * for Rhino only, and read access to the library's own location.
     */
    private static AccessControlContext createPermissionContext(String engine) throws Throwable {
        final Permissions engineperms = new Permissions();

        engineperms.add(new java.awt.AWTPermission("showWindowWithoutWarningBanner"));
        engineperms.add(new PropertyPermission("line.separator", "read"));
        if (engine.equals("rhino")) {
            engineperms.add(classLoaderPermission);
        }
        
        try {
            // Only a file: location gets read access; for example, a library loaded from a jar on
            // disk may read that jar's path. Any failure here, such as a missing code source,
            // skips that permission.
            URL url = PDF.class.getProtectionDomain().getCodeSource().getLocation();
            if (url.getProtocol().equals("file")) {
                File f = new File( url.toURI() );
                engineperms.add(new FilePermission(f.toString(), "read"));
            }
        } catch (Throwable e) {
            // location of the library is not available as a file
        }

        final ProtectionDomain dom = new ProtectionDomain(null, engineperms);
        
        return new AccessControlContext(new ProtectionDomain[] {dom});
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked throwable pass through without being declared, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
