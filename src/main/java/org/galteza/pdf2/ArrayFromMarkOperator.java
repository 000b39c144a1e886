/*
 * Collects every object above the nearest mark on the operand stack into a new array, removing
 * them and the mark, and throws unmatchedmark when there is no mark.
 */
package org.galteza.pdf2;

/**
 * Push a new array containing the contents of the stack from mark upwards
 */

class ArrayFromMarkOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ArrayFromMarkOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        final int s = ctx.script.operandStack.size();
        for (int i = 0; i < s; i++) {
            PostScript.PSObject po = ctx.peek(i);
            if (po == PostScript.MARK) {
                // The loop index i is the mark's depth and so the element count; filling slots
                // from i-1 downward keeps stack order, e.g. mark a b gives [a b].
                PostScript.PSArray pa = new PostScript.PSArray(i);
                while (i-- > 0) pa.set(i, ctx.pop());
                ctx.pop();
                ctx.push(pa);
                return;
            }
        }
        throw new PostScript.PostScriptException("unmatchedmark");
    }
}
