/*
 * Pops a destination string, a radix and a number. It then overwrites the string with the number's
 * text and pushes the string back.
 */
package org.galteza.pdf2;

/**
 * Convert a number to a string
 */

class ConvertNumberToStringOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ConvertNumberToStringOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        PostScript.PSString ps = ctx.popString();
        int radix = ctx.popInt();
        double d = ctx.popNumber();
        String s;
        if (radix == 10) {
            // Whole values print without a decimal point, so 3.0 gives 3 and 2.5 stays 2.5.
            s = d == (int) d ? java.lang.Integer.toString((int) d) : java.lang.Double.toString(d);
        } else {
            // The int part is read as unsigned 32 bits, so -1 in radix 16 becomes ffffffff.
            s = java.lang.Long.toString((int) d & 0xFFFFFFFFL, radix);
        }
        ps.copyFrom(new org.galteza.util.ByteBuffer(s));
        ctx.push(ps);
    }
}
