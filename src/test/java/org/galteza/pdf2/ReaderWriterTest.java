/*
 * Checks the PDF reading and writing layers against in-memory bytes. Objects are tokenized and
 * parsed directly. Raw data is wrapped in a PDFStream whose Filter and DecodeParms entries choose
 * the decoder. Whole documents are rendered to a byte array and read back through PDFReader into a
 * new PDF. Some tests alter the rendered bytes, by prefixing junk or replacing the startxref
 * offset, to drive the reader's recovery paths.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.BackedInputStream;
import org.galteza.util.LZWOutputStream;
import org.junit.jupiter.api.Test;

class ReaderWriterTest {

    /**
     * Uses the library's own conversion, so test input is encoded the same way the parser and
     * writer encode strings.
     */
    private static byte[] bytes(String s) {
        return PDFObject.toBytes(s);
    }

    /**
     * Drains a stream to its end with the library copy routine, so decoder output can be compared
     * byte for byte.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copyStream(in, out);
        return out.toByteArray();
    }

    // The tokenizer and parser read every kind of object, with references left unresolved
    @Test
    void parseObjects() throws IOException {
        // Nothing is looked up in this empty table, so the reference 3 0 R can only come back as
        // an IndirectReference.
        XRefTable xref = new XRefTable();
        // In PDF terms the string is (a\)b), an escaped parenthesis inside a literal string, and
        // <4142> is a hex string for the bytes of "AB".
        PdfTokenizer tokens = new PdfTokenizer(BackedInputStream.getInstance(bytes(
            "<< /Type /Test /N 42 /A [1 2.5 (a\\)b) <4142>] /B true /R 3 0 R /Z null >>")));
        PDFDictionary d = (PDFDictionary)new ObjectParser(tokens, xref, null, null).readObject();
        assertTrue(d.getName("Type").equals("Test"));
        assertEquals(42, d.getNumber("N").intValue());
        PDFArray a = d.getArray("A");
        assertEquals(4, a.size());
        assertEquals(2.5f, a.getNumber(1).floatValue());
        assertArrayEquals(bytes("AB"), a.getString(3).getDecodedBytes());
        assertTrue(d.getBoolean("B").getValue());
        assertTrue(d.getRaw("R") instanceof IndirectReference);
        assertEquals(3, ((IndirectReference)d.getRaw("R")).getObjectNumber());
        // A key whose value is null counts as absent, so containsKey is false for it.
        assertFalse(d.containsKey("Z"));
    }

    // In literal strings a blank line is kept, a backslash joins only one line end, and a backslash before 8 gives a plain 8
    @Test
    void literalStringLineEnds() throws IOException {
        // The first string holds a, two newlines, b, backslash, 8. The second holds c, backslash,
        // newline, newline, d, so joining one line end leaves "c\nd".
        PdfTokenizer tokens = new PdfTokenizer(BackedInputStream.getInstance(bytes("[(a\n\nb\\8) (c\\\n\nd)]")));
        PDFArray a = (PDFArray)new ObjectParser(tokens, new XRefTable(), null, null).readObject();
        assertArrayEquals(bytes("a\n\nb8"), a.getString(0).getDecodedBytes());
        assertArrayEquals(bytes("c\nd"), a.getString(1).getDecodedBytes());
    }

    /**
     * The Filter name set here is what getDecodedStream reads to pick the decoder.
     */
    private static PDFStream stream(byte[] data, String filter) {
        PDFStream s = new PDFStream();
        s.setData(data, 0, data.length, null, 0, 0);
        s.getDict().put("Filter", new PDFName(filter));
        return s;
    }

    // Each decode filter gives back the original bytes
    @Test
    void decodeFilters() throws IOException {
        byte[] text = bytes("Hello, hello, hello PDF filters!");
        ByteArrayOutputStream flate = new ByteArrayOutputStream();
        OutputStream out = new DeflaterOutputStream(flate);
        out.write(text);
        // Closing the deflater writes its final block; without it flate would hold an incomplete
        // stream.
        out.close();
        assertArrayEquals(text, readAll(stream(flate.toByteArray(), "FlateDecode").getDecodedStream()));

        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        out = new LZWOutputStream(lzw);
        out.write(text);
        out.close();
        assertArrayEquals(text, readAll(stream(lzw.toByteArray(), "LZWDecode").getDecodedStream()));

        // Spaces are skipped and > marks the end of data, so 41 42 0a gives "AB\n".
        assertArrayEquals(bytes("AB\n"), readAll(stream(bytes("41 42 0a>"), "ASCIIHexDecode").getDecodedStream()));
        // The ASCII85 data ends with the ~> marker and is expected to decode to "test".
        assertArrayEquals(bytes("test"), readAll(stream(bytes("FCfN8~>"), "ASCII85Decode").getDecodedStream()));
        // A length byte of 253 repeats the next byte 257 - 253 = 4 times, giving "aaaa". A length
        // byte of 1 copies the next two bytes, "bc". 128 ends the data.
        assertArrayEquals(bytes("aaaabc"), readAll(stream(new byte[] { (byte)253, 'a', 1, 'b', 'c', (byte)128 }, "RunLengthDecode").getDecodedStream()));
    }

    // PNG "Up" prediction on two rows of three bytes
    @Test
    void pngPredictor() throws IOException {
        ByteArrayOutputStream flate = new ByteArrayOutputStream();
        OutputStream out = new DeflaterOutputStream(flate);
        // Each row is a PNG filter byte (2, Up) followed by Columns = 3 data bytes. Row one adds
        // to zeros and stays 1 2 3. Row two adds 1 1 1 to the row above, giving 2 3 4.
        out.write(new byte[] { 2, 1, 2, 3, 2, 1, 1, 1 });
        out.close();
        PDFStream s = stream(flate.toByteArray(), "FlateDecode");
        PDFDictionary parms = new PDFDictionary();
        parms.put("Predictor", new PDFNumber(12));
        parms.put("Columns", new PDFNumber(3));
        s.getDict().put("DecodeParms", parms);
        assertArrayEquals(new byte[] { 1, 2, 3, 2, 3, 4 }, readAll(s.getDecodedStream()));
    }

    // TIFF prediction on two rows of two 4-bit pixels of two colours, samples 1 2 3 4 and 15 0 5 5,
    // and on 16-bit samples
    @Test
    void tiffPredictorPackedAndWideSamples() throws IOException {
        ByteArrayOutputStream flate = new ByteArrayOutputStream();
        OutputStream out = new DeflaterOutputStream(flate);
        // A row is 2 pixels of 2 samples at 4 bits, so 2 bytes. Row one 1 2 2 2 becomes 1 2, then
        // 2+1 3 and 2+2 4. Row two 15 0 6 5 becomes 15 0, then 6+15 wrapped modulo 16 to 5, and
        // 5+0 = 5.
        out.write(new byte[] { 0x12, 0x22, (byte)0xF0, 0x65 });
        out.close();
        PDFStream s = stream(flate.toByteArray(), "FlateDecode");
        PDFDictionary parms = new PDFDictionary();
        parms.put("Predictor", new PDFNumber(2));
        parms.put("BitsPerComponent", new PDFNumber(4));
        parms.put("Colors", new PDFNumber(2));
        parms.put("Columns", new PDFNumber(2));
        s.getDict().put("DecodeParms", parms);
        assertArrayEquals(new byte[] { 0x12, 0x34, (byte)0xF0, 0x55 }, readAll(s.getDecodedStream()));
        // Two 16-bit pixels of two colours, samples 1 256 then 2 257
        flate = new ByteArrayOutputStream();
        out = new DeflaterOutputStream(flate);
        // Read big-endian, the samples are 1 256 1 1. Adding the previous pixel per colour gives 2
        // and 257, written as 0 2 1 1.
        out.write(new byte[] { 0, 1, 1, 0, 0, 1, 0, 1 });
        out.close();
        s = stream(flate.toByteArray(), "FlateDecode");
        // The same parms keep Colors 2 and Columns 2, so at 16 bits the eight bytes make a single
        // row.
        parms.put("BitsPerComponent", new PDFNumber(16));
        s.getDict().put("DecodeParms", parms);
        assertArrayEquals(new byte[] { 0, 1, 1, 0, 0, 2, 1, 1 }, readAll(s.getDecodedStream()));
    }

    private static byte[] render(PDF pdf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return out.toByteArray();
    }

    // A file written with object streams and a cross-reference stream reads back
    @Test
    void compressedXRefRoundTrip() throws IOException {
        PDF pdf = new PDF();
        pdf.newPage(200, 300);
        pdf.newPage(400, 500);
        pdf.setInfo("Title", "Compressed");
        // Requiring this feature makes the writer emit object streams and a cross-reference
        // stream; the reader's profile confirms it saw them.
        pdf.getBasicOutputProfile().setRequired(OutputProfile.Feature.CompressedXRef);
        byte[] data = render(pdf);
        PDFReader reader = new PDFReader(new ByteArrayInputStream(data));
        assertTrue(reader.getProfile().isSet(OutputProfile.Feature.CompressedXRef));
        PDF pdf2 = new PDF(reader);
        assertEquals(2, pdf2.getNumberOfPages());
        assertEquals("Compressed", pdf2.getInfo().get("Title"));
    }

    // A name holding delimiters is written escaped, so the file reads back
    @Test
    void nameWithDelimitersRoundTrip() throws IOException {
        PDF pdf = new PDF();
        pdf.newPage(200, 300);
        // < > { } are delimiters in PDF syntax, so this key only reads back if the writer escapes
        // those characters in the name.
        pdf.setInfo("A<B>{C}", "odd");
        assertEquals("odd", new PDF(new PDFReader(new ByteArrayInputStream(render(pdf)))).getInfo().get("A<B>{C}"));
    }

    // Offsets in a cross-reference stream count from the header, which may follow some junk
    @Test
    void compressedXRefAfterJunk() throws IOException {
        PDF pdf = new PDF();
        pdf.newPage(200, 300);
        pdf.getBasicOutputProfile().setRequired(OutputProfile.Feature.CompressedXRef);
        // The five bytes of junk shift every absolute position in the file, so the reader must
        // count offsets from where the header starts.
        String s = "junk\n" + PDFObject.fromBytes(render(pdf));
        assertEquals(1, new PDF(new PDFReader(new ByteArrayInputStream(bytes(s)))).getNumberOfPages());
    }

    // A wrong startxref offset is repaired by scanning the file for objects
    @Test
    void damagedXRefIsRebuilt() throws IOException {
        PDF pdf = new PDF();
        pdf.newPage(200, 300);
        String s = PDFObject.fromBytes(render(pdf));
        int i = s.lastIndexOf("startxref");
        // Everything from the last startxref on is replaced, so the only offset the reader finds
        // does not point at the cross-reference data.
        s = s.substring(0, i) + "startxref\n12\n%%EOF\n";
        PDFReader reader = new PDFReader(new ByteArrayInputStream(bytes(s)));
        // Recovery is reported through the profile rather than as an exception, and the scanned
        // objects still yield the one page.
        assertTrue(reader.getProfile().isSet(OutputProfile.Feature.FileIsDamaged));
        assertEquals(1, new PDF(reader).getNumberOfPages());
    }

    // Input that is no PDF at all is refused
    @Test
    void notAPdf() {
        // The constructor itself rejects the input, before any PDF is built from it.
        assertThrows(IOException.class, () -> new PDFReader(new ByteArrayInputStream(bytes("Just some text, not a PDF file at all\n"))));
    }
}
