/*
 * Signals undefinedresult by storing a PostScriptException under javaexception in the $error
 * dictionary from systemdict. It then hands control to systemdict's handleerror object in this
 * context.
 */
package org.galteza.pdf2;

/**
 * Raise an undefinedresult error through the handleerror procedure
 */

class UndefinedResultErrorOperator extends PostScript.Operator {
    private final CoreExtension owner;
    UndefinedResultErrorOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // When javaexception already holds an exception, that exception is kept and
        // undefinedresult is not recorded.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.put("javaexception", new PostScript.PostScriptException("undefinedresult"));
        ctx.script.executeObject(ctx.getSystemDict().get("handleerror"), ctx);
    }

}
