/*
 * Implements the PostScript forall operator. With a procedure on top of the operand stack and an
 * array, dictionary or string beneath it, it pushes each element in turn and runs the procedure
 * once per element through the script's executeObject.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.ExitException;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PSString;
import org.galteza.pdf2.PostScript.PostScriptException;

/**
 * @serial exclude
 */
class ForallOperator extends Operator {
	private final CoreOperatorTable owner;
	ForallOperator (CoreOperatorTable parent,String name) {
		super(name);
		this.owner=parent;
	}

	public void run(Context ctx) {
// The type of the object under the procedure picks the branch, and in every branch the procedure
// is popped before its container. An ExitException thrown by the procedure ends the iteration
// quietly, leaving whatever it had already pushed.
String o=ctx.peekType(1);
if(o=="arraytype") {
  PSArray proc=ctx.popArray(); PSArray array=ctx.popArray();
  try {
    for(int i=0;i<array.size();i++) {
      ctx.push(array.get(i));
      ctx.script.executeObject(proc,ctx);
    }
  } catch(ExitException e) {}
} else if(o=="dicttype") {
  PSArray proc=ctx.popArray(); PSDict dict=ctx.popDict();
  try {
    for(Iterator i=dict.keySet().iterator();i.hasNext();) {
      // The key is pushed, then its value. Order follows the keySet iterator.
      String key=(String)i.next();
      ctx.push(new PostScript.PSName(key));
      ctx.push(dict.get(key));
      ctx.script.executeObject(proc,ctx);
    }
  } catch(ExitException e) {}
} else if(o=="stringtype") {
  PSArray proc=ctx.popArray(); PSString string=ctx.popString();
  try {
    // Each step pushes the value that PSString.get returns for one position, so an empty string
    // runs the procedure zero times.
    for(int i=0;i<string.length();i++) {
      ctx.push(string.get(i));
      ctx.script.executeObject(proc,ctx);
    }
  } catch(ExitException e) {}
} else
  throw new PostScriptException("typecheck",o+"!=[arraytype|dicttype|stringtype]");
	}

}
