package org.galteza.pdf2;

/**
 * Empty the dictionary stack, leaving nothing
 */

class ClearDictStackOperator extends PostScript.Operator {
    private final PostScript owner;
    ClearDictStackOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // Removes every entry, so the dictionary stack ends up empty.
        while (ctx.state.dictStack.size() > 0)
            ctx.state.dictStack.pop();
    }
}
