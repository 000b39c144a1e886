/*
 * Reads one PostScript token from a string. It pops the string and tokenizes it with PdfTokenizer,
 * parsing tokens with the interpreter's parseToken until one yields an object. On success it
 * pushes the rest of the string, the object and true; if no object results, it pushes only false.
 */
package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSObject;
import org.galteza.pdf2.PostScript.PSString;
import org.galteza.pdf2.PostScript.PostScriptException;
import org.galteza.util.ByteBuffer;

class ReadSyntaxOperator extends Operator {
    ReadSyntaxOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSObject obj=null;
        PSString s=ctx.popString();
        int procedureDepth=ctx.script.procedureStack.size(); // must be unchanged after the token, else syntaxerror
        int operandCount=ctx.script.operandStack.size(); // grows if a token was parsed
        PdfTokenizer reader=new PdfTokenizer(s.getInputStream(),1);
        try {
            ByteBuffer buffer;
            // Tokens that parse to null are skipped, and the loop stops at the first real object,
            // which is pushed onto the operand stack.
            while ((buffer=reader.readToken())!=null) {
                obj=ctx.script.parseToken(buffer,ctx);
                if(obj!=null) {
                    ctx.push(obj);
                    break;
                }
            }
            // A different procedure depth means a procedure was opened but not closed within the
            // string, which is reported as syntaxerror.
            if(ctx.script.procedureStack.size()!=procedureDepth)
                throw new PostScriptException("syntaxerror");
            // Growth of the operand stack is how success is detected. The parsed object is popped
            // so the remaining string can go beneath it.
            if(ctx.script.operandStack.size()>operandCount) {
                obj=ctx.pop();
                // reader.tell() gives how far the tokenizer got, so the pushed string starts just
                // after the consumed token.
                s=s.substring(reader.tell(),s.length()-reader.tell());
                ctx.push(s);
                ctx.push(obj);
                ctx.push(true);
            } else
                ctx.push(false);
        } catch(IOException e) {
            throw new PostScriptException("syntaxerror",e);
        } finally {
            // The tokenizer is closed on every path, and any failure while closing is ignored.
            try { reader.close(); } catch(IOException e) {}
        }
    }
}
