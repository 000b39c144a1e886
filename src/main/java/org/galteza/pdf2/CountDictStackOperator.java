/*
 * Pushes the number of dictionaries now on the dictionary stack, leaving that stack unchanged.
 */
package org.galteza.pdf2;

/**
 * Count the dict stack size
 */

class CountDictStackOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CountDictStackOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { ctx.push(ctx.script.dictStack.size()); }
}
