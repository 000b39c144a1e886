package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class InternalDictOperator extends Operator {
	private final CoreOperatorTable owner;
	InternalDictOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	/**
	 * A wrong key raises invalidaccess and leaves nothing pushed.
	 */
	public void run(Context ctx) {
// The internal dictionary is only handed out for this fixed key
int code=ctx.popInt();
if(code!=1183615869)
  throw new PostScriptException("invalidaccess","internaldict argument not 1183615869");
ctx.push(ctx.script.internalDict);
	}

}
