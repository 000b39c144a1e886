/*
 * PostScript operator that pops an operand of any type and prints its toString form as a line, if
 * the context has an output stream.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PrintToStringOperator extends Operator {
	private final CoreOperatorTable owner;
	PrintToStringOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
String s=ctx.pop().toString();
java.io.PrintStream out=ctx.getOutputStream();
if(out!=null)
   out.println(s);
	}

}
