/*
 * Runs PDF JavaScript actions through Rhino. The constructor rejects Rhino releases older than
 * 1.6r6. setMethods must run before getTarget and executeEvent, because it builds the shared scope
 * from app.js and creates the app object through __createApp. getTarget then builds one object per
 * document on top of that scope and evaluates doc.js in it, and setTarget calls __destroy on it.
 * executeEvent runs a script against a document or the app object with a temporary "event"
 * property. Every entry point enters a Context on the calling thread and exits it in finally, and
 * scripts are compiled under RhinoSecurityController.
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

class RhinoBridge extends JSAction {
	private ContextFactory contextFactory;
	private SecurityController securityController;
	private Scriptable scope;
	private String implementationVersion;
	private ScriptableObject appObject;
	private JSCoreMethods coreMethods;

	RhinoBridge()  {
		contextFactory = new ContextFactory();
		Context cx = contextFactory.enter();
		try {
			implementationVersion = cx.getImplementationVersion();
			// Rejects 1.0 to 1.5, 1.6 releases 1 to 5 and 1.6r6 prereleases; for example "Rhino
			// 1.6 release 7" matches none of the patterns and is accepted.
			if (implementationVersion.matches("Rhino 1.[012345].*") || implementationVersion.matches("Rhino 1.6 release [12345].*") || implementationVersion.matches("Rhino 1.6 release 6 Pre.*")) {
				throw new UnsupportedOperationException("Rhino 1.6r6 or later required");
			}
		} finally {
			// Exit sits in finally so the Context is released even when the version check throws.
			Context.exit();
		}
		securityController = new RhinoSecurityController();
	}

	@Override
	String getScript() {
		return "rhino";
	}

	@Override
	String getName() {
		return implementationVersion;
	}

	@Override
	void setMethods(JSCoreMethods coreMethods) {
		this.coreMethods = coreMethods;
		Context cx;
		Reader r = null;
		try {
			cx = contextFactory.enter();
			// Installed before anything is compiled, so classes generated for scripts are defined
			// through RhinoSecurityController.
			cx.setSecurityController(securityController);
			scope = cx.initStandardObjects();
			r = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
			cx.evaluateReader(scope, r, "app.js", 1, null);
			// __createApp comes from app.js and receives coreMethods wrapped for script access;
			// its result becomes the this object for events that have no document.
			Object app = ((Function)scope.get("__createApp", scope)).call(cx, scope, scope, new Object[] { Context.javaToJS(coreMethods, scope) } );
			appObject = (ScriptableObject)app;
		} catch (IOException e) {
			throw PDFObject.wrapException(e);
		} catch (Throwable t) {
			coreMethods.reportThrowable(t);
			t.printStackTrace();
		} finally {
			if (r != null)
				try { r.close(); } catch (Exception  e) {}
			Context.exit();
		}
	}

	@Override
	Object getTarget(PDF pdf) {
		Context cx;
		Reader r = null;
		try {
			cx = contextFactory.enter();
			cx.setSecurityController(securityController);
			ScriptableObject newdoc = (ScriptableObject)cx.newObject(scope);
			// With the shared scope as parent, names not defined on the document resolve to the
			// standard objects and to app.js globals.
			newdoc.setParentScope(scope);
			// putConst keeps scripts from reassigning app on this document.
			newdoc.putConst("app", newdoc, appObject);
			newdoc.put("__pdf", newdoc, Context.javaToJS(pdf, newdoc));
			r = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
			cx.evaluateReader(newdoc, r, "doc.js", 1, null);
			return newdoc;
		} catch (Throwable t) {
			coreMethods.reportThrowable(t); 
			t.printStackTrace();
			// On failure the caller gets null instead of a document object.
			return null;
		} finally {
			if (r != null) 
				try { r.close(); } catch (Exception e) {}
			Context.exit();
		}
	}

	@Override
	void setTarget(Object thisDoc, PDF pdf) {
		Context cx = contextFactory.enter();
		try {
			cx.setSecurityController(securityController);
			cx.evaluateString((ScriptableObject)thisDoc, "__destroy()", "destroy", 1, null);
		} finally {
			Context.exit();
		}
	}

	@Override

	void execute(Object cx, JSEvent event, String script) {

	    executeEvent(cx, event, script, null);

	}


	/**
	 * A null cx runs the script against the app object. A non-null ac limits the evaluation's
	 * permissions to that access control context.
	 */
	void executeEvent(Object cx, JSEvent event, String script, AccessControlContext ac) {
		if (script == null || script.length() <= 0) return;
		logEvent(event,script);

		ScriptableObject thisObject = null;
		if (cx==null) {
			thisObject = appObject;
		} else {
			thisObject = (ScriptableObject)cx;
		}

		Object oldevent = null;
		// This exact script is evaluated in the shared scope with no security controller and no
		// event, and its failures are thrown instead of reported.
		if (script.equals("// test;")) {
    		Context rcx = null;
	    	try {
		    	rcx = contextFactory.enter();
                rcx.evaluateString(scope, script, "", 1, null);
			} catch (Throwable t) {
               throw new RuntimeException(t);
			} finally {
				Context.exit();
		    }
			return;
		}
		// Locking the target keeps concurrent events on one document from interleaving their swaps
		// of "event".
		synchronized (thisObject) {
			// swapped stays false if __createEvent fails, so the finally block leaves "event"
			// unchanged in that case.
			boolean swapped = false;
			try {
				final Context rcx = contextFactory.enter();
				rcx.setSecurityController(securityController);
				Object evt = ((Function)scope.get("__createEvent", scope)).call(rcx, thisObject, thisObject, new Object[] { Context.javaToJS(event, thisObject), appObject } );
				oldevent = thisObject.get("event", thisObject);
				thisObject.put("event", thisObject, evt);
				swapped = true;
				if (ac == null) {
					rcx.evaluateString(thisObject, script, event.toString(), 1, null);
				} else {
					final ScriptableObject target = thisObject;
					AccessController.doPrivileged(new PrivilegedAction<Object>() {
						public Object run() { return rcx.evaluateString(target, script, event.toString(), 1, null); }
					}, ac);
				}
			} catch (Throwable t) {
				coreMethods.reportThrowable(t);
			} finally {
				// The previous event is restored, or removed if there was none.
				if (swapped && oldevent == ScriptableObject.NOT_FOUND) {
					thisObject.delete("event");
				} else if (swapped) {
					thisObject.put("event", thisObject, oldevent);
				}
				Context.exit();
			}
		}
	}

	/**
	 * Treats Rhino's security domain as a ProtectionDomain. Generated classes are defined in it,
	 * and calls run under an AccessControlContext that holds only that domain.
	 */
	private static class RhinoSecurityController extends SecurityController {

		public GeneratedClassLoader createClassLoader(ClassLoader parentLoader, Object securityDomain) {
			ProtectionDomain domain = (ProtectionDomain)securityDomain;
			return new DomainClassLoader(parentLoader, domain);
		}

		public Object getDynamicSecurityDomain(Object securityDomain) {
			return securityDomain;
		}

		public Object callWithDomain(Object securityDomain, final Context cx, final Callable callable, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
			ProtectionDomain domain = (ProtectionDomain)securityDomain;
			AccessControlContext acc = new AccessControlContext(new ProtectionDomain[] { domain });
			return AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() { return callable.call(cx, scope, thisObj, args); }
			}, acc);
		}

		private static class DomainClassLoader extends ClassLoader implements GeneratedClassLoader
		{
			private ProtectionDomain domain;
			DomainClassLoader(ClassLoader parent, ProtectionDomain domain) {
				// A null parent falls back to the system class loader.
				super(parent!=null?parent:getSystemClassLoader());
				this.domain = domain;
			}
			public Class defineClass(String name, byte[] data) {
				return defineClass(name, data, 0, data.length, domain);
			}
			public void linkClass(Class cl) {
				resolveClass(cl);
			}
		}
	}


}
