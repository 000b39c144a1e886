/*
 * Reports a syntaxerror by recording a new PostScriptException under javaexception in the $error
 * dictionary held in systemdict. It then executes systemdict's handleerror object in the current
 * context, which reads that recorded entry.
 */
package org.galteza.pdf2;

/**
 * Raise a syntaxerror through the handleerror procedure
 */

class SyntaxErrorOperator extends PostScript.Operator {
    private final CoreExtension owner;
    SyntaxErrorOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // An exception already stored under javaexception is kept, so the first recorded error
        // wins over this syntaxerror.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.put("javaexception", new PostScript.PostScriptException("syntaxerror"));
        ctx.script.executeObject(ctx.getSystemDict().get("handleerror"), ctx);
    }

}
