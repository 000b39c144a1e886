/*
 * Signals undefined by placing a PostScriptException under javaexception in the $error dictionary
 * of systemdict. It then executes systemdict's handleerror object with the current context.
 */
package org.galteza.pdf2;

/**
 * Raise an undefined error through the handleerror procedure
 */

class UndefinedErrorOperator extends PostScript.Operator {
    private final CoreExtension owner;
    UndefinedErrorOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // A previously recorded exception is left in place, and in that case handleerror receives
        // that exception instead of undefined.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.put("javaexception", new PostScript.PostScriptException("undefined"));
        ctx.script.executeObject(ctx.getSystemDict().get("handleerror"), ctx);
    }

}
