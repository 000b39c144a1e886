package org.galteza.pdf2;

/**
 * Raise an unmatchedmark error through the handleerror procedure
 */

class UnmatchedMarkErrorOperator extends PostScript.Operator {
    private final PostScript owner;
    UnmatchedMarkErrorOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // Leaves an existing javaexception untouched, recording unmatchedmark only when none is
        // present.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.put("javaexception", new PostScript.PostScriptException("unmatchedmark"));
        PostScript.runErrorHandler(ctx.state, ctx.getSystemDict().get("handleerror"), ctx);
    }

}
