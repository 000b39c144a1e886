package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PostScript$0$14 extends Operator {
	private final CoreOperatorTable ref;
	PostScript$0$14 (CoreOperatorTable parent,String name) {
		super(name);
		this.ref=parent;
	}

	/**
	 * Pushes no result, so the stack shrinks by one.
	 */
	public void run(Context ctx) {
// The integer argument is consumed and ignored
ctx.popInt();
	}

}
