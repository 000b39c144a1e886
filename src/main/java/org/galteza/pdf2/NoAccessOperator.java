/*
 * A PostScript operator that sets the access of the access-controlled object on top of the stack
 * to NOACCESS.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.AccessControlled;

/**
 * @serial exclude
 */
class NoAccessOperator extends Operator {
	private final CoreOperatorTable owner;
	NoAccessOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
AccessControlled obj = ctx.popAccessControlled();
obj.setAccess(AccessControlled.NOACCESS);
// The same object is pushed back, so it stays on the stack with its access now set.
ctx.push(obj);
	}

}
