/*
 * Implements idiv, integer division of two numbers.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class IdivOperator extends Operator {
	private final CoreOperatorTable owner;
	IdivOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
double b=ctx.popNumber();
// The divisor b is popped first, and the double quotient is cast to int, which truncates toward
// zero, so -7 2 idiv gives -3.
ctx.push((int)(ctx.popNumber()/b));
	}

}
