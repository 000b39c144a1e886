/*
 * Pops a number taken as degrees, converts it to radians and pushes its sine; for example 30 gives
 * about 0.5.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class SinOperator extends Operator {
	private final CoreOperatorTable owner;
	SinOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(Math.sin(ctx.popNumber()/180*Math.PI));
	}

}
