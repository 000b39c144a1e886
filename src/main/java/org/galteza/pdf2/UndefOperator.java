/*
 * Implements undef. It pops a name, then the dictionary beneath it, and removes that name's entry
 * from the dictionary.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSName;

class UndefOperator extends Operator {
    UndefOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSName name=ctx.popName();
        ctx.popDict().remove(name);
    }
}
