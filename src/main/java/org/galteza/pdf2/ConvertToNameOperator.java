/*
 * Pops a string and pushes a new name built from its text. The string's executable flag is copied,
 * so an executable string yields an executable name.
 */
package org.galteza.pdf2;

/**
 * Convert a string to a (possibly executable) name
 */

class ConvertToNameOperator extends PostScript.Operator {
    private final CoreExtension owner;
    ConvertToNameOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        PostScript.PSString ps = ctx.popString();
        PostScript.PSName pn = new PostScript.PSName(ps.asString());
        pn.setExecutable(ps.isExecutable());
        ctx.push(pn);
    }
}
