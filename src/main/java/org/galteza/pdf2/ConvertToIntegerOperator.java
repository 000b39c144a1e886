package org.galteza.pdf2;

/**
 * Convert object to an integer 
 */

class ConvertToIntegerOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ConvertToIntegerOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        if (ctx.peekType(0) == "stringtype") {
            // Strings are parsed first; the cast truncates toward zero, so 3.7 gives 3 and -3.7
            // gives -3.
            ctx.push((int) (ctx.popString().toDouble()));
        } else {
            ctx.push((int) (ctx.popNumber()));
        }
    }
}
