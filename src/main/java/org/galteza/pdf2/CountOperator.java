/*
 * Pushes the operand stack size measured before the push, so an empty stack yields 0.
 */
package org.galteza.pdf2;

/**
 * Count the stack size
 */

class CountOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CountOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { ctx.push(ctx.script.operandStack.size()); }
}
