/*
 * Implements get: pops a key or index and the container beneath it, then pushes the element found,
 * choosing the branch by the container's type.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PSName;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class GetOperator extends Operator {
	private final CoreOperatorTable owner;
	GetOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
String o=ctx.peekType(1);
if(o=="arraytype") {
  // For arrays and strings the index is popped as an integer and the element at that position is
  // pushed.
  int index=ctx.popInt();
  ctx.push(ctx.popArray().get(index));
} else if(o=="dicttype") {
  PSName name=ctx.popName();
  PSDict dict=ctx.popDict();
  // A null lookup is treated as a missing key, so undefined is raised with the key's name and
  // nothing is pushed.
  if(dict.get(name)==null)
    throw new PostScriptException("undefined",name.toString());
  ctx.push(dict.get(name));
} else if(o=="stringtype") {
  int index=ctx.popInt();
  ctx.push(ctx.popString().get(index));
} else
  throw new PostScriptException("typecheck",o+"!=[arraytype|dicttype|stringtype]");
	}

}
