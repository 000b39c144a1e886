/*
 * Implements mod, the remainder of two numbers.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class ModOperator extends Operator {
	private final CoreOperatorTable owner;
	ModOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
double b=ctx.popNumber();
// The divisor b is popped first, and Java's % on doubles keeps the dividend's sign, so -7 3 mod
// gives -1.0.
ctx.push(ctx.popNumber()%b);
	}

}
