/*
 * Pops a shift count and then an integer. A positive count shifts left; zero or a negative count
 * shifts right with sign, so -8 -1 gives -4.
 */
package org.galteza.pdf2;

/**
 * Perform a bitwise shift
 */

class BitShiftOperator extends PostScript.Operator {
    private final CoreExtension owner;
    BitShiftOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        int i = ctx.popInt();
        ctx.push(i > 0 ? (ctx.popInt() << i) : (ctx.popInt() >> -i));
    }
}
