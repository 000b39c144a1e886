/*
 * Implements an operator that pops two numbers from the context's stack and pushes their sum.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class AddOperator extends Operator {
	private final CoreOperatorTable owner;
	AddOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// The top of the stack is the right-hand operand.
double b=ctx.popNumber();
ctx.push(ctx.popNumber()+b);
	}

}
