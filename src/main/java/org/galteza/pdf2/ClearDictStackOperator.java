/*
 * Pops dictionaries off the dictionary stack one at a time until its size is zero. An already
 * empty stack is left unchanged.
 */
package org.galteza.pdf2;

/**
 * Empty the dictionary stack, leaving nothing
 */

class ClearDictStackOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ClearDictStackOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        while (ctx.script.dictStack.size() > 0)
            ctx.script.dictStack.pop();
    }
}
