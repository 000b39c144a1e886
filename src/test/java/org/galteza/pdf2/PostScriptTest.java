package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PostScriptTest {

    // PostScript.main runs the program given to it on standard input and prints its output
    // and the operand stack it leaves
    @Test
    void mainRunsAProgram() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("/sq { dup mul } def 3 sq 4 sq add sqrt (root ) print dup = 0 1 1 10 { add } for".getBytes("ISO-8859-1")));
            System.setOut(new PrintStream(buf, true));
            PostScript.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String s = buf.toString("ISO-8859-1");
        assertTrue(s.startsWith("root 5"), s);
        assertTrue(s.trim().endsWith("[5.0 55.0]"), s);
    }

    // The error paths as the interpreter reports them: errordict's handler passes the error to
    // handleerror, which ends the run with a PostScriptFailure naming the error; stopped catches them
    @Test
    void errorsAreReportedByName() {
        String[][] cases = { { "pop", "stackunderflow" }, { "(a) 1 add", "typecheck" }, { "nosuchname", "undefined" } };
        for (String[] c : cases) {
            PostScript.PostScriptFailure e = assertThrows(PostScript.PostScriptFailure.class, () -> new PostScript().parse(c[0]));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        assertTrue(new PostScript().parse("{ 1 0 idiv pop stop } stopped").popBoolean());
    }

    // CoreExtension and CoreOperatorTable, each joined to the interpreter as an extension, run
    // array, arithmetic, roll, comparison and conditional operators
    @Test
    void operatorSetsJoinAsExtensions() {
        PostScript ps = new PostScript();
        ps.addExtension(new CoreExtension());
        assertEquals(6, ps.parse("[ 1 2 3 ] length 7 2 idiv add").popNumber(), 0);
        assertEquals(2, ps.parse("1 2 3 3 1 roll").popNumber(), 0);
        ps = new PostScript();
        ps.addExtension(new CoreOperatorTable());
        assertEquals(6, ps.parse("2 3 gt 4 4 ge and { 1 } { 0 } ifelse [ 5 6 7 ] 1 get add").popNumber(), 0);
    }

    // An interval from getinterval is read, written, run and printed from its own first element,
    // and two names with the same text are eq
    @Test
    void intervalsStartAtTheirOffsetAndNamesCompareByText() {
        PostScript ps = new PostScript();
        ps.parse("[1 2 3 4 5] 2 2 getinterval dup 0 9 put dup 1 get {1 2 3 4 5} 2 2 getinterval cvx exec /abc /abc eq");
        assertEquals("[[9 4] 4 3 4 true]", ps.toString());
    }

    // An error errordict has no handler for, raised inside a procedure run by exec, leaves the
    // operands below exec on the stack
    @Test
    void unhandledErrorInsideExecKeepsOuterOperands() {
        PostScript ps = new PostScript();
        assertThrows(PostScript.PostScriptException.class, () -> ps.parse("7 8 { [ 1 2 ] readonly 0 5 put } exec"));
        assertTrue(ps.toString().startsWith("[7 8 "), ps.toString());
    }

    // forall over a dictionary pushes each key and its value, in the core set and in CoreOperatorTable
    @Test
    void forallOnDictionaryPushesKeyAndValue() {
        String prog = "0 << /a 1 /b 2 >> { exch pop add } forall";
        assertEquals(3, new PostScript().parse(prog).popNumber(), 0);
        PostScript ps = new PostScript();
        ps.addExtension(new CoreOperatorTable());
        assertEquals(3, ps.parse(prog).popNumber(), 0);
    }

    // counttomark counts the objects above the mark, and store of a name defined nowhere defines
    // it in the current dictionary
    @Test
    void counttomarkAndStoreOfANewName() {
        assertEquals(3, new PostScript().parse("1 2 mark 3 4 5 counttomark").popNumber(), 0);
        assertEquals(5, new PostScript().parse("/newname 5 store newname").popNumber(), 0);
        PostScript ps = new PostScript();
        ps.addExtension(new CoreExtension());
        assertEquals(5, ps.parse("/newname 5 store newname").popNumber(), 0);
    }

    // exit leaves the innermost loop, here a for after 0..5 are pushed
    @Test
    void exitLeavesLoop() {
        PostScript.Context ctx = new PostScript().parse("0 1 10 { dup 5 eq { exit } if } for count");
        assertEquals(6, ctx.popNumber(), 0);
        assertEquals(5, ctx.popNumber(), 0);
    }
}
