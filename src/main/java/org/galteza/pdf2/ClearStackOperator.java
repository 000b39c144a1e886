/*
 * Pops operands through the context until none remain, discarding marks along with every other
 * object. An empty stack is left as it is.
 */
package org.galteza.pdf2;

/**
 * Empty the operand stack, leaving nothing
 */

class ClearStackOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ClearStackOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { while (ctx.script.operandStack.size() > 0) ctx.pop(); }

}
