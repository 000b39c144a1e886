package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class NeOperator extends Operator {
	private final CoreOperatorTable owner;
	NeOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	/**
	 * Both operands are consumed, and the negation of their equals result is pushed.
	 */
	public void run(Context ctx) {
ctx.push(!ctx.pop().equals(ctx.pop()));
	}

}
