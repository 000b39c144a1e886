/*
 * Answers whether a named resource exists. It pops the category name from the top and the key name
 * from beneath it, then looks them up with getResource. A found resource pushes status 0, size -1
 * and true; a missing one pushes only false.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PSName;

class ResourceStatusOperator extends Operator {
    ResourceStatusOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSName type=ctx.popName();
        PSName key=ctx.popName();
        PostScript.PSObject dict=ctx.getResource(type.get(),key.get());
        if(dict==null)
            ctx.push(false);
        else {
            ctx.push(0); // status
            // The size of -1 is pushed because no resource size is computed here.
            ctx.push(-1); // size - don't know
            ctx.push(true);
        }
    }
}
