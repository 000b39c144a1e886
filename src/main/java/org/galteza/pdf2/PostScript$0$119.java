package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PostScript$0$119 extends Operator {
	private final PostScript$0 ref;
	PostScript$0$119 (PostScript$0 parent,String name) {
		super(name);
		this.ref=parent;
	}

	/**
	 * Change of base from the natural log. 100 gives about 2.0.
	 */
	public void run(Context ctx) {
ctx.push(Math.log(ctx.popNumber())/Math.log(10));
	}

}
