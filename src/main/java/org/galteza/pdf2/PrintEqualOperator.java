/*
 * Implements = by pushing a 40-byte scratch string and running cvs on the operand beneath it. The
 * resulting text is printed as a line to the context's output stream, or dropped when that stream
 * is null.
 */
package org.galteza.pdf2;

import java.io.PrintStream;

import org.galteza.util.ByteBuffer;

/**
 * <PRE>
 *   obj =
 * </PRE>
 * <P>
 * Operator for /=
 */
class PrintEqualOperator extends PostScript.Operator {
    private final CoreExtension owner;
    PrintEqualOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        ctx.push(new PostScript.PSString(new ByteBuffer(new byte[40])));
        ctx.execute("cvs");
        PostScript.PSString s = ctx.popString();
        final PrintStream out = ctx.getOutputStream();
        if (out != null)
            out.println(s.asString());
    }
}
