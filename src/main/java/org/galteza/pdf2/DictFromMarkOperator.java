package org.galteza.pdf2;

/**
 * Create a new dict from key-value pairs up to the next mark
 */

class DictFromMarkOperator extends PostScript.Operator {
    private final CoreExtension owner;
    DictFromMarkOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }

    public void run(PostScript.Context ctx) {
	PostScript.PSDict d = new PostScript.PSDict();
        while (true) {
	    // Pairs are read top-down as value then key; popping the mark ends the loop.
	    PostScript.PSObject po = ctx.pop();
	    if (po == PostScript.MARK)
		break;
	    d.put(ctx.popName(), po);
	}
        ctx.push(d);
    }
}
