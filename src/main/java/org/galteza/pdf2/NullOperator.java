/*
 * A PostScript operator that pushes the shared PostScript.NULL object onto the stack.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class NullOperator extends Operator {
	private final CoreOperatorTable owner;
	NullOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// No operand is read, so the stack only grows by one.
ctx.push(PostScript.NULL);
	}

}
