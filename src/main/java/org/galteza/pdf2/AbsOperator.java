package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class AbsOperator extends Operator {
	private final CoreOperatorTable owner;
	AbsOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	/**
	 * The sign is dropped and the value is otherwise kept, so the result is never negative.
	 */
	public void run(Context ctx) {
ctx.push(Math.abs(ctx.popNumber()));
	}

}
