package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class SrandOperator extends Operator {
	private final CoreOperatorTable owner;
	SrandOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	/**
	 * Pushes no result, so the stack shrinks by one.
	 */
	public void run(Context ctx) {
// The integer argument is consumed and ignored
ctx.popInt();
	}

}
