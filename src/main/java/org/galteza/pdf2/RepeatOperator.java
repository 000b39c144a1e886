/*
 * Runs the PostScript repeat operator: a procedure executes a popped count of times, and an exit
 * inside it ends the loop early.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.ExitException;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;

class RepeatOperator extends Operator {
    RepeatOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSArray proc=ctx.popArray();
        // The count lies below the procedure on the stack, so it is popped second; zero or
        // negative runs nothing.
        int n=ctx.popInt();
        for(int i=0;i<n;i++) {
            try {
                ctx.script.executeObject(proc,ctx);
            } catch(ExitException e) {
                break;
            }
        }
    }
}
