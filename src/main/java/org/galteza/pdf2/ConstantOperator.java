/*
 * Implements an operator that pops nothing and always pushes the fixed integer 2000.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class ConstantOperator extends Operator {
    ConstantOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        ctx.push(2000);
    }
}
