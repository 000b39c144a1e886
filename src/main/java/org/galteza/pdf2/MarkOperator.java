package org.galteza.pdf2;

/**
 * A mark is a special non-executable object that delimits a dynamic number of other objects
 */

class MarkOperator extends PostScript.Operator {
    private final CoreExtension owner;
    MarkOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Pushes the shared MARK instance; mark searches compare by identity.
     */
    public void run(PostScript.Context ctx) { ctx.push(PostScript.MARK); }
}
