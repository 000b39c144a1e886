package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSName;
import org.galteza.pdf2.PostScript.PSObject;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class PutElementOperator extends Operator {
	private final CoreOperatorTable owner;
	PutElementOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// The container is three deep, under a key or index and a value.
String o = ctx.peekType(2);
if(o == "arraytype") {
  // The value is on top and is popped before the index and the array.
  PSObject obj=ctx.pop();
  int index=ctx.popInt(); ctx.popArray().set(index,obj);
} else if(o == "dicttype") {
  PSObject obj=ctx.pop();
  PSName name=ctx.popName(); ctx.popDict().put(name,obj);
} else if(o == "stringtype") {
  // In the string branch, the integer on top is the character and the one under it its index.
  int ch=ctx.popInt();
  int index=ctx.popInt(); ctx.popString().set(index,ch);
} else
  throw new PostScriptException("typecheck",o+"!=[arraytype|dicttype|stringtype]");
	}

}
