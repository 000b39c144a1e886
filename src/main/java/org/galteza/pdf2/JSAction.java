package org.galteza.pdf2;

import java.util.StringTokenizer;

/**
 * A single JavaScript action.
 */
abstract class JSAction {

    abstract String getName();

    abstract String getScript(); 

    /* Set the JSCoreMethods instance to use for this action.
     */
    abstract void setMethods(JSCoreMethods jCoreMethods);

    abstract Object getTarget(PDF parent);
    
    void setTarget(Object l, PDF doc) { }

    /* If JavaScript logging is enabled, print each line of the result
     * along with the type and name of the event.
     */
    void logEvent(JSEvent event, String result) {
        // Runs only when the JavaScript property is set. Each non-empty line of the result is
        // printed on its own, prefixed with the event type and name.
        if (result != null && PDF.hasProperty("JavaScript")) {
            for (StringTokenizer st = new StringTokenizer(result, "\n"); st.hasMoreTokens(); ) {
                String strRes = st.nextToken();
                System.out.println("JS "+event.getType()+"/"+event.getName()+"> "+strRes);
            }
        }
    }

    abstract void execute(Object target, JSEvent event, String optName);
}
