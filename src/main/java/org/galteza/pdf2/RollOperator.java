/*
 * Pops a shift amount and a count n, and rolls the top n operands by that amount. A negative n
 * raises rangecheck, and an n above the stack depth raises stackunderflow.
 */
package org.galteza.pdf2;

/**
 * Roll n elements on the stack
 */

class RollOperator extends PostScript.Operator {
    private final CoreExtension owner;
    RollOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        int i = ctx.popInt();
        int n = ctx.popInt();
        if (n < 0) throw new PostScript.PostScriptException("rangecheck");
        if (n > ctx.script.operandStack.size()) throw new PostScript.PostScriptException("stackunderflow");
        PostScript.PSObject po[] = new PostScript.PSObject[n];
        for (int i2 = 0; i2 < po.length; i2++) po[i2] = ctx.pop();
        // po[0] is the old top. Pushing po[(k+i) mod n] as k runs from n-1 down also wraps
        // negative shifts, so a b c 3 1 roll gives c a b. When n is 0 the loop never runs, so
        // there is no modulo by zero.
        for (int i2 = po.length - 1; i2 >= 0; i2--) ctx.push(po[((i2 + i) % po.length + po.length) % po.length]);
    }

}
