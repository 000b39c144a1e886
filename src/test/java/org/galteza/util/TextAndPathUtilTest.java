package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Line breaking and bidi reordering used by LayoutBox, and the SimplePath outline. */
class TextAndPathUtilTest {

    @Test
    void breaksFallAfterSpacesNotInsideWords() {
        assertFalse(MetaString.canBreakBetween('a', 'b'));
        assertFalse(MetaString.canBreakBetween('a', ' '));
        assertTrue(MetaString.canBreakBetween(' ', 'b'));
        assertEquals("00ff10", MetaString.hex(new byte[] { 0, (byte)0xFF, 0x10 }));
    }

    @Test
    void hebrewIsReorderedIntoVisualOrder() {
        char[] chars = "ab \u05D0\u05D1\u05D2".toCharArray();
        assertEquals(0, BidiString.bidiStatus(chars, 0, chars.length));
        assertEquals(1, BidiString.bidiStatus("plain".toCharArray(), 0, 5));
        BidiString bs = new BidiString(chars, 0, chars.length);
        bs.bidi(Locale.ENGLISH);
        assertEquals(2, bs.getStatus());
        bs.changeInline();
        assertEquals("ab \u05D2\u05D1\u05D0", new String(chars));
    }

    // A sign with no base before it, here a visarga at the start, gets a dotted circle as its base
    @Test
    void indicSignAtStartGetsDottedCircle() {
        IndicString s = new IndicString("\u0903\u0915".toCharArray(), 0, 2);
        s.process();
        assertEquals(0x25CC, s.getUnicode(0));
        assertEquals(0x0903, s.getUnicode(1));
    }

    @Test
    void pathPrintsAsPdfOperators() {
        SimplePath p = new SimplePath();
        p.moveTo(0, 0);
        p.lineTo(10, 0);
        p.closePath();
        assertEquals("0.0 0.0 m 10.0 0.0 l h", p.toString());
    }

    // A zero on the diagonal needs a row swap: a permutation is inverted, and [0 1; 1 0] reduces
    // to the identity
    @Test
    void matrixWithZeroOnTheDiagonal() {
        Matrix inv = new Matrix(new double[][] { { 0, 1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } }).inverse();
        assertEquals("0.0  1.0  0.0  \n1.0  0.0  0.0  \n0.0  0.0  1.0  \n", inv.toString());
        Matrix rref = new Matrix(new double[][] { { 0, 1 }, { 1, 0 } }).getRREF();
        assertEquals("1.0  0.0  \n0.0  1.0  \n", rref.toString());
    }
}
