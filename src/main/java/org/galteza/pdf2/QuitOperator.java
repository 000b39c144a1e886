/*
 * Stops execution by throwing a StopException as soon as the operator runs, leaving the operand
 * stack untouched.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.StopException;

/**
 * @serial exclude
 */
class QuitOperator extends Operator {
	private final CoreOperatorTable owner;
	QuitOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
throw new StopException();
	}

}
