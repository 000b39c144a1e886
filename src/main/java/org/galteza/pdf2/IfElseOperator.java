/*
 * Implements ifelse: pops two procedures and a boolean. It runs the lower procedure when the
 * boolean is true and the top one when it is false.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;

/**
 * @serial exclude
 */
class IfElseOperator extends Operator {
	private final CoreOperatorTable owner;
	IfElseOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSArray proc2=ctx.popArray(), proc1=ctx.popArray(); boolean cond=ctx.popBoolean();
if(cond)
  ctx.script.executeObject(proc1,ctx);
else
  ctx.script.executeObject(proc2,ctx);
	}

}
