/*
 * Implements an operator that pops two operands and pushes their AND: a logical AND when the top
 * one is a boolean, otherwise a bitwise AND of two integers.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class AndOperator extends Operator {
	private final CoreOperatorTable owner;
	AndOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// Non-short-circuit so both operands are always popped
if(ctx.peekType(0)=="booleantype")
  ctx.push(ctx.popBoolean() & ctx.popBoolean());
else
  ctx.push(ctx.popInt() & ctx.popInt());
	}

}
