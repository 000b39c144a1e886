/*
 * Matches element nodes whose name attribute equals a bind name captured when the matcher is
 * built.
 */
package org.galteza.pdf2;

import org.galteza.util.dom.NElement;
import org.galteza.util.dom.NNode;

class XfaFieldBinder$0 implements NElement.Matcher {
    final String val$fbindname;
    final XfaFieldBinder this$0;
    
    XfaFieldBinder$0(final XfaFieldBinder this$0, final String val$fbindname) {
        this.this$0 = this$0;
        this.val$fbindname = val$fbindname;
    }
    
    @Override
    public boolean matches(final NNode node) {
        return node instanceof NElement && this.namesMatch(this.val$fbindname, ((NElement)node).getAttribute("name"));
    }
    
    /**
     * Treats two nulls as equal; a null on one side only is no match.
     */
    private boolean namesMatch(final String s, final String s2) {
        return (s == null && s2 == null) || (s != null && s.equals(s2));
    }
}
