/*
 * Chooses among four forms of copy from the top operand's type name. An integer duplicates stack
 * entries. For arrays, dictionaries and strings, the top operand is the destination and the
 * operand beneath it is the source. Any other type raises typecheck.
 */
package org.galteza.pdf2;

/**
 * Copy a number of elements
 */

class CopyOperator extends PostScript.Operator {
    private final CoreExtension owner;
    CopyOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        String s = ctx.peekType(0);
        if (s == "integertype") {
            int n = ctx.popInt();
            // Each push deepens the originals by one, so peek(n-1) always reaches the next
            // original: a b 2 copy gives a b a b, and n of zero or less pushes nothing.
            for (int i = 0; i < n; i++) ctx.push(ctx.peek(n - 1));
        } else if (s == "arraytype") {
            PostScript.PSArray pa1 = ctx.popArray();
            PostScript.PSArray pa2 = ctx.popArray();
            for (int j = 0; j < pa2.size(); j++) pa1.set(j, pa2.get(j));
            // The pushed result is the destination trimmed to the source length, so destination
            // elements beyond that length stay out of it.
            ctx.push(pa1.subArray(0, pa2.size()));
        } else if (s == "dicttype") {
            PostScript.PSDict pd1 = ctx.popDict();
            PostScript.PSDict pd2 = ctx.popDict();
            // Destination keys that are also in the source are overwritten with the source's
            // values.
            for (java.util.Iterator it = pd2.keySet().iterator(); it.hasNext(); ) { final String key = (String) it.next(); pd1.put(key, pd2.get(key)); }
            ctx.push(pd1);
        } else if (s == "stringtype") {
            PostScript.PSString ps1 = ctx.popString();
            PostScript.PSString ps2 = ctx.popString();
            ps1.copyFrom(ps2);
            ctx.push(ps1);
        } else {
            throw new PostScript.PostScriptException("typecheck", s + "!=[arraytype|dicttype|stringtype|integertype]");
        }
    }
}
