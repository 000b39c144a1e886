/*
 * Implements load: pops a name, looks it up through the script's resolve method and pushes the
 * object found.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSName;
import org.galteza.pdf2.PostScript.PSObject;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class LoadOperator extends Operator {
	private final CoreOperatorTable owner;
	LoadOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSName name=ctx.popName();
PSObject obj = ctx.script.resolve(name);
// A null result means resolve found no definition, so undefined is raised with the name.
if(obj == null)
  throw new PostScriptException("undefined",name.toString());
ctx.push(obj);
	}

}
