package org.galteza.pdf2;

/**
 * <PRE>
 *   obj executeonly obj
 * </PRE>
 * <P>
 * Operator for /executeonly
 */
class ExecuteOnlyOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ExecuteOnlyOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        final PostScript.AccessControlled s = ctx.popAccessControlled();
        // The call fails unless the object is still writable.
        s.checkWrite();
        s.setAccess(PostScript.AccessControlled.EXECUTABLE);
        ctx.push(s);
    }
}
