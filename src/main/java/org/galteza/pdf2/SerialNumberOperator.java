package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class SerialNumberOperator extends Operator {
	private final CoreOperatorTable owner;
	SerialNumberOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	/**
	 * The value depends only on which interpreter object is running, not on the stack.
	 */
	public void run(Context ctx) {
// Pushes a value derived from the interpreter's identity
ctx.push(System.identityHashCode(ctx.script));
	}

}
