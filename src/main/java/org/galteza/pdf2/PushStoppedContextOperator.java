package org.galteza.pdf2;

/**
 * Push a snapshot of the current context state on the stack
 */

class PushStoppedContextOperator extends PostScript.Operator {
    private final CoreExtension owner;
    PushStoppedContextOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        // save runs before the push, and the snapshot then stays on the operand stack.
        PostScript.SavedState e = new PostScript.SavedState();
        e.save(ctx);
        ctx.push(e);
    }
}
