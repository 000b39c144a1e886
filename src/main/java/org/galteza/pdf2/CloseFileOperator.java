/*
 * Pops a file object and closes its input stream. Any IOException from the close becomes a
 * PostScript ioerror that carries the original exception.
 */
package org.galteza.pdf2;

/**
 * Close a file
 */

class CloseFileOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CloseFileOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        try {
            ctx.popFile().getInputStream().close();
        } catch (java.io.IOException ioe) {
            throw new PostScript.PostScriptException("ioerror", ioe);
        }
    }
}
