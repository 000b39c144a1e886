package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PostScriptTest {

    // The interpreter on its own: a program runs and leaves its result on the operand stack
    @Test
    void runsAProgram() {
        PostScript ps = new PostScript();
        PostScript.Context ctx = ps.parse("/sq { dup mul } def 3 sq 4 sq add sqrt 1 1 10 { add } for");
        assertEquals(60.0, ctx.popNumber(), 1e-9);   // 5 + (1+2+...+10)
        assertEquals("[]", ps.toString().replaceAll("\\s", ""));
    }

    @Test
    void printsWithPrintAndEquals() {
        PostScript ps = new PostScript();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ps.setOutputStream(new PrintStream(out, true));
        ps.parse("(hello) print 1 2 add =");
        assertTrue(out.toString().startsWith("hello3"), out.toString());
    }

    // The error paths as the interpreter reports them: errordict's handler passes the error to
    // handleerror, which ends the run with a PostScriptFailure naming the error
    @Test
    void stackUnderflow() {
        PostScript.PostScriptFailure e = assertThrows(PostScript.PostScriptFailure.class, () -> new PostScript().parse("pop"));
        assertTrue(e.getMessage().contains("stackunderflow"), e.getMessage());
    }

    @Test
    void typeCheck() {
        PostScript.PostScriptFailure e = assertThrows(PostScript.PostScriptFailure.class, () -> new PostScript().parse("(a) 1 add"));
        assertTrue(e.getMessage().contains("typecheck"), e.getMessage());
    }

    @Test
    void undefined() {
        PostScript.PostScriptFailure e = assertThrows(PostScript.PostScriptFailure.class, () -> new PostScript().parse("nosuchname"));
        assertTrue(e.getMessage().contains("undefined"), e.getMessage());
    }

    // stopped catches a stop and an error, leaving true
    @Test
    void stoppedCatchesErrors() {
        PostScript.Context ctx = new PostScript().parse("{ 1 0 idiv pop stop } stopped");
        assertTrue(ctx.popBoolean());
    }

    // The 005 operator set joined as an extension
    @Test
    void coreExtensionRegistersOperators() {
        PostScript ps = new PostScript();
        ps.addExtension(new CoreExtension());
        PostScript.Context ctx = ps.parse("[ 1 2 3 ] length 7 2 idiv add");
        assertEquals(6, ctx.popNumber(), 0);
        assertEquals(2, ps.parse("1 2 3 3 1 roll").popNumber(), 0);
    }

    // The operator table of the PostScript$0$N fragments
    @Test
    void operatorTable() {
        PostScript ps = new PostScript();
        ps.addExtension(new PostScript$0());
        assertEquals(6, ps.parse("2 3 gt 4 4 ge and { 1 } { 0 } ifelse [ 5 6 7 ] 1 get add").popNumber(), 0);
    }
}
