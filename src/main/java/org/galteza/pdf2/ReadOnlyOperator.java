/*
 * Pops an access-controlled object, checks that it is readable, sets its access to READABLE and
 * pushes the same object back.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.AccessControlled;

class ReadOnlyOperator extends Operator {
    ReadOnlyOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        AccessControlled obj=ctx.popAccessControlled();
        obj.checkRead();
        obj.setAccess(AccessControlled.READABLE);
        ctx.push(obj);
    }
}
