package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSDict;
import org.galteza.pdf2.PostScript.PostScriptException;

class RangeCheckOperator extends Operator {
    RangeCheckOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PostScriptException e=(PostScriptException)((PSDict)ctx.getSystemDict().get("$error")).map.get("javaexception");
        if(e==null)
            ((PSDict)ctx.getSystemDict().get("$error")).map.put("javaexception",new PostScriptException("rangecheck"));
        ctx.postScript.executeObject(ctx.getSystemDict().get("handleerror"),ctx);
    }
}
