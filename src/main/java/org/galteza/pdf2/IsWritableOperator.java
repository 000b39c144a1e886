/*
 * Implements an operator that pops an access-controlled object and pushes true if its write check
 * passes, or false when that check throws a PostScriptException.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.AccessControlled;
import org.galteza.pdf2.PostScript.PostScriptException;

class IsWritableOperator extends Operator {
    IsWritableOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        AccessControlled obj=ctx.popAccessControlled();
        try {
            obj.checkWrite();
            ctx.push(true);
        } catch(PostScriptException e) {
            ctx.push(false);
        }
    }
}
