package org.galteza.pdf2;

/**
 * Define an object under two names and push it back on the stack
 */

class DefineResourceOperator extends PostScript.Operator {
    private final CoreExtension owner;
    DefineResourceOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // Operand order from the top is category name, value, key name; the value stays on the
        // stack afterwards.
        PostScript.PSName category = ctx.popName();
        PostScript.PSObject value = ctx.pop();
        PostScript.PSName key = ctx.popName();
        ctx.script.defineResource(category, key, value);
        ctx.push(value);
    }
}
