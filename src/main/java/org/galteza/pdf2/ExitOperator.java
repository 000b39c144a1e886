/*
 * Implements exit by throwing ExitException, which unwinds Java calls until a looping operator
 * such as for catches it and returns.
 */
package org.galteza.pdf2;

/**
 * <PRE>
 *   exit
 * </PRE>
 * <P>
 * Operator for /exit
 */
class ExitOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ExitOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        throw new PostScript.ExitException();
    }
}
