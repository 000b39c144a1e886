package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class GetIntervalOperator extends Operator {
	private final CoreOperatorTable owner;
	GetIntervalOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// The container sits under two integer operands, so its type is read at depth 2.
String o = ctx.peekType(2);
if(o == "arraytype") {
  // end is on top and is popped before start.
  int end=ctx.popInt(), start=ctx.popInt();
  ctx.push(ctx.popArray().subArray(start,end));
} else if(o == "stringtype") {
  int end=ctx.popInt(), start=ctx.popInt();
  ctx.push(ctx.popString().substring(start,end));
} else
  throw new PostScriptException("typecheck",o+"!=[arraytype|stringtype]");
	}

}
