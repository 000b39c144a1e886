/*
 * PostScript operator that pops a string operand and prints it as one line to the context's output
 * stream, printing nothing when that stream is null.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSString;

/**
 * @serial exclude
 */
class PrintOperator extends Operator {
	private final CoreOperatorTable owner;
	PrintOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PSString s=ctx.popString();
java.io.PrintStream out=ctx.getOutputStream();
if(out!=null)
   out.println(s.asString());
	}

}
