package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PostScript$0$128 extends Operator {
	private final CoreOperatorTable ref;
	PostScript$0$128 (CoreOperatorTable parent,String name) {
		super(name);
		this.ref=parent;
	}

	/**
	 * The operand is negated as a double, so 0 becomes -0.0.
	 */
	public void run(Context ctx) {
ctx.push(-ctx.popNumber());
	}

}
