package org.galteza.pdf2;

/**
 * Push the numeric value 0 on the stack
 */

class ZeroOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ZeroOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Takes no operands and pushes the integer 0.
     */
    public void run(PostScript.Context ctx) { ctx.push(0); }
}
