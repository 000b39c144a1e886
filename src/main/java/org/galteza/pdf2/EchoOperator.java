package org.galteza.pdf2;

/**
 * Set or unset the trace flag, which traces parsed tokens
 */

class EchoOperator extends PostScript.Operator {
    private final CoreExtension owner;
    EchoOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Consumes the boolean operand; nothing is pushed back.
     */
    public void run(PostScript.Context ctx) { ctx.script.trace = ctx.popBoolean(); }
}
