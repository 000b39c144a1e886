package org.galteza.pdf2;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The JavaScript engine used to run document and form scripts. It uses
 * javax.script if a JavaScript engine is available there, otherwise Rhino
 * if it is present, otherwise a fallback implementation. The fallback is
 * always used if the "NoJavaScript" property is set.
 */
public final class JSEngine {

	private final JSCoreMethods coreMethods;
	private final Map engines = new HashMap();
	private JSAction implementation;
	private boolean initialized;
	
	/**
	 * Create a JS Engine, using the given CoreMethods object
	 * to implement the Acrobat-specific API
	 */
	public JSEngine(JSCoreMethods coreMethods) {
		// The implementation is chosen once here and used for every document this engine runs.
		this.coreMethods = coreMethods;
		if (PDF.getPropertyManager().getProperty("NoJavaScript")!=null) {
    		implementation = new FallbackScriptEngine();
		} else {
			try { // Try the Mustang implementation first
				Object scriptEngineManager = Class.forName("javax.script.ScriptEngineManager").newInstance();
				Method m = scriptEngineManager.getClass().getMethod("getEngineByName", String.class);
				Object engine = m.invoke(scriptEngineManager, "JavaScript");
				// A null engine is turned into an exception so that the Rhino attempt below runs.
				if (engine==null)
					throw new UnsupportedOperationException();
    			// Loaded by name, so a missing class also falls through to the catch. Catching
    			// Throwable covers linkage errors too.
    			implementation = (JSAction)Class.forName("org.galteza.pdf2.JSMustangParser").newInstance();
			} catch (Throwable t) {
				try {
					Class.forName("org.mozilla.javascript.Context");
					implementation = new RhinoScriptEngine();
				} catch (Throwable t2) {
					implementation = new FallbackScriptEngine();
				}
			}
		}
	}
	
	/**
	 * Return a description of the JavaScript implementation in use.
	 * @return the description of the implementation
	 */
	public String getImplementationDescription() {
		return implementation.getName();
	}
	
	/**
	 * Return the type of the JavaScript implementation in use.
	 * @return the type of the implementation
	 */
	public String getImplementationType() {
		return implementation.getScript();
	}
	
	/**
	 * Run the given JavaScript event, returning true unless the event was cancelled
	 */
	public boolean runEvent(JSEvent event) {
		String type = event.getType();
		String name = event.getName();
		// == compares references, so these branches match only when the event supplies the same
		// interned literals.
		if (type=="App" && name=="Init") {
			// Set before the init script runs, so any runEvent called during init does not start
			// init again.
			initialized=true;
			coreMethods.setEngine(this);
			implementation.setMethods(coreMethods);
			implementation.execute(null, event, coreMethods.getCustomJavaScript(type, name));
			coreMethods.consolePrintln("Initialized BFO "+PDF.VERSION+" on "+implementation.getName());
		} else {
			if (!initialized)
				runEvent(JSEvent.createAppInit());
			PDF pdf = event.javaGetPDF();
			Object target;
			if (type=="Doc" && name=="Open") {
				target = implementation.getTarget(pdf);
				// The target is stored before the document scripts run, so events they fire find
				// it.
				engines.put(pdf, target);
				pdf.setJSEngine(this);
				implementation.execute(null, event, coreMethods.getCustomJavaScript(type, name));
				implementation.execute(target, event, pdf.getJavaScript());
			} else { 
				target = engines.get(pdf);
				if (target==null && pdf!=null) { // Document not opened yet, so open it first
					// An event for a document not yet opened first runs a Doc/Open with empty
					// script, then reads back the stored target.
					runEvent(JSEvent.createDocOpen(pdf,""));	
					target = engines.get(pdf);
				}
			}

			PDFAction action = event.javaGetAction();
			if (action!=null && action.getType().equals("FormJavaScript")) {
				implementation.execute(target, event, action.getJavaScript());
				// A cancelled event changes no field.
				if (event.getRc())
					dispatchFieldEvent(event);
			}
			if (type=="Doc" && name=="WillClose") {
				implementation.execute(null, event, coreMethods.getCustomJavaScript(type, name));
				engines.remove(pdf);
				implementation.setTarget(target, pdf);
			}
		}
		return event.getRc();
	}

	private void dispatchFieldEvent(JSEvent event) {
		String type = event.getType();
		String name = event.getName();
		// The formatted text is stored as FormatValue, which FormText.rebuild draws and then
		// removes.
		if (type=="Field" && name=="Format") {
			((WidgetAnnotation)event.getTarget()).getField().putExtra("FormatValue", new PDFString(event.getValue(), TextEncoding.UCS));
		} else if (type=="Field" && name=="Calculate" && event.getRc()) {
			FormElement field = (((WidgetAnnotation)event.getTarget())).getField();
			// Only these four field types take the calculated value. Any other type is left
			// unchanged.
			if (field instanceof FormText)
				((FormText)field).setValue(event.getValue());
			else if (field instanceof FormChoice)
				((FormChoice)field).setValue(event.getValue());
			else if (field instanceof FormRadioButton)
				((FormRadioButton)field).setValue(event.getValue());
			else if (field instanceof FormCheckbox)
				((FormCheckbox)field).setValue(event.getValue());
		}
	}
}
