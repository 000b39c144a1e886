/*
 * Implements an operator that pops any object and pushes a new name made from that object's
 * getType string.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSName;

class TypeNameOperator extends Operator {
    TypeNameOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        ctx.push(new PSName(ctx.pop().getType()));
    }
}
