/*
 * Pushes the top operand again without copying it, so both stack slots refer to the same object.
 */
package org.galteza.pdf2;

/**
 * Duplicate the first stack entry.
 */

class DuplicateOperator extends PostScript.Operator {
    private final CoreExtension owner;
    DuplicateOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { ctx.push(ctx.peek(0)); }
}
