package org.galteza.pdf2;

/**
 * Push a snapshot of the current context state on the stack
 */

class PushStoppedContextOperator extends PostScript.Operator {
    private final PostScript owner;
    PushStoppedContextOperator(PostScript ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // capture runs before the push, and the snapshot then stays on the operand stack.
        PostScript.ContextState e = new PostScript.ContextState();
        e.capture(ctx);
        ctx.push(e);
    }
}
