/*
 * Implements known: pops a name and the dictionary beneath it, then pushes true only when the
 * dictionary's get returns a non-null value for that name.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PSName;

/**
 * @serial exclude
 */
class KnownOperator extends Operator {
	private final CoreOperatorTable owner;
	KnownOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSName key=ctx.popName(); PSDict dict=ctx.popDict();
ctx.push(dict.get(key)!=null);
	}

}
