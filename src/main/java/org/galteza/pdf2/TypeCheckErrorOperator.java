/*
 * Raises typecheck by storing a PostScriptException under javaexception in systemdict's $error
 * dictionary, unless one is already stored there. It then runs handleerror from systemdict in the
 * current context.
 */
package org.galteza.pdf2;

/**
 * Raise a typecheck error through the handleerror procedure
 */

class TypeCheckErrorOperator extends PostScript.Operator {
    private final CoreExtension owner;
    TypeCheckErrorOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // Only an empty javaexception slot is filled, so an earlier recorded exception reaches
        // handleerror unchanged.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.put("javaexception", new PostScript.PostScriptException("typecheck"));
        ctx.script.executeObject(ctx.getSystemDict().get("handleerror"), ctx);
    }

}
