/*
 * Marks the top operand executable in place without popping it, so the same object stays on the
 * stack with its flag set.
 */
package org.galteza.pdf2;

/**
 * Make the top object executable
 */

class SetExecutableOperator extends PostScript.Operator {
    private final CoreExtension owner;
    SetExecutableOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { ctx.peek(0).setExecutable(true); }
}
