/*
 * Implements loop: pops a procedure and runs it again and again with no count. Only an
 * ExitException, which is caught here, ends the loop, and any other exception propagates.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.ExitException;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;

/**
 * @serial exclude
 */
class LoopOperator extends Operator {
	private final CoreOperatorTable owner;
	LoopOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSArray proc=ctx.popArray();
try {
  while(true)
    ctx.script.executeObject(proc,ctx);
} catch(ExitException e) {}
	}

}
