/*
 * Pushes the top dictionary of the dictionary stack without removing it, so both stacks then
 * reference the same dictionary.
 */
package org.galteza.pdf2;

/**
 * Push current dictionary
 */

class CurrentDictOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CurrentDictOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
	ctx.push((PostScript.PSDict) (ctx.script.dictStack.peek(0)));
    }
}
