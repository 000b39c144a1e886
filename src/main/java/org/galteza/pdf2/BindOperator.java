/*
 * Pops an executable array and processes it, along with every writable nested executable array,
 * through a first-in work list. Each executable name in these arrays that resolves to an operator
 * is replaced in place by that operator. Names that resolve to anything else are left as they are.
 */
package org.galteza.pdf2;

/**
 * Replace executable names that resolve to operators with those operators,
 * recursing into nested executable arrays
 */

class BindOperator extends PostScript.Operator {
    private final CoreExtension owner;
    BindOperator(CoreExtension ps, String name) {
        super(name);
        owner = ps;
    }
    public void run(PostScript.Context ctx) {
        java.util.List l = new java.util.ArrayList();
        l.add(ctx.popArray());
        while (!(l.isEmpty())) {
            PostScript.PSArray a = (PostScript.PSArray) (l.remove(0));
            for (int i = 0; i < a.size(); i++) {
                PostScript.PSObject po = a.get(i);
                if (po.isExecutable() && po instanceof PostScript.PSName) {
                    po = ctx.script.resolve((PostScript.PSName) po);
                    if (po instanceof PostScript.Operator) a.set(i, po);
                } else if (po instanceof PostScript.PSArray && po.isExecutable()) {
                    // If checkWrite throws, the nested array is read-only, so it is skipped and
                    // its names are left unbound.
                    try { ((PostScript.PSArray) po).checkWrite(); l.add(po); } catch (PostScript.PostScriptException pse) {}
                }
            }
        }
    }
}
