/*
 * Implements lt: pops two Comparable operands and pushes true only when the lower one is strictly
 * less than the top one, so 3 5 lt gives true.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSObject;

/**
 * @serial exclude
 */
class LtOperator extends Operator {
	private final CoreOperatorTable owner;
	LtOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSObject a=ctx.pop(), b=ctx.pop();
ctx.push(((Comparable)a).compareTo(b)>0);
	}

}
