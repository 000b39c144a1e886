package org.galteza.pdf2;

/**
 * Stitching function: splits one input's domain into subdomains and passes each to its own
 * function.
 */
final class PdfFunction$1 extends PdfFunction {
    final float[] val$range;
    final float[] val$domain;
    final PdfFunction[] val$funcs;
    final float[] val$bounds;
    final float[] val$encode;
    
    PdfFunction$1(final float[] range, final float[] domain, final PdfFunction[] funcs, final float[] bounds, final float[] encode) {
        this.val$range = range;
        this.val$domain = domain;
        this.val$funcs = funcs;
        this.val$bounds = bounds;
        this.val$encode = encode;
    }
    
    @Override
    void eval(final float[] x, final float[] y) {
        if (x.length != 1) {
            throw new IllegalArgumentException("Stitching function requires 1x" + ((this.val$range == null) ? "n" : Integer.toString(this.val$range.length / 2)) + " not " + x.length + "x" + y.length);
        }
        PdfFunction.clip(x, this.val$domain);
        float lower = this.val$domain[0];
        float upper = this.val$domain[0];
        // If x falls in no subdomain, y is left as passed in.
        for (int i = 0; i < this.val$funcs.length; ++i) {
            lower = ((i == 0) ? this.val$domain[0] : this.val$bounds[i - 1]);
            upper = ((i == this.val$funcs.length - 1) ? this.val$domain[1] : this.val$bounds[i]);
            // Subdomains are half-open [lower, upper) except the last, which includes domain[1],
            // so a bound value goes to the later function.
            if (x[0] >= lower && ((i == this.val$funcs.length - 1 && x[0] <= upper) || x[0] < upper)) {
                // A zero-width subdomain maps straight to its second encode value instead of
                // interpolating over no span. The caller's x[0] is overwritten with the encoded
                // value.
                x[0] = ((lower == upper) ? this.val$encode[2 * i + 1] : PdfFunction.interpolate(x[0], lower, upper, this.val$encode[2 * i], this.val$encode[2 * i + 1]));
                this.val$funcs[i].eval(x, y);
                break;
            }
        }
        if (this.val$range != null) {
            PdfFunction.clip(y, this.val$range);
        }
    }
}
