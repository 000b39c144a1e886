/*
 * Implements an operator that pops a length and pushes a new string of that many zero bytes.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSString;

class StringAllocOperator extends Operator {
    StringAllocOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        // Java fills a new byte array with zeros. A negative length makes the array allocation
        // throw NegativeArraySizeException.
        ctx.push(new PSString(new byte[ctx.popInt()]));
    }
}
