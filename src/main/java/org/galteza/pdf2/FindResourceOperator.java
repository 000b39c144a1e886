/*
 * Implements findresource. It pops the category name and then the key name, and asks the context
 * for the resource. If that returns null, it asks each registered extension in list order and
 * pushes the first non-null answer.
 */
package org.galteza.pdf2;

import java.util.ArrayList;

/**
 * <PRE>
 *   key category findresource instance
 * </PRE>
 * <P>
 * Operator for /findresource
 */
class FindResourceOperator extends PostScript.Operator {
    private final CoreExtension owner;
    FindResourceOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        final String cat = ctx.popName().get();
        final String key = ctx.popName().get();
        PostScript.PSObject resource = ctx.getResource(cat, key);
        if (resource==null) {
            // fall back to asking each registered extension
            for (final PostScript.Extension extn : (ArrayList<PostScript.Extension>)ctx.script.extensions) {
                if ((resource = extn.findResource(cat,key,ctx))!=null) {
                    ctx.push(resource);
                    return;
                }
            }
            // Reached only when the context and every extension return null. The message joins
            // category and key, so category Font with key F1 gives Font/F1.
            throw new PostScript.PostScriptException("undefinedresource", cat+"/"+key);
        }
        else
            ctx.push(resource);
    }
}
