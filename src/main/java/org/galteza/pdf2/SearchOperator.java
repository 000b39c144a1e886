/*
 * Implements search with a brute-force scan. Every start offset is compared byte by byte with the
 * seek string. The first full match splits the string into post, match and pre, pushed in that
 * order before true.
 */
package org.galteza.pdf2;

/**
 * <PRE>
 *   string seek search post match pre true
 *   string seek search string false
 * </PRE>
 * <P>
 * Operator for /search
 */
class SearchOperator extends PostScript.Operator {
    private final CoreExtension owner;
    SearchOperator(CoreExtension owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run(final PostScript.Context ctx) {
        final PostScript.PSString what = ctx.popString();
        final PostScript.PSString by = ctx.popString();
        // max is the number of start offsets to try. A 5-byte string searched for 2 bytes gives 4,
        // offsets 0 to 3. If the seek string is longer, max is zero or less and the scan is
        // skipped.
        final int max = by.length()-what.length()+1;
        final int wlength = what.length();
        for (int i=0;i<max;i++) {
            // An empty seek string never enters this loop, so it ends in the false branch.
            for (int j=0;j<wlength;j++) {
                if (by.get(i+j)!=what.get(j))
                    break;
                else if (j==wlength-1) {
                    ctx.push(by.substring(i+wlength,by.length()-i-wlength));
                    ctx.push(by.substring(i,wlength));
                    ctx.push(by.substring(0,i));
                    ctx.push(true);
                    return;
                }
            }
        }
        ctx.push(by);
        ctx.push(false);
    }
}
