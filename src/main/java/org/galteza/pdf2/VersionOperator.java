/*
 * Pushes an integer derived from the PDF.VERSION string. Versions starting with "2." map to 200
 * plus a hundred times the number after "2."; any other string gives 0.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;

class VersionOperator extends Operator {
    VersionOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        String p=PDF.VERSION;
        if(p.startsWith("2.")) {
            float v=Float.parseFloat(p.substring(2));
            // For example, "2.5" parses 5, which gives 200+500=700.
            ctx.push(200+((int)(v*100)));
        } else
            ctx.push(0);
    }
}
