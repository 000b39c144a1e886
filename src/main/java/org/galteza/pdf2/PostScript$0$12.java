package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PostScript$0$12 extends Operator {
	private final CoreOperatorTable ref;
	PostScript$0$12 (CoreOperatorTable parent,String name) {
		super(name);
		this.ref=parent;
	}

	/**
	 * A negative operand gives NaN. No PostScript error is raised.
	 */
	public void run(Context ctx) {
ctx.push(Math.sqrt(ctx.popNumber()));
	}

}
