/*
 * PostScript operator that removes the top operand from the context's stack and discards it.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PopOperator extends Operator {
	private final CoreOperatorTable owner;
	PopOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.pop();
	}

}
