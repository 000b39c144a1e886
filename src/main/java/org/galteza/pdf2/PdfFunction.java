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
        if (obj instanceof IndirectReference) {
            obj = ((IndirectReference)obj).resolve();
        }
        PDFDictionary dict = (obj instanceof PDFStream) ? ((PDFStream)obj).getDict() : (PDFDictionary)obj;
        int type = ((PDFNumber)dict.get("FunctionType")).intValue();
        final float[] domain = floats(dict.get("Domain"));
        final float[] range = floats(dict.get("Range"));
        if (type == 2) {
            PDFNumber exp = (PDFNumber)dict.get("N");
            return new PdfFunction$0(range, domain, floats(dict.get("C0")), floats(dict.get("C1")), exp==null ? 1 : exp.floatValue());
        } else if (type == 3) {
            PDFArray a = (PDFArray)dict.get("Functions");
            PdfFunction[] funcs = new PdfFunction[a.size()];
            for (int i=0;i<funcs.length;i++) {
                funcs[i] = getInstance(a.get(i));
            }
            return new PdfFunction$1(range, domain, funcs, floats(dict.get("Bounds")), floats(dict.get("Encode")));
        } else if (type == 4) {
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
                ctx = ps.parse("/myfunc " + PDFObject.fromBytes(out.toByteArray()) + " def");
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
            return new PdfFunction$2(domain.length/2, range.length/2, domain, ctx, ps, range);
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
}
