package org.galteza.pdf2;

/**
 * <PRE>
 *   array execstack array
 * </PRE>
 * <P>
 * Operator for /execstack
 */
class ExecStackOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ExecStackOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        final PostScript.PSArray p = ctx.popArray();
        // Entries are copied into the supplied array starting from the top of the exec stack. The
        // result is the leading part of that array, sized to the exec stack depth.
        for (int i=0;i<ctx.interpreter.execStack.size();i++)
            p.set(i,(PostScript.PSDict)ctx.interpreter.execStack.get(ctx.interpreter.execStack.size()-i-1));
        ctx.push(p.getInterval(0,ctx.interpreter.execStack.size()));
    }
}
