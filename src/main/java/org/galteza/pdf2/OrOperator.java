/*
 * A PostScript operator that pops two operands and pushes their logical or bitwise OR.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class OrOperator extends Operator {
	private final CoreOperatorTable owner;
	OrOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	/**
	 * The top operand's type picks the branch; for integers, 5 and 3 give 7, and for booleans,
	 * false and true give true.
	 */
	public void run(Context ctx) {
// Non-short-circuit so both operands are always popped
if(ctx.peekType(0)=="booleantype")
  ctx.push(ctx.popBoolean() | ctx.popBoolean());
else
  ctx.push(ctx.popInt() | ctx.popInt());
	}

}
