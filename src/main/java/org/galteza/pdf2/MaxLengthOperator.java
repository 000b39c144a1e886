/*
 * Implements maxlength by pushing the dictionary's current entry count rather than a capacity, the
 * same number that length gives.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class MaxLengthOperator extends Operator {
	private final CoreOperatorTable owner;
	MaxLengthOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(ctx.popDict().size());
	}

}
