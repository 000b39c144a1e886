/*
 * Builds PDF functions from their dictionary or stream and evaluates them on float arrays.
 * getInstance reads FunctionType, Domain and Range, then creates an exponential, stitching or
 * calculator function; the children of a stitching function are built by calling getInstance again
 * on each entry of Functions. Each eval clips the inputs to Domain in place, so the caller's x
 * array changes, then writes the outputs into y and clips them to Range when one is given. A
 * calculator function parses its program once into a PostScript context and reruns it on that
 * context's stack for every eval.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF function, mapping m input values to n output values. The exponential (type 2),
 * stitching (type 3) and PostScript calculator (type 4) functions are supported.
 */
abstract class PdfFunction {

    /**
     * Evaluate the function: x holds the inputs and y receives the outputs.
     */
    abstract void eval(float[] x, float[] y);

    /**
     * Create the function described by a function dictionary or stream
     */
    static PdfFunction getInstance(PDFObject obj) {
        // Resolve a reference first so the casts below see the actual dictionary or stream.
        if (obj instanceof IndirectReference) {
            obj = ((IndirectReference)obj).resolve();
        }
        // A stream keeps its keys in its own dictionary; any other object must itself be a
        // dictionary or the cast fails.
        PDFDictionary dict = (obj instanceof PDFStream) ? ((PDFStream)obj).getDict() : (PDFDictionary)obj;
        int type = ((PDFNumber)dict.get("FunctionType")).intValue();
        // floats gives null for a missing or non-array entry, so domain and range may be null from
        // here on.
        final float[] domain = floats(dict.get("Domain"));
        final float[] range = floats(dict.get("Range"));
        if (type == 2) {
            PDFNumber exp = (PDFNumber)dict.get("N");
            // Without N the exponent is 1, which makes the function a straight line from C0 to C1.
            return new ExponentialFunction(range, domain, floats(dict.get("C0")), floats(dict.get("C1")), exp==null ? 1 : exp.floatValue());
        } else if (type == 3) {
            PDFArray a = (PDFArray)dict.get("Functions");
            PdfFunction[] funcs = new PdfFunction[a.size()];
            // Children are built recursively, so a child may itself be a stitching function.
            for (int i=0;i<funcs.length;i++) {
                funcs[i] = getInstance(a.get(i));
            }
            return new StitchingFunction(range, domain, funcs, floats(dict.get("Bounds")), floats(dict.get("Encode")));
        } else if (type == 4) {
            // The input and output counts are taken from these arrays' lengths below, so both must
            // be present.
            if (domain == null || range == null) {
                throw new IllegalArgumentException("Calculator function requires Domain and Range");
            }
            PostScript ps = new PostScript();
            PostScript.Context ctx;
            try {
                // The program, a procedure in braces, is defined as "myfunc" and run for each eval.
                InputStream in = ((PDFStream)obj).getDecodedStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    PDFObject.copyStream(in, out);
                } finally {
                    in.close();
                }
                // The decoded program text is wrapped in a def so that parsing stores it under
                // myfunc in ctx; eval then runs it by name.
                ctx = ps.parse("/myfunc " + PDFObject.fromBytes(out.toByteArray()) + " def");
            } catch (IOException e) {
                // getInstance declares no checked exceptions, so read failures are rethrown
                // through wrapException.
                throw PDFObject.wrapException(e);
            }
            // Each min/max pair is one value: Domain [0 1 0 1] gives m = 2.
            return new CalculatorFunction(domain.length/2, range.length/2, domain, ctx, ps, range);
        }
        throw new IllegalArgumentException("Unsupported FunctionType " + type);
    }

    /**
     * Clip each value to its min/max pair in range. A null range leaves the values as they are.
     */
    static void clip(float[] v, float[] range) {
        if (range == null) {
            return;
        }
        // Stops at whichever runs out first, the values or the pairs; with range [0 1], v = [1.5]
        // becomes [1].
        for (int i=0;i<v.length && i*2+1<range.length;i++) {
            if (v[i] < range[i*2]) {
                v[i] = range[i*2];
            } else if (v[i] > range[i*2+1]) {
                v[i] = range[i*2+1];
            }
        }
    }

    /**
     * Map x from the span xmin..xmax linearly onto ymin..ymax
     */
    static float interpolate(float x, float xmin, float xmax, float ymin, float ymax) {
        // Example: interpolate(0.75, 0.5, 1, 0, 1) = 0 + 0.25 * 1 / 0.5 = 0.5.
        return ymin + (x-xmin) * (ymax-ymin) / (xmax-xmin);
    }

    private static float[] floats(PDFObject obj) {
        if (!(obj instanceof PDFArray)) {
            return null;
        }
        PDFArray a = (PDFArray)obj;
        float[] f = new float[a.size()];
        for (int i=0;i<f.length;i++) {
            f[i] = ((PDFNumber)a.get(i)).floatValue();
        }
        return f;
    }

    static final class ExponentialFunction extends PdfFunction {
        final float[] range;
        final float[] domain;
        final float[] c0;
        final float[] c1;
        final float exp;

        ExponentialFunction(final float[] range, final float[] domain, final float[] c0, final float[] c1, final float exp) {
            this.range = range;
            this.domain = domain;
            this.c0 = c0;
            this.c1 = c1;
            this.exp = exp;
        }

        @Override
        void eval(final float[] x, final float[] y) {
            // Exactly one input is allowed, and when Range is set it must hold one pair per
            // output.
            if (x.length != 1 || (this.range != null && this.range.length != y.length * 2)) {
                throw new IllegalArgumentException("Exponential function requires 1x" + ((this.range == null) ? "n" : Integer.toString(this.range.length / 2)) + " not " + x.length + "x" + y.length);
            }
            PdfFunction.clip(x, this.domain);
            for (int n = y.length, i = 0; i < n; ++i) {
                // Missing C0 and C1 default to 0 and 1; with C0 [0], C1 [10], N 2 and x 0.5, y = 0
                // + 0.25 * 10 = 2.5.
                final float start = (this.c0 == null) ? 0.0f : this.c0[i];
                final float end = (this.c1 == null) ? 1.0f : this.c1[i];
                y[i] = start + (float)Math.pow(x[0], this.exp) * (end - start);
            }
            if (this.range != null) {
                PdfFunction.clip(y, this.range);
            }
        }
    }

    static final class StitchingFunction extends PdfFunction {
        final float[] range;
        final float[] domain;
        final PdfFunction[] funcs;
        final float[] bounds;
        final float[] encode;

        StitchingFunction(final float[] range, final float[] domain, final PdfFunction[] funcs, final float[] bounds, final float[] encode) {
            this.range = range;
            this.domain = domain;
            this.funcs = funcs;
            this.bounds = bounds;
            this.encode = encode;
        }

        @Override
        void eval(final float[] x, final float[] y) {
            if (x.length != 1) {
                throw new IllegalArgumentException("Stitching function requires 1x" + ((this.range == null) ? "n" : Integer.toString(this.range.length / 2)) + " not " + x.length + "x" + y.length);
            }
            PdfFunction.clip(x, this.domain);
            // Domain is indexed directly here, so a stitching function needs one.
            float lower = this.domain[0];
            float upper = this.domain[0];
            for (int i = 0; i < this.funcs.length; ++i) {
                // Subfunction i covers bounds[i-1] up to bounds[i]; the first starts at Domain[0]
                // and the last ends at Domain[1].
                lower = ((i == 0) ? this.domain[0] : this.bounds[i - 1]);
                upper = ((i == this.funcs.length - 1) ? this.domain[1] : this.bounds[i]);
                // Each interval is half-open except the last, which also takes the upper end; with
                // Domain [0 1] and Bounds [0.5], x = 0.5 goes to the second function.
                if (x[0] >= lower && ((i == this.funcs.length - 1 && x[0] <= upper) || x[0] < upper)) {
                    // x[0] is overwritten with the value mapped into this function's Encode pair,
                    // and a zero-width interval takes the pair's second value.
                    x[0] = ((lower == upper) ? this.encode[2 * i + 1] : PdfFunction.interpolate(x[0], lower, upper, this.encode[2 * i], this.encode[2 * i + 1]));
                    this.funcs[i].eval(x, y);
                    // Only the first matching interval is used; if none matches, y is left as it
                    // was.
                    break;
                }
            }
            if (this.range != null) {
                PdfFunction.clip(y, this.range);
            }
        }
    }

    static final class CalculatorFunction extends PdfFunction {
        final int m;
        final int n;
        final float[] domain;
        final PostScript.Context ctx;
        final PostScript ps;
        final float[] range;

        CalculatorFunction(final int m, final int n, final float[] domain, final PostScript.Context ctx, final PostScript ps, final float[] range) {
            this.m = m;
            this.n = n;
            this.domain = domain;
            this.ctx = ctx;
            this.ps = ps;
            this.range = range;
        }

        @Override
        public void eval(final float[] x, final float[] y) {
            // The arrays must match the input and output counts taken from Domain and Range.
            if (x.length != this.m || y.length != this.n) {
                throw new IllegalArgumentException("Sampled function requires " + this.m + "x" + this.n + " not " + x.length + "x" + y.length);
            }
            PdfFunction.clip(x, this.domain);
            // Inputs are pushed in order, so the first input ends up deepest on the stack.
            for (int i = 0; i < x.length; ++i) {
                this.ctx.push(x[i]);
            }
            this.ps.parse("myfunc");
            // Results are popped from the top down, so with three outputs the top value goes to
            // y[2].
            for (int i = y.length - 1; i >= 0; --i) {
                y[i] = (float)this.ctx.popNumber();
            }
            if (this.range != null) {
                PdfFunction.clip(y, this.range);
            }
        }
    }
}
