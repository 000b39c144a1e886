/*
 * Pops the integer size operand and discards it, then pushes a new empty dictionary whatever that
 * number was.
 */
package org.galteza.pdf2;

/**
 * Create a new dictionary
 */

class NewDictOperator extends PostScript.Operator {
    private final CoreExtension owner;
    NewDictOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        ctx.popInt();
        ctx.push(new PostScript.PSDict());
    }
}
