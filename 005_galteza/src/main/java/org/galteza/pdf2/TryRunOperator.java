package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSAccessible;
import org.galteza.pdf2.PostScript.PostScriptException;

class TryRunOperator extends Operator {
    TryRunOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSAccessible obj=ctx.popAccessible();
        try {
            obj.checkRead();
            ctx.push(true);
        } catch(PostScriptException e) {
            ctx.push(false);
        }
    }
}
