/*
 * Fills a string operand with bytes read from a file operand. The string is popped from the top
 * and the file from beneath it. The string is pushed back, followed by true if it was filled
 * completely or false if the input ran out first.
 */
package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSFile;
import org.galteza.pdf2.PostScript.PSString;
import org.galteza.pdf2.PostScript.PostScriptException;
import org.galteza.util.ByteBuffer;

class ReadStringOperator extends Operator {
    ReadStringOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSString s=ctx.popString();
        PSFile f=ctx.popFile();
        // Write access is checked before any bytes are read, so a read-only string fails without
        // consuming input.
        s.checkWrite();
        try {
            byte[] bytes=new byte[s.length()];
            int n=0;
            int r;
            // Reads repeat until the buffer is full or read returns 0 or -1. A short read
            // therefore does not end the loop early.
            while(n<bytes.length && (r=f.getInputStream().read(bytes,n,bytes.length-n))>0) {
                n+=r;
            }
            // For example, a 10-byte string with 4 bytes left in the file gives n=4, and false is
            // pushed. A zero-length string skips the loop and pushes true.
            if(n==s.length()) {
                s.copyFrom(new ByteBuffer(bytes));
                ctx.push(s);
                ctx.push(true);
            } else {
                s.copyFrom(new ByteBuffer(bytes,0,n));
                ctx.push(s);
                ctx.push(false);
            }
        } catch(IOException e) {
            // Any I/O failure from the stream is reported as the PostScript ioerror.
            throw new PostScriptException("ioerror");
        }
    }
}
