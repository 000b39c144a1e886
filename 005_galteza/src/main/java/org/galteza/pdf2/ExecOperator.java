package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSExecutable;

class ExecOperator extends Operator {
    ExecOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSExecutable exe=(PSExecutable)ctx.pop();
        exe.execute(ctx);
    }
}
