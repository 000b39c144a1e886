/*
 * Implements languagelevel by always pushing the integer 2, so scripts that test the level see
 * Level 2.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

/**
 * @serial exclude
 */
class LanguageLevelOperator extends Operator {
	private final CoreOperatorTable owner;
	LanguageLevelOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
ctx.push(2);
	}

}
