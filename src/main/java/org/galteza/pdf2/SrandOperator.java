package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class SrandOperator extends Operator {
	private final CoreOperatorTable ref;
	SrandOperator (CoreOperatorTable parent,String name) {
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
