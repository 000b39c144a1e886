/*
 * Implements an operator that pops an integer count and pushes a new PSArray built with that
 * count.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;

class ArrayAllocOperator extends Operator {
    ArrayAllocOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        int n=ctx.popInt();
        ctx.push(new PSArray(n));
    }
}
