/*
 * Implements an operator that pops an array, then pushes each of its elements from index 0 upward.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;

/**
 * @serial exclude
 */
class AloadOperator extends Operator {
	private final CoreOperatorTable owner;
	AloadOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSArray array=ctx.popArray();
for(int i=0;i<array.size();i++)
  ctx.push(array.get(i));
// The array goes back last, so it ends on top.
ctx.push(array);
	}

}
