package org.galteza.pdf2;

import java.security.AccessControlContext;
import java.util.StringTokenizer;

/**
 * Implement an object that can process Scripts, such as Acrobat JavaScript.
 */
abstract class ScriptHandler {
    
    /**
     * Return the human-readable name of the scripting language, <i>eg</i>, "JavaScript"
     */
    abstract String getScriptName();
    
    /**
     * Return the ID of the scripting language, <i>eg</i>,  "JavaScript". Must be a valid PDF Name
     */
    abstract String getScriptType();

    /**
     * Install (or remove) PDF- or Document-specific properties.
     */
    abstract void install(JSCoreMethods pdf);

    /**
     * Run a Script.
     * @param scope the context returned by createScope()
     * @param event the event calling the script
     * @param script the script
     * @param acc The Security context
     */
    abstract void runScript(Object scope, JSEvent event, String script, AccessControlContext acc);

    /**
     * Create an object representing the Acrobat scripting context.
     */
    abstract Object createScope(PDF config);
    
    /**
     * Associate a document with an existing scope. Does nothing by default.
     */
    void attachDocument(Object scope, PDF config) {
    }
    
    /**
     * Utility method ... log the JavaScript line by line, prefixed with the event type and name
     */
    void logScript(JSEvent event, String script) {
        if (script != null && PDF.isDebugEnabled("JavaScript")) {
            String prefix = event == null ? "" : event.getType() + "/" + event.getName();
            StringTokenizer st = new StringTokenizer(script,"\n");
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                PDF.logger.debug("JavaScript", "JS "+prefix+"> "+line);
            }
        }
    }
}
