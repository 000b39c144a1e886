package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PostScript$0$123 extends Operator {
	private final CoreOperatorTable ref;
	PostScript$0$123 (CoreOperatorTable parent,String name) {
		super(name);
		this.ref=parent;
	}

	/**
	 * Pushes the number of entries in the popped dictionary.
	 */
	public void run(Context ctx) {
ctx.push(ctx.popDict().size());
	}

}
