/*
 * A PostScript operator that replaces the number on top of the stack with its negation.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class NegOperator extends Operator {
	private final CoreOperatorTable owner;
	NegOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// For example, 3 becomes -3 and -2.5 becomes 2.5.
ctx.push(-ctx.popNumber());
	}

}
