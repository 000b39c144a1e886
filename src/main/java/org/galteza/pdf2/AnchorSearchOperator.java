/*
 * Tests whether the second string on the stack starts with the top string, then pushes either the
 * remainder, the matched prefix and true, or the unchanged string and false.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.PostScript.Context;
import org.galteza.pdf2.PostScript.Operator;
import org.galteza.pdf2.PostScript.PSString;

class AnchorSearchOperator extends Operator {
    AnchorSearchOperator(String name) {
        super(name);
    }
    public void run(Context ctx) {
        PSString seek=ctx.popString();
        PSString s=ctx.popString();
        int n=seek.length();
        // If seek is longer than s, the loop fails once i passes the end of s; an empty seek
        // matches at once.
        for(int i=0;i<n;i++) {
            if(i>=s.length()||s.get(i)!=seek.get(i)) {
                ctx.push(s);
                ctx.push(false);
                return;
            }
        }
        ctx.push(s.substring(n,s.length()-n));
        ctx.push(s.substring(0,n));
        ctx.push(true);
    }
}
