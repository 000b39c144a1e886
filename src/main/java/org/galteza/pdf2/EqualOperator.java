/*
 * Pops two operands and pushes the boolean result of calling Java equals on the top one, with the
 * one beneath it as the argument.
 */
package org.galteza.pdf2;

/**
 * Test if two objects are equal
 */

class EqualOperator extends PostScript.Operator {
    private final CoreExtension owner;
    EqualOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { ctx.push(ctx.pop().equals(ctx.pop())); }
}
