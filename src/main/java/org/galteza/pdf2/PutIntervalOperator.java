/*
 * Implements putinterval: the array or string on top of the operand stack is copied into the array
 * or string two levels down, starting at the integer index popped between them.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;
import org.galteza.pdf2.PostScript.PSString;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class PutIntervalOperator extends Operator {
	private final CoreOperatorTable owner;
	PutIntervalOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
String o = ctx.peekType(0);
if(o == "arraytype") {
  PSArray array1=ctx.popArray();
  int index=ctx.popInt(); PSArray array2=ctx.popArray();
  // Element i of the source goes to slot i+index, so index 2 and a three-element source fill
  // destination slots 2, 3 and 4.
  for(int i=0;i<array1.size();i++)
    array2.set(i+index,array1.get(i));
} else if(o == "stringtype") {
  PSString string1=ctx.popString();
  int index=ctx.popInt(); PSString string2=ctx.popString();
  for(int i=0;i<string1.length();i++)
    string2.set(i+index,string1.get(i));
} else
  throw new PostScriptException("typecheck",o+"!=[arraytype|stringtype]");
	}

}
