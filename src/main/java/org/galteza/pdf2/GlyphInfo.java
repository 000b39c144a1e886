/*
 * Pairs a Unicode value with the CID of its glyph. It also records whether PDFFont treats that
 * value as ignorable, and keeps a settable flag.
 */
package org.galteza.pdf2;

/*
 * A Unicode value along with the CID of its glyph.
 */
class GlyphInfo {
    protected final int uni;
    protected final boolean invisible;
    protected int cid;
    private boolean flagged;

    GlyphInfo(int uni, int cid) {
        this.uni = uni;
        this.cid = cid;
        this.invisible = PDFFont.isIgnorable(uni);
    }

    GlyphInfo(GlyphInfo orig) {
        this.uni = orig.uni;
        this.cid = orig.cid;
        // The flag is not copied, so it starts false in the copy.
        this.invisible = orig.invisible;
    }

    void setFlagged(boolean flag) {
        this.flagged = flag;
    }
    boolean getFlagged() {
        return flagged;
    }

    boolean isUnmapped() {
        // A CID of -1 marks a value that has no glyph.
        return cid == -1;
    }

    @Override
    public String toString() {
        // Printable ASCII is shown quoted, such as 'A'; other values appear as hex and CID, for
        // example U+2014:5.
        if (uni >= 32 && uni <= 127) {
            return "'" + (char)uni + "'";
        }
        return "U+"+Integer.toHexString(uni)+":"+Integer.toString(cid);
    }
}
