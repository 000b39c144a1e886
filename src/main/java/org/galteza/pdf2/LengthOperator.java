/*
 * Implements length, pushing the element count of an array, the entry count of a dictionary or the
 * character count of a string.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class LengthOperator extends Operator {
	private final CoreOperatorTable owner;
	LengthOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// peekType(0) checks the top object itself, so any other type raises typecheck and leaves that
// object on the stack.
String o = ctx.peekType(0);
if(o == "arraytype") {
  ctx.push(ctx.popArray().size());
} else if(o == "dicttype") {
  ctx.push(ctx.popDict().size());
} else if(o == "stringtype") {
  ctx.push(ctx.popString().length());
} else
  throw new PostScriptException("typecheck",o+"!=[arraytype|dicttype|stringtype]");
	}

}
