/*
 * Implements stop by throwing a PostScriptFailure, which unwinds execution to the nearest
 * enclosing stopped operator.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PostScriptFailure;

class StopOperator extends Operator {
    StopOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        throw new PostScriptFailure("stop");
    }
}
