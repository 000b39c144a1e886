/*
 * PostScript operator that prints the operand stack without popping it, bottom entry first and
 * separated by spaces; without an output stream it does nothing.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class PstackOperator extends Operator {
	private final CoreOperatorTable owner;
	PstackOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// Prints the whole operand stack on one line
java.io.PrintStream out=ctx.getOutputStream();
if(out!=null) for(int i=0;i<ctx.script.operandStack.size();i++)
   out.print((ctx.script.operandStack.getFromBottom(i))+(i==ctx.script.operandStack.size()-1?"\n":" "));
	}

}
