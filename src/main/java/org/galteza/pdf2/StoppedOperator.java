/*
 * Implements stopped. It pops an object and executes it, then pushes false if it finished normally
 * or true if a PostScriptFailure, such as the one thrown by stop, escaped from it.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSObject;
import org.galteza.pdf2.PostScript.PostScriptFailure;

class StoppedOperator extends Operator {
    StoppedOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSObject obj=ctx.pop();
        try {
            ctx.script.executeObject(obj,ctx);
            ctx.push(false);
        } catch(PostScriptFailure e) {
            ctx.push(true);
        }
    }
}
