package org.galteza.pdf2;

/**
 * Make the top object no longer executable
 */

class ClearExecutableOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ClearExecutableOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Changes the flag in place; the object stays on the stack.
     */
    public void run(PostScript.Context ctx) { ctx.peek(0).setExecutable(false); }
}
