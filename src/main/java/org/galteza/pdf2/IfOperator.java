/*
 * Implements if: pops a procedure and the boolean beneath it, and runs the procedure through
 * executeObject only when the boolean is true. A false value just consumes both.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;

/**
 * @serial exclude
 */
class IfOperator extends Operator {
	private final CoreOperatorTable owner;
	IfOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSArray proc=ctx.popArray(); boolean cond=ctx.popBoolean();
if(cond)
  ctx.script.executeObject(proc,ctx);
	}

}
