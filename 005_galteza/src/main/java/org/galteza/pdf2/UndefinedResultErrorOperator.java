package org.galteza.pdf2;

/**
 * Raise an undefinedresult error through the handleerror procedure
 */

class UndefinedResultErrorOperator extends PostScript.Operator {
    private final PostScript owner;
    UndefinedResultErrorOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // The first recorded exception wins; undefinedresult is written only when javaexception is
        // absent.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.put("javaexception", new PostScript.PostScriptException("undefinedresult"));
        PostScript.runErrorHandler(ctx.state, ctx.getSystemDict().get("handleerror"), ctx);
    }

}
