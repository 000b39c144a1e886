package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class Atan2Operator extends Operator {
    Atan2Operator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        double n2=ctx.popNumber();
        double n1=ctx.popNumber();
        ctx.push(Math.atan2(n1,n2)/Math.PI*180);
    }
}
