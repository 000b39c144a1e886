/*
 * Implements getinterval, pushing the part of an array or string chosen by a start index and a
 * count. For example, [1 2 3 4] 1 2 leaves start 1 and count 2.
 */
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
// peekType(2) inspects the object beneath count and start. Any type other than array or string
// raises typecheck before anything is popped.
String o = ctx.peekType(2);
if(o == "arraytype") {
  // count is on top and is popped before start.
  int count=ctx.popInt(), start=ctx.popInt();
  ctx.push(ctx.popArray().subArray(start,count));
} else if(o == "stringtype") {
  int count=ctx.popInt(), start=ctx.popInt();
  ctx.push(ctx.popString().substring(start,count));
} else
  throw new PostScriptException("typecheck",o+"!=[arraytype|stringtype]");
	}

}
