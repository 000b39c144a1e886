/*
 * Implements an operator that pushes the interpreter's contextData field as it stands, without
 * popping any operand.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class ContextDataOperator extends Operator {
    ContextDataOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        ctx.push(ctx.script.contextData);
    }
}
