/*
 * Implements log, the base-10 logarithm, computed as ln(x)/ln(10), so 100 log gives 2 up to
 * rounding.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class LogOperator extends Operator {
	private final CoreOperatorTable owner;
	LogOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(Math.log(ctx.popNumber())/Math.log(10));
	}

}
