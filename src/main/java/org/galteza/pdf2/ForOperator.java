/*
 * Implements for. It pops the procedure, limit, increment and start value, then repeatedly pushes
 * the counter and runs the procedure until the counter passes the limit. An ExitException thrown
 * by the procedure ends the loop early.
 */
package org.galteza.pdf2;

/**
 * <PRE>
 *   init incr limit [proc] for -
 * </PRE>
 * <P>
 * Operator for /for
 */
class ForOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ForOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        final PostScript.PSArray m = ctx.popArray();
        final double lim = ctx.popNumber();
        final double inc = ctx.popNumber();
        final double val = ctx.popNumber();
        // A zero increment could never pass the limit, so it is rejected with typecheck before the
        // loop starts.
        if (inc == 0)
            throw new PostScript.PostScriptException("typecheck","increment=0");
        // Counters are pushed as integers only when both the start and the step are whole numbers.
        // For example, 0 2 10 pushes the ints 0, 2 and so on up to 10, while 0 0.5 1 pushes the
        // reals 0.0, 0.5 and 1.0.
        final boolean isInt = (val==(int)val && inc==(int)inc);
        for (double i=val;(inc>0 ? i<=lim : i>=lim);) {
            try {
                if (isInt)
                    ctx.push((int)i);
                else
                    ctx.push(i);
                ctx.script.executeObject(m,ctx);
                i+=inc;
            }
            catch (PostScript.ExitException e) {
                return;
            }
        }
    }
}
