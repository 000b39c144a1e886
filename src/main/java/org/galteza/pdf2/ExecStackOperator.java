/*
 * Implements execstack by writing the file of each Context on the interpreter's exec stack into
 * the popped array, then pushing the leading subarray that holds exactly those entries.
 */
package org.galteza.pdf2;

/**
 * <PRE>
 *   array execstack array
 * </PRE>
 * <P>
 * Operator for /execstack
 */
class ExecStackOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ExecStackOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        final PostScript.PSArray p = ctx.popArray();
        for (int i=0;i<ctx.script.execStack.size();i++)
            p.set(i,((PostScript.Context)ctx.script.execStack.peek(i)).file);
        ctx.push(p.subArray(0,ctx.script.execStack.size()));
    }
}
