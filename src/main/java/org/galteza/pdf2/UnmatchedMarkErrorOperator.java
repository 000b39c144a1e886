/*
 * Raises unmatchedmark by putting a PostScriptException under javaexception in systemdict's $error
 * dictionary. It then executes the handleerror object from systemdict in the current context.
 */
package org.galteza.pdf2;

/**
 * Raise an unmatchedmark error through the handleerror procedure
 */

class UnmatchedMarkErrorOperator extends PostScript.Operator {
    private final CoreExtension owner;
    UnmatchedMarkErrorOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // An existing javaexception entry takes precedence, so unmatchedmark is recorded only when
        // that slot is empty.
        if (((PostScript.PostScriptException) (((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.get("javaexception"))) == null)
            ((PostScript.PSDict) ctx.getSystemDict().get("$error")).entries.put("javaexception", new PostScript.PostScriptException("unmatchedmark"));
        ctx.script.executeObject(ctx.getSystemDict().get("handleerror"), ctx);
    }

}
