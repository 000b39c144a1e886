/*
 * Implements store. It pops a value from the top and a name beneath it, then writes the pair into
 * the dictionary that already defines the name.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PSName;
import org.galteza.pdf2.PostScript.PSObject;

class StoreOperator extends Operator {
    StoreOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSObject val=ctx.pop();
        PSName key=ctx.popName();
        PSDict dict=ctx.script.findDict(key);
        // When no dictionary defines the name, the entry goes into the dictionary returned by
        // dictStack.peek(0).
        if (dict==null) dict=(PSDict)ctx.script.dictStack.peek(0);
        dict.put(key,val);
    }
}
