/*
 * Pops operands until one popped object is the mark, which is also discarded. If there is no mark,
 * the loop empties the stack without raising an error.
 */
package org.galteza.pdf2;

/**
 * Pop elements from stack until the next mark
 */

class ClearToMarkOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ClearToMarkOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        PostScript.PSObject po;
        while (ctx.script.operandStack.size() > 0 && (po = ctx.pop()) != PostScript.MARK);
    }
}
