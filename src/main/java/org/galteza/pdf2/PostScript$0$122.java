package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PostScript$0$122 extends Operator {
	private final CoreOperatorTable ref;
	PostScript$0$122 (CoreOperatorTable parent,String name) {
		super(name);
		this.ref=parent;
	}

	/**
	 * Pushes the shared NULL object and consumes no operands.
	 */
	public void run(Context ctx) {
ctx.push(PostScript.NULL);
	}

}
