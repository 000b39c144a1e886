/*
 * Implements ln, replacing the top number with its natural logarithm from Math.log, so 1 ln gives
 * 0.0.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class LnOperator extends Operator {
	private final CoreOperatorTable owner;
	LnOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(Math.log(ctx.popNumber()));
	}

}
