/*
 * Implements the stackoverflow error operator. It stores a stackoverflow PostScriptException as
 * javaexception in systemdict's $error dictionary, then executes systemdict's handleerror
 * procedure.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PostScriptException;

class StackOverflowOperator extends Operator {
    StackOverflowOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PostScriptException e=(PostScriptException)((PSDict)ctx.getSystemDict().get("$error")).entries.get("javaexception");
        // If $error already holds a javaexception, nothing is stored, so the exception recorded
        // first is the one handleerror sees.
        if(e==null)
            ((PSDict)ctx.getSystemDict().get("$error")).entries.put("javaexception",new PostScriptException("stackoverflow"));
        ctx.script.executeObject(ctx.getSystemDict().get("handleerror"),ctx);
    }
}
