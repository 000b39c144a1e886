package org.galteza.pdf2;

/**
 * Push the context's current object
 */

class CurrentFileOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CurrentFileOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Pushes the context's file without popping anything.
     */
    public void run(PostScript.Context ctx) { ctx.push(ctx.file); }
}
