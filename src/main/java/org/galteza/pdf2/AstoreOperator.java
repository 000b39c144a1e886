/*
 * Pops an array and fills it with as many objects as it holds, popped from beneath it, then pushes
 * the same array back.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSArray;
import org.galteza.pdf2.PostScript.PSObject;

class AstoreOperator extends Operator {
    AstoreOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSArray array=ctx.popArray();
        // Filling from the end puts the deepest popped object at index 0.
        for(int i=array.size()-1;i>=0;i--) {
            PSObject obj=ctx.pop();
            array.set(i,obj);
        }
        ctx.push(array);
    }
}
