/*
 * Implements handleerror: takes the Java exception stored under "javaexception" in the $error
 * dictionary of the system dictionary and throws it wrapped in a PostScriptFailure to whatever is
 * running the script.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PostScriptFailure;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class HandleErrorOperator extends Operator {
	private final CoreOperatorTable owner;
	HandleErrorOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
PostScriptException e = 
  (PostScriptException) ((PSDict)ctx.getSystemDict().get("$error")).entries.get("javaexception");
throw new PostScriptFailure(e);
	}

}
