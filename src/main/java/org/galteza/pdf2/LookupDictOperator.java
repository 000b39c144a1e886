/*
 * Pops a name and asks the interpreter's findDict for the dictionary that defines it. On a hit it
 * pushes that dictionary and true; on a miss it pushes only false.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PSName;

class LookupDictOperator extends Operator {
    LookupDictOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSName name=ctx.popName();
        PSDict dict=ctx.script.findDict(name);
        if(dict==null)
            ctx.push(false);
        else {
            ctx.push(dict);
            // The boolean is pushed last, so callers test it before deciding whether a dictionary
            // sits below it.
            ctx.push(true);
        }
    }
}
