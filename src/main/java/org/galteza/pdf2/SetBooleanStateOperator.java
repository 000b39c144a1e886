package org.galteza.pdf2;

/**
 * Set or unset the boolean flag
 */

class SetBooleanStateOperator extends PostScript.Operator {
    private final CoreExtension owner;
    SetBooleanStateOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Consumes the boolean operand; nothing is pushed back.
     */
    public void run(PostScript.Context ctx) { ctx.script.trace = ctx.popBoolean(); }
}
