/*
 * Runs PDF JavaScript through Rhino. setMethods must come first: it builds the shared scope, runs
 * app.js and calls its __createApp with the core methods to get the app object. getTarget then
 * builds one object per document on that scope and runs doc.js in it, and setTarget runs
 * __destroy() there. execute runs a script against a document object, or the app object when there
 * is none, with a temporary event variable. Every method enters a context of contextFactory and
 * exits it in finally; script errors go to coreMethods.reportThrowable.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RhinoScriptEngine extends JSAction {
	
	/**
	 * Top-level scope made once by setMethods; it holds __createApp and __createEvent and is the
	 * parent scope of every document object.
	 */
	private Scriptable scope;
	private ScriptableObject appObject;
	private String version;

	private JSCoreMethods coreMethods;

	// Scripts reach no Java packages and see only the project's own objects and the Strings they
	// return. JSMustangParser runs document scripts in a context of this factory too.
	static final ContextFactory contextFactory = new ContextFactory() {
		protected void onContextCreated(Context cntx) {
			super.onContextCreated(cntx);
			cntx.setClassShutter(new ClassShutter() {
				public boolean visibleToScripts(String name) {
					return name.startsWith("org.galteza.") || name.equals("java.lang.String");
				}
			});
		}
	};

	RhinoScriptEngine() {
		try {
			Context cntx = Context.enter();
			version = cntx.getImplementationVersion();
			// Rejects Rhino 1.0 to 1.5 and 1.6 releases 1 to 5, so the constructor only succeeds
			// on 1.6r6 or later.
			if (version.matches("Rhino 1.[012345].*") || version.matches("Rhino 1.6 release [12345].*"))
				throw new UnsupportedOperationException("Rhino 1.6r6 or later required");
		} finally {
			Context.exit();
		}
	}
	String getScript() { 
		return "rhino";
	}
	String getName() { 
		return version;
	}

	void setMethods(final JSCoreMethods coreMethods) { 
		this.coreMethods = coreMethods;

		Context cntx = null;
		Reader reader = null;
		try {
			cntx = contextFactory.enterContext();
			scope = cntx.initSafeStandardObjects();
			reader = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
			cntx.evaluateReader(scope, reader, "app.js", 1, null);
			// The app object is shared by every document and is the default target for execute.
			appObject = (ScriptableObject)((Function)scope.get("__createApp", scope)).call(cntx, scope, scope, new Object[] { Context.javaToJS(coreMethods, scope) });
		} catch(IOException e) {
			throw PDFObject.wrapException(e);
		} catch(Throwable e) {
			e.printStackTrace();
			coreMethods.reportThrowable(e);
		} finally {
			if (reader != null) { try { reader.close(); } catch(IOException e) {} }
			Context.exit();
		}
	}

	Object getTarget(PDF pdf) { 
		Context cntx = null;
		Reader reader = null;
		try {
			cntx = contextFactory.enterContext();
			ScriptableObject doc = (ScriptableObject)cntx.newObject(scope);
			doc.setParentScope(scope); 
			// putConst keeps document scripts from reassigning app.
			doc.putConst("app", doc, appObject);
			doc.put("__pdf", doc, Context.javaToJS(pdf, doc));
			reader = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
			cntx.evaluateReader(doc, reader, "doc.js", 1, null);
			return doc;
		} catch(Throwable e) {
			coreMethods.reportThrowable(e);
			return null;
		} finally {
			if (reader != null) { try { reader.close(); } catch(IOException e) {} }
			Context.exit();
		}
	}
	void setTarget(Object target, PDF pdf) { 
		Context cntx = contextFactory.enterContext();
		try {
			cntx.evaluateString((ScriptableObject)target, "__destroy()", "destroy", 1, null);
		} finally {
			Context.exit();
		}
	}

	void execute(Object context, JSEvent event, String script) {
		if (script!=null && script.length() > 0) {
            logEvent(event, script);
			Context cntx = null;
			// A null context runs the script against the shared app object.
			ScriptableObject doc = (context == null) ? appObject : (ScriptableObject)context;
			// Locking the target keeps two threads from replacing each other's event variable on
			// the same object.
			synchronized(doc) {
				try {
					cntx = contextFactory.enterContext();
					doc.put("event", doc, ((Function)scope.get("__createEvent", scope)).call(cntx, doc, doc, new Object[] { Context.javaToJS(event, doc), appObject } ));
					cntx.evaluateString(doc, script, event.toString(), 1, null);
				} catch(Throwable e) {
					coreMethods.reportThrowable(e);
				} finally {
					// Runs even when the script fails, so event never stays visible to later
					// scripts.
					doc.delete("event");
					Context.exit();
				}
			}
		}
	}
}
