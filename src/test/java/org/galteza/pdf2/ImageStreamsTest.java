/*
 * Tests the stream wrappers that turn packed image data into one value per read: four-bit
 * unpacking with row padding and optional scaling, palette lookup, alpha insertion, a two-filter
 * chain with inversion, sixteen-bit Decode inversion with skipping, and a CMYK colour conversion.
 * Each test wraps an in-memory byte array and drains it through readAll, then compares every value
 * read with a hand-worked expected array.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.DecodeFilter;
import org.galteza.pdf2.bitmap.RawImage;
import org.junit.jupiter.api.Test;

/** The sample converters used when an image is decoded for display. */
class ImageStreamsTest {

    private static int[] readAll(InputStream in) throws IOException {
        int[] out = new int[64];
        int n = 0, c;
        while ((c = in.read()) >= 0) out[n++] = c;
        // Copies only the n values read, so assertArrayEquals also checks that the stream ended
        // after exactly the expected count.
        int[] r = new int[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    @Test
    void fourBitSamplesAreScaledAndRowsRealigned() throws IOException {
        // Rows of 3 four-bit samples take 2 bytes each; the last nibble of a row is padding.
        byte[] data = { (byte)0x0F, (byte)0x80, (byte)0xF0, (byte)0x0F };
        // Row one gives nibbles 0, F, 8 and row two F, 0, 0, with each trailing pad nibble
        // dropped. With scaling on, each nibble is multiplied by 17, so 8 becomes 136.
        assertArrayEquals(new int[] { 0, 255, 136, 255, 0, 0 }, readAll(new BitDepthInputStream(new ByteArrayInputStream(data), 4, 3, true)));
        // With scaling off, the same nibbles come back as their raw values 0 to 15.
        assertArrayEquals(new int[] { 0, 15, 8, 15, 0, 0 }, readAll(new BitDepthInputStream(new ByteArrayInputStream(data), 4, 3, false)));
    }

    @Test
    void fourBitPaletteIndicesExpandToTheirEntries() throws IOException {
        byte[] palette = new byte[16];
        for (int i = 0; i < 16; i++) palette[i] = (byte)(i * 17);
        // The bytes hold the indices 1, 15, 2 and 0. Since each palette entry is its index times
        // 17, these map to 17, 255, 34 and 0.
        assertArrayEquals(new int[] { 17, 255, 34, 0 }, readAll(new BitPackedInputStream(new ByteArrayInputStream(new byte[] { 0x1F, 0x20 }), palette, 16, 2, 4, 1)));
    }

    @Test
    void alphaIsInsertedAfterEachPixel() throws IOException {
        byte[] rgb = { 1, 2, 3, 4, 5, 6 };
        assertArrayEquals(new int[] { 1, 2, 3, 255, 4, 5, 6, 255 }, readAll(new AlphaPaddingInputStream(new ByteArrayInputStream(rgb), 3)));
    }

    @Test
    void invertedBilevelImageThroughFlateAndFaxDecodesInverted() throws IOException {
        // Filters 0x21: the image is Fax-encoded first, then deflated; the inversion is done once
        PDFStream s = new PDFStream();
        PDFDictionary d = s.getDict();
        d.put("Width", new PDFNumber(16));
        d.put("BitsPerComponent", new PDFNumber(1));
        d.putExtra("Invert", PDFBoolean.TRUE);
        PDFArray filters = new PDFArray(2);
        filters.add(new PDFName("FlateDecode"));
        filters.add(new PDFName("CCITTFaxDecode"));
        d.putExtra("SuggestedFilter", filters);
        PDFStreamWriter w = new PDFStreamWriter(s);
        w.getOutputStream().write(new byte[] { (byte)0xF0, 0x0F, (byte)0xFF, 0x00 });
        w.finish();
        // Each written byte reads back as its bitwise complement, which shows that the Invert flag
        // takes effect exactly once across both filters.
        assertArrayEquals(new int[] { 0x0F, 0xF0, 0x00, 0xFF }, readAll(s.getDecodedStream()));
    }

    @Test
    void sixteenBitSamplesAreDecodedWhole() throws IOException {
        // Decode [1 0] inverts each two-byte sample: 0x0000, 0xFFFF and 0x1234 become 0xFFFF, 0x0000 and 0xEDCB
        byte[] data = { 0, 0, (byte)0xFF, (byte)0xFF, 0x12, 0x34 };
        java.awt.color.ColorSpace gray = java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY);
        InputStream in = DecodeFilter.wrapDecode(new RawImage(new ByteArrayInputStream(data), 3, 1, 16, false, false, gray), new float[] { 1, 0 });
        assertArrayEquals(new int[] { 0xFF, 0xFF, 0, 0, 0xED, 0xCB }, readAll(in));
        in = DecodeFilter.wrapDecode(new RawImage(new ByteArrayInputStream(data), 3, 1, 16, false, false, gray), new float[] { 1, 0 });
        // skip counts output bytes, not samples, so skipping 3 removes FF, FF and the high byte 00
        // of the second sample.
        assertEquals(3, in.skip(3));
        assertArrayEquals(new int[] { 0, 0xED, 0xCB }, readAll(in));
    }

    @Test
    void cmykColoursConvertToRgb() {
        // Zero cyan and black with full magenta and yellow should give pure red: full red and no
        // green.
        java.awt.Color c = CMYKColorSpace.getColor(0, 1, 1, 0);
        assertEquals(255, c.getRed());
        assertEquals(0, c.getGreen());
    }
}
