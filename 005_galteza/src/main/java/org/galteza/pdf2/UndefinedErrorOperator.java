package org.galteza.pdf2;

/**
 * Raise an undefined error through the handleerror procedure
 */

class UndefinedErrorOperator extends PostScript.Operator {
    private final PostScript owner;
    UndefinedErrorOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // An earlier recorded exception takes precedence; undefined is stored only when
        // javaexception is still empty.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).map.put("javaexception", new PostScript.PostScriptException("undefined"));
        PostScript.runErrorHandler(ctx.state, ctx.getSystemDict().get("handleerror"), ctx);
    }

}
