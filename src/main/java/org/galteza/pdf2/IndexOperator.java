/*
 * Implements index: pops n and pushes the item n places down from the new top, so a b c 1 index
 * leaves a b c b.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class IndexOperator extends Operator {
	private final CoreOperatorTable owner;
	IndexOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(ctx.peek(ctx.popInt()));
	}

}
