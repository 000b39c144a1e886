/*
 * Runs document JavaScript through Rhino. install evaluates app.js in a fresh standard scope and
 * keeps the app object returned by its __createApp function. createFor builds one scope per
 * document, parented to that shared scope and holding app and __pdf, and runs doc.js in it.
 * execute runs a script in a document scope, or in the app object when none is given, with an
 * event variable set while it runs. install must run first, since scope, appObject and host are
 * set only there.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RhinoScriptEngine
  extends JavaScriptAction
{
  private Scriptable scope;
  private ScriptableObject appObject;
  private JSCoreMethods host;
  private String version;
  
  RhinoScriptEngine()
  {
    Context context = null;
    try
    {
      // Rhino calls need a Context entered on the current thread, and each enter here is matched
      // by an exit in finally.
      context = Context.enter();
      version = context.getImplementationVersion();
      // Version strings matching either pattern are rejected before any scope is built.
      if ((version.matches("Rhino 1.[012345].*")) || (version.matches("Rhino 1.6 release [12345].*"))) {
        throw new UnsupportedOperationException("Rhino 1.6r6 or later required");
      }
    }
    finally
    {
      Context.exit();
    }
  }
  
  @Override
  String getDescription()
  {
    return "rhino";
  }
  
  @Override
  String getName()
  {
    return version;
  }
  
  @Override
  void install(JSCoreMethods methods)
  {
    host = methods;
    Context context = null;
    Reader reader = null;
    try
    {
      context = Context.enter();
      scope = context.initStandardObjects();
      // Both bundled scripts are read as ISO-8859-1.
      reader = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
      context.evaluateReader(scope, reader, "app.js", 1, null);
      Function createApp = (Function)scope.get("__createApp", scope);
      // __createApp receives the host methods wrapped as a JavaScript object, and its result is
      // kept as the app object that every document scope shares.
      appObject = ((ScriptableObject)createApp.call(context, scope, scope, new Object[] { Context.javaToJS(methods, scope) }));
    }
    catch (IOException e)
    {
      throw ErrorHelper.wrapIOException(e);
    }
    catch (Throwable e)
    {
      // Other failures are printed and reported to the host rather than thrown, so install returns
      // normally.
      e.printStackTrace();
      methods.reportThrowable(e);
    }
    finally
    {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {}
      }
      Context.exit();
    }
  }
  
  @Override
  Object createFor(PDF pdf)
  {
    Context context = null;
    Reader reader = null;
    try
    {
      context = Context.enter();
      ScriptableObject docScope = (ScriptableObject)context.newObject(scope);
      // With the shared scope as parent, doc.js can see the globals from app.js. app is defined as
      // a constant.
      docScope.setParentScope(scope);
      docScope.putConst("app", docScope, appObject);
      docScope.put("__pdf", docScope, Context.javaToJS(pdf, docScope));
      reader = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
      context.evaluateReader(docScope, reader, "doc.js", 1, null);
      return docScope;
    }
    catch (Throwable e)
    {
      host.reportThrowable(e);
    }
    finally
    {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {}
      }
      Context.exit();
    }
    // Reached only after a failure has been reported to the host.
    return null;
  }
  
  @Override
  void attach(Object docScope, PDF pdf)
  {
    Context context = Context.enter();
    try {
      // Runs the __destroy function in the given document scope.
      context.evaluateString((ScriptableObject)docScope, "__destroy()", "destroy", 1, null);
    } finally {
      Context.exit();
    }
  }
  
  @Override
  void execute(Object docScope, JSEvent event, String script)
  {
    if ((script == null) || (script.length() <= 0)) {
      return;
    }
    logScript(event, script);
    Context context = null;
    // Synchronizing on the target keeps two scripts from using one event variable at the same
    // time.
    ScriptableObject target = docScope == null ? appObject : (ScriptableObject)docScope;
    synchronized (target)
    {
      try
      {
        context = Context.enter();
        // app.js's __createEvent builds the event from the wrapped JSEvent and the app object. The
        // event's toString is used as the script's source name.
        target.put("event", target, ((Function)scope.get("__createEvent", scope)).call(context, target, target, new Object[] { Context.javaToJS(event, target), appObject }));
        context.evaluateString(target, script, event.toString(), 1, null);
      }
      catch (Throwable e)
      {
        host.reportThrowable(e);
      }
      finally
      {
        // Deleting event in finally removes it even when the script throws.
        target.delete("event");
        Context.exit();
      }
    }
  }
}
