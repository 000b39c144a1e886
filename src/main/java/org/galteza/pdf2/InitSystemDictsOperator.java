/*
 * Sets up the dictionary stack. systemdict is made readable, then globaldict and userdict from
 * systemdict are pushed onto the interpreter's dictionary stack.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;

class InitSystemDictsOperator extends Operator {
    InitSystemDictsOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSDict systemdict=ctx.getSystemDict();
        systemdict.setAccess(PostScript.AccessControlled.READABLE);
        ctx.script.dictStack.push(systemdict.get("globaldict"));
        // userdict is pushed after globaldict, so a name lookup reaches userdict before
        // globaldict.
        ctx.script.dictStack.push(systemdict.get("userdict"));
    }
}
