/*
 * Pushes the depth of the nearest mark, which equals the number of objects above it, so mark a b
 * gives 2. It throws unmatchedmark if no mark is found.
 */
package org.galteza.pdf2;

/**
 * Return number of elements up to the nest mark
 */

class CountToMarkOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CountToMarkOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        for (int i = 0; i < ctx.script.operandStack.size(); i++) {
            if (ctx.peek(i) == PostScript.MARK) {
                ctx.push(i);
                return;
            }
        }
        throw new PostScript.PostScriptException("unmatchedmark");
    }
}
