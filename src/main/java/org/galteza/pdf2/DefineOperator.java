/*
 * Pops a value and then the name beneath it, and binds that name to the value in the topmost
 * dictionary of the dictionary stack.
 */
package org.galteza.pdf2;

/**
 * Define a key in the current dictionary
 */

class DefineOperator extends PostScript.Operator {
    private final CoreExtension owner;
    DefineOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
	PostScript.PSObject po = ctx.pop();
	PostScript.PSName pn = ctx.popName();
	((PostScript.PSDict) (ctx.script.dictStack.peek(0))).put(pn, po);
    }
}
