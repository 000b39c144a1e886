package org.galteza.pdf2;

/**
 * Make the top object executable
 */

class SetExecutableOperator extends PostScript.Operator {
    private final PostScript owner;
    SetExecutableOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Changes the top object's flag in place without popping it.
     */
    public void run(PostScript.Context ctx) { ctx.peek(0).setExecutable(true); }
}
