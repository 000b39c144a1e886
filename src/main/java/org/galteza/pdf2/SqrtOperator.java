/*
 * Replaces the number on top of the operand stack with its square root as computed by Math.sqrt;
 * for example 9 gives 3.0.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class SqrtOperator extends Operator {
	private final CoreOperatorTable owner;
	SqrtOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(Math.sqrt(ctx.popNumber()));
	}

}
