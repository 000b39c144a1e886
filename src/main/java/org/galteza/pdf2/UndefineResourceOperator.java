/*
 * A PostScript operator that removes a resource by defining it as null, popping the category from
 * the stack top, then the key.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSName;

class UndefineResourceOperator extends Operator {
    UndefineResourceOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSName category=ctx.popName();
        PSName key=ctx.popName();
        ctx.script.defineResource(category,key,null);
    }
}
