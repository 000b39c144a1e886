/*
 * Runs PDF JavaScript on the Rhino engine. The constructor checks the Rhino version. init
 * evaluates app.js in a shared top-level scope and keeps the object that __createApp returns.
 * createDocumentScope layers a per-document scope over that scope and runs doc.js in it, and
 * runEventScript evaluates scripts with a temporary event variable. Each method that runs script
 * enters a Context and exits it in a finally block; init must run before the others, which read
 * scope and appObject.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.GeneratedClassLoader;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SecurityController;

class RhinoScriptEngine extends ScriptBackend { 
    /**
     * Top-level scope holding the standard objects and the app.js definitions; document scopes use
     * it as parent, and __createApp and __createEvent are looked up in it.
     */
    private Scriptable scope;
    /**
     * Object returned by __createApp; bound as the constant app in each document scope and used as
     * the target when runEventScript gets no target.
     */
    private ScriptableObject appObject;
    private JSCoreMethods reporter;
    private String version;
    
    // Configuration Instance variables
    private ContextFactory contextFactory = new ContextFactory();
    /**
     * Set on each scripting context except the version check and the test branch, so that
     * generated classes and calls go through PrivilegedSecurityController.
     */
    private SecurityController securityController;
    
    RhinoScriptEngine() {
        try {
            Context context = contextFactory.enter();
            version = context.getImplementationVersion();
            // Rejects versions before 1.6 release 6 final: for example "Rhino 1.6 release 5"
            // matches the second pattern and throws, while "Rhino 1.7 release 3" matches none and
            // passes.
            if (version.matches("Rhino 1.[012345].*") || version.matches("Rhino 1.6 release [12345].*") || version.matches("Rhino 1.6 release 6 Pre.*")) 
                throw new UnsupportedOperationException("Rhino 1.6r6 or later required");
        } finally {
            // Pairs with enter so the thread holds no context after the check, even when the
            // exception is thrown.
            Context.exit();
        }
        this.securityController = new PrivilegedSecurityController();
    }
    
    @Override
    String getEngineName() {
        return "rhino";
    }
    
    @Override
    String getVersion() {
        return version;
    }
    
    @Override
    void init(JSCoreMethods reporter) {
        this.reporter = reporter;
        Reader in = null;
        try {
            Context context = contextFactory.enter();
            context.setSecurityController(securityController);
            this.scope = context.initStandardObjects();
            in = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
            // app.js is read from a classpath resource as ISO-8859-1 and must define __createApp,
            // which is fetched next.
            context.evaluateReader(scope, in, "app.js", 1, null);
            
            Function createApp = (Function)scope.get("__createApp", scope);
            // __createApp gets the reporter wrapped as a JavaScript object; its result must be a
            // ScriptableObject or the cast throws and is reported below.
            this.appObject = (ScriptableObject)createApp.call(context, scope, scope, new Object[] { Context.javaToJS(reporter, scope) });
        } catch (IOException e) {
            throw PDFObject.wrap(e);
        } catch (Throwable t) {
            // Failures other than IOException are reported and printed but not rethrown, so scope
            // or appObject can stay unset.
            reporter.reportThrowable(t, null, -1);
            t.printStackTrace();
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
            Context.exit();
        }
    }
    
    @Override
    Object createDocumentScope(PDF pdf) {
        Reader in = null;
        try {
            Context context = contextFactory.enter();
            context.setSecurityController(securityController);
            ScriptableObject docScope = (ScriptableObject)context.newObject(scope);
            // With the shared scope as parent, names not defined here resolve there, while
            // variables that doc.js and document scripts create stay in this document's object.
            docScope.setParentScope(scope);
            // app is a constant, so document scripts cannot reassign it; __pdf exposes the Java
            // PDF object.
            docScope.putConst("app", docScope, appObject);
            docScope.put("__pdf", docScope, Context.javaToJS(pdf, docScope));
            in = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
            context.evaluateReader(docScope, in, "doc.js", 1, null);
            return docScope;
        } catch (Throwable t) {
            reporter.reportThrowable(t, null, -1);
            t.printStackTrace();
            // After reporting, null tells the caller that no document scope was built.
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
            Context.exit();
        }
    }

    @Override
    void destroyDocumentScope(Object documentScope, PDF pdf) {
        Context context = contextFactory.enter();
        try {
            context.setSecurityController(securityController);
            // documentScope must be an object returned by createDocumentScope; __destroy is
            // resolved through it or its parent, and errors here are not caught.
            context.evaluateString((ScriptableObject)documentScope, "__destroy()", "destroy", 1, null);
        } finally {
            Context.exit();
        }
    }
    
    @Override
    void runEventScript(Object target, JSEvent event, String script, AccessControlContext acc) {
        // Null or empty scripts return before tracing or entering a context.
        if (script == null || script.length() == 0)
            return;
        traceEvent(event, script);
        
        // This exact script runs in the shared scope without the security controller, and any
        // failure is rethrown as RuntimeException instead of being reported.
        if (script.equals("// test;")) {
            try {
                contextFactory.enter().evaluateString(scope, script, "", 1, null);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            } finally {
                Context.exit();
            }
        } else {
            ScriptableObject targetObject = (target == null) ? appObject : (ScriptableObject)target;
            // Locking the target keeps two events on the same scope from overwriting each other's
            // event variable between install and restore.
            synchronized(targetObject) {
                Object eventObject = null;
                boolean swapped = false;
                try {
                    final Context context = contextFactory.enter();
                    context.setSecurityController(securityController);
                    Function createEvent = (Function)scope.get("__createEvent", scope);
                    Object scriptEvent = createEvent.call(context, targetObject, targetObject, new Object[] { Context.javaToJS(event, targetObject), appObject });
                    // The prior value is saved, NOT_FOUND when there is none, before the new event
                    // is installed.
                    eventObject = targetObject.get("event", targetObject);
                    targetObject.put("event", targetObject, scriptEvent);
                    // Marks that event was replaced, so the finally block touches event only when
                    // the put above succeeded.
                    swapped = true;
                    final ScriptableObject scriptScope = targetObject;
                    final String source = script;
                    final String sourceName = event.toString();
                    // Without a context passed in, the caller's own restrictions apply unchanged.
                    if (acc == null)
                        context.evaluateString(scriptScope, source, sourceName, 1, null);
                    else
                        AccessController.doPrivileged(new PrivilegedAction<Object>() {
                            // With acc given, evaluation runs inside doPrivileged with acc, so
                            // permission checks stop at this frame and also consult acc.
                            public Object run() {
                                return context.evaluateString(scriptScope, source, sourceName, 1, null);
                            }
                        }, acc);
                } catch (Throwable e) {
                    // Script errors are reported to the reporter and not rethrown.
                    reporter.reportThrowable(e, null, -1);
                } finally {
                    // The previous event is restored, or removed if there was none.
                    if (swapped) {
                        if (eventObject!=ScriptableObject.NOT_FOUND)
                            targetObject.put("event", targetObject, eventObject);
                        else
                            targetObject.delete("event");
                    }
                    Context.exit();
                }
            }
        }
    }
    
    /**
     * Rhino calls this controller to define generated classes and to run calls within a security
     * domain; each domain object it receives is cast to ProtectionDomain, so other types fail with
     * ClassCastException.
     */
    private static class PrivilegedSecurityController extends SecurityController {      
        
        public GeneratedClassLoader createClassLoader(ClassLoader classLoader, Object staticDomainObject) {
            // The static domain object is a ProtectionDomain
            ProtectionDomain pd = (ProtectionDomain)staticDomainObject;
            return new DomainClassLoader(classLoader, pd);
        }
        
        public Object getDynamicSecurityDomain(Object testing) { 
            // The given security domain is used unchanged
            return testing;   
        }
        
        public Object callWithDomain(Object securityDomain, final Context context, final Callable callable, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
            // Run the call restricted to the given protection domain
            ProtectionDomain pd = (ProtectionDomain)securityDomain;
            // A context holding only pd limits the call, inside doPrivileged, to the permissions
            // granted to pd.
            AccessControlContext acc = new AccessControlContext( new ProtectionDomain[] { pd });
            return AccessController.doPrivileged( new PrivilegedAction<Object>() {
                public Object run() {
                    return callable.call(context, scope, thisObj, args);
                }
            }, acc);
        }
    
        /**
         * A ClassLoader that defines generated classes in a fixed protection domain.
         */
        private static class DomainClassLoader extends ClassLoader implements GeneratedClassLoader {        
            private ProtectionDomain domain;
            DomainClassLoader(ClassLoader parent, ProtectionDomain domain) {
                // A null parent falls back to the system class loader.
                super(parent != null ? parent : getSystemClassLoader());
                this.domain = domain;
            }
            public Class defineClass(String name, byte[] data) {
                // Every class this loader defines gets the domain given at construction.
                return defineClass(name, data, 0, data.length, domain);
            }
            public void linkClass(Class cl) {
                resolveClass(cl);
            }
        }
    }
}
