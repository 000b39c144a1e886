/*
 * Pops an array and fills its leading slots with the dictionary stack from bottom to top. It then
 * pushes a subarray covering only those slots, so the remaining slots are left out.
 */
package org.galteza.pdf2;

/**
 * Copy the contents of dictStack into the supplied array
 */

class DictStackToArrayOperator extends PostScript.Operator {
    private final CoreExtension owner;
    DictStackToArrayOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
	PostScript.PSArray arr = ctx.popArray();
        for (int i = 0; i < ctx.script.dictStack.size(); i++) {
	    arr.set(i, (PostScript.PSDict) (ctx.script.dictStack.getFromBottom(i)));
	}
	ctx.push(arr.subArray(0, ctx.script.dictStack.size()));
    }
}
