package org.galteza.pdf2;

/**
 * Pop the current dict from the dict stack
 */

class EndDictOperator extends PostScript.Operator {
    private final CoreExtension owner;
    EndDictOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    /**
     * Removes only the top dict; the operand stack is untouched.
     */
    public void run(PostScript.Context ctx) { ctx.script.dictStack.pop(); }
}
