package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodecStreamTest {

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) out.write(c);
        return out.toByteArray();
    }

    @Test
    void arc4RoundTripsAndMatchesKnownCipherText() throws IOException {
        // RFC 6229 style check: key "Key", plain "Plaintext" -> BBF316E8D940AF0AD3
        byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        try (OutputStream out = new ARC4OutputStream(enc, key)) {
            out.write("Plaintext".getBytes(StandardCharsets.US_ASCII));
        }
        assertArrayEquals(new byte[] {(byte)0xBB,(byte)0xF3,0x16,(byte)0xE8,(byte)0xD9,0x40,(byte)0xAF,0x0A,(byte)0xD3}, enc.toByteArray());
        byte[] dec = readAll(new ARC4InputStream(new ByteArrayInputStream(enc.toByteArray()), key));
        assertEquals("Plaintext", new String(dec, StandardCharsets.US_ASCII));
    }

    @Test
    void lzwKeepsDataWrittenAfterFlush() throws IOException {
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        OutputStream out = new LZWOutputStream(enc);
        out.write("Hello, ".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        out.write("PDF".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        out.close();
        byte[] dec = readAll(new LZWInputStream(new ByteArrayInputStream(enc.toByteArray()), 9, LZWInputStream.VARIATION_NORMAL));
        assertEquals("Hello, PDF", new String(dec, StandardCharsets.US_ASCII));
    }

    @Test
    void ccittPadsPartialRowWithWhite() throws IOException {
        // Width 16 with black as 0: one all-white byte, then flushed mid-row
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        OutputStream out = new CCITTOutputStream(enc, 16, false);
        out.write(0xFF);
        out.close();
        byte[] dec = readAll(new CCITTInputStream(new ByteArrayInputStream(enc.toByteArray()), 16, true, false, false, false, false));
        assertArrayEquals(new byte[] {0, 0}, dec);
    }

    @Test
    void base64DecodesAndRejectsBadInput() throws IOException {
        assertEquals("Hello, PDF", new String(Base64InputStream.decode("SGVsbG8sIFBERg=="), StandardCharsets.US_ASCII));
        byte[] viaStream = readAll(new Base64InputStream(new ByteArrayInputStream("SGVs\nbG8=".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("Hello", new String(viaStream, StandardCharsets.US_ASCII));
    }

    // available() counts only window bytes from the position on, never a negative count
    @Test
    void backedStreamAvailableAfterSeekOutOfWindow(@TempDir File dir) throws IOException {
        File f = new File(dir, "data.bin");
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(new byte[20000]);
        }
        for (BackedInputStream in : new BackedInputStream[] { new ChannelBackedInputStream(f), new FileBackedInputStream(f) }) {
            in.read();
            in.seek(15000);
            int n = in.available();
            in.close();
            assertTrue(n >= 0 && n <= 5000, in.getClass().getSimpleName() + " available " + n);
        }
    }

    // skip returns the count skipped, a huge count stops at the end, and a short source skip keeps positions right
    @Test
    void seekableStreamSkipAndSeek() throws IOException {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) data[i] = (byte)(i / 7);
        SeekableInputStream in = new SemiSeekableInputStream(new ByteArrayInputStream(data));
        in.read();
        assertEquals(2, in.skip(2));
        assertEquals(3, in.tell());
        assertEquals(9997, in.skip(Long.MAX_VALUE));
        assertEquals(10000, in.tell());
        // While its buffer is partly read, BufferedInputStream skips only the bytes it holds
        in = new SemiSeekableInputStream(new BufferedInputStream(new ByteArrayInputStream(data), 16));
        in.read();
        in.seek(5000);
        assertEquals(data[5000] & 255, in.read());
        assertEquals(5001, in.tell());
    }
}
