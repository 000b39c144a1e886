package org.galteza.pdf2;

/**
 * Calculator function: runs a PostScript procedure with m inputs and n outputs.
 */
final class PdfFunction$2 extends PdfFunction {
    final int val$m;
    final int val$n;
    final float[] val$domain;
    final PostScript.Context val$ctx;
    final PostScript val$ps;
    final float[] val$range;
    
    PdfFunction$2(final int m, final int n, final float[] domain, final PostScript.Context ctx, final PostScript ps, final float[] range) {
        this.val$m = m;
        this.val$n = n;
        this.val$domain = domain;
        this.val$ctx = ctx;
        this.val$ps = ps;
        this.val$range = range;
    }
    
    @Override
    public void eval(final float[] x, final float[] y) {
        if (x.length != this.val$m || y.length != this.val$n) {
            throw new IllegalArgumentException("Sampled function requires " + this.val$m + "x" + this.val$n + " not " + x.length + "x" + y.length);
        }
        PdfFunction.clip(x, this.val$domain);
        for (int i = 0; i < x.length; ++i) {
            // Inputs are pushed in order, so the first input ends deepest on the stack.
            this.val$ctx.push(x[i]);
        }
        this.val$ps.parse("myfunc");
        // Outputs are popped last-first because the final output is left on top of the stack.
        for (int i = y.length - 1; i >= 0; --i) {
            y[i] = (float)this.val$ctx.popNumber();
        }
        if (this.val$range != null) {
            PdfFunction.clip(y, this.val$range);
        }
    }
}
