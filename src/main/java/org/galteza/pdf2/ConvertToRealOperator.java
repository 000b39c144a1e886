package org.galteza.pdf2;

/**
 * Convert object to a real
 */

class ConvertToRealOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ConvertToRealOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        if (ctx.peekType(0) == "stringtype") {
            ctx.push(ctx.popString().toDouble());
        } else {
            // Multiplying by 1.0 forces a double, so integer 3 becomes real 3.0.
            ctx.push(ctx.popNumber() * 1.0);
        }
    }
}
