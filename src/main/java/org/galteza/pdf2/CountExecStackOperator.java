/*
 * Pushes the current execution stack depth as an integer, leaving the execution stack unchanged.
 */
package org.galteza.pdf2;

/**
 * Count the exec stack stack size
 */

class CountExecStackOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CountExecStackOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) { ctx.push(ctx.script.execStack.size()); }
}
