package org.galteza.pdf2;

/**
 * Raise a syntaxerror through the handleerror procedure
 */

class SyntaxErrorOperator extends PostScript.Operator {
    private final PostScript owner;
    SyntaxErrorOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // An exception already in $error is kept, so only the first error sets javaexception
        // before handleerror runs.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.put("javaexception", new PostScript.PostScriptException("syntaxerror"));
        PostScript.runErrorHandler(ctx.state, ctx.getSystemDict().get("handleerror"), ctx);
    }

}
