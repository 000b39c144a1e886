package org.galteza.pdf2;

import java.util.StringTokenizer;

/**
 * A pluggable JavaScript implementation.
 */
abstract class JavaScriptAction
{
    /**
     * Install this implementation into the given JSCoreMethods.
     */
    abstract void install(JSCoreMethods docjs);

    /**
     * Return the implementation name
     */
    abstract String getName();

    /**
     * Return a human-readable description of the implementation
     */
    abstract String getDescription();

    /**
     * Execute some JavaScript.
     */
    abstract void execute(Object reference, JSEvent e, String script);
    
    /**
     * Create a representation of the JavaScript for the given PDF.
     */
    abstract Object createFor(PDF pdf);

    /**
     * Called with an object created by the <tt>createFor</tt> method.
     * Does nothing by default.
     */
    void attach(Object reference, PDF pdf) {}


    /**
     * Log each line of the script when JavaScript debugging is enabled.
     */
    void logScript(JSEvent e, String script)
    {
        // Nothing is logged for a null script or when the JavaScript debug category is off.
        if (script!=null && PDF.isDebugEnabled("JavaScript")) {
            // Each line is logged separately with the event type and name. Empty lines are
            // skipped, since the tokenizer merges consecutive newlines.
            StringTokenizer st = new StringTokenizer(script, "\n");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                PDF.logger.debug("JavaScript", "JS "+e.getType()+"/"+e.getName()+"> "+s);
            }
        }
    }

}
