/*
 * Implements an operator that pops any object and pushes the boolean answer from that object's
 * isExecutable test.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSObject;

class IsExecutableOperator extends Operator {
    IsExecutableOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSObject obj=ctx.pop();
        ctx.push(obj.isExecutable());
    }
}
