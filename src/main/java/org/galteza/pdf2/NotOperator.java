/*
 * A PostScript operator that negates a boolean or takes the bitwise complement of an integer.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class NotOperator extends Operator {
	private final CoreOperatorTable owner;
	NotOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// Only the type of the top operand picks the branch; for an integer, 5 becomes -6.
if(ctx.peekType(0)=="booleantype")
  ctx.push(!ctx.popBoolean());
else
  ctx.push(~ctx.popInt());
	}

}
