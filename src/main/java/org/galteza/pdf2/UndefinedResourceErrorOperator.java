/*
 * Signals undefinedresource by recording a PostScriptException under javaexception in systemdict's
 * $error dictionary. It then executes handleerror, looked up in systemdict, within the current
 * context.
 */
package org.galteza.pdf2;

/**
 * Raise an undefinedresource error through the handleerror procedure
 */

class UndefinedResourceErrorOperator extends PostScript.Operator {
    private final CoreExtension owner;
    UndefinedResourceErrorOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // The new exception is stored only when javaexception is empty, so an exception that is
        // already pending is kept.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.put("javaexception", new PostScript.PostScriptException("undefinedresource"));
        ctx.script.executeObject(ctx.getSystemDict().get("handleerror"), ctx);
    }

}
