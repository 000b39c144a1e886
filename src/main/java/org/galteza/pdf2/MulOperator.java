/*
 * A PostScript operator that pops two numbers from the stack and pushes their product.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class MulOperator extends Operator {
	private final CoreOperatorTable owner;
	MulOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// Multiplication commutes, so the order of the two pops doesn't change the result.
ctx.push(ctx.popNumber()*ctx.popNumber());
	}

}
