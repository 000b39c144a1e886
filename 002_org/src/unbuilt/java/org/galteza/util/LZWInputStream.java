package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A LZW decoder.
 */
public final class LZWInputStream extends ByteQueueInputStream implements ResettableFilterInputStream
{
    /** Standard, no variations to the LZW scheme **/
    public static final byte VARIATION_NORMAL = 0;
    /** Early change in code length, as used by TIFF files **/
    public static final byte VARIATION_TIFF = 1;
    /** Deal with GIF-style blocks while reading, as used by GIF files **/
    public static final byte VARIATION_GIF = 2;

    private final int clearCode, endCode, firstCode, earlyChange, minCodeSize; 
    private final SparseArray<byte[]> dictionary;
    private int nextCode, prevCode, lastByte, codeSize;
    private BitStreamInputStream bits;
    private byte[] entry, prevToken;
    private boolean firstRead;
    private final boolean gif;

    /**
     * Create a new LZWInputStream. The LZW stream includes a byte that indicates how wide
     * the entries in the dictionary can grow (the range is 9-12 bits in PDF, 2-12 in GIF).
     * This byte is not removed from the stream by this decoder; the next bytes
     * decoded after the contructor is invoked will be the first of the compressed stream.
     */
    public LZWInputStream(InputStream in, int minCodeSize, byte variation) {
        this(in, minCodeSize, variation, 4096);
    }

    /**
     * Create a new LZWInputStream, as per {@link #LZWInputStream(InputStream, int, byte)}, but specifying
     * the size of the internal read buffer.
     */
    public LZWInputStream(InputStream in, int minCodeSize, byte variation, int bufsize) {
        super(in, bufsize);
        this.minCodeSize = minCodeSize;
        // TIFF widens the code one entry earlier than the normal scheme.
        earlyChange = variation == VARIATION_TIFF ? 2 : 1;
        // For minCodeSize 9, clearCode is 256 and endCode is 257.
        clearCode = 1 << (minCodeSize-1);
        endCode = clearCode + 1;
        firstCode = clearCode + 1;
        
        gif = variation == VARIATION_GIF;
        bits = new BitStreamInputStream(in, gif);
        dictionary = new SparseArray<byte[]>();
        bits.setBitFieldSize(minCodeSize);
        codeSize = minCodeSize;
        nextCode = resetDictionary();
        firstRead = true;
    }

    /**
     * Re-start decoding this stream from the previously-set minCodeSize, but re-using 
     * any internal buffers that have been created. This can be substantially quicker
     * than creating a new LZWInputStream object for each subsequent call.
     */
    public void reset(InputStream in) { 
        super.reset(in);
        dictionary.clear();
        bits = new BitStreamInputStream(in, gif);
        bits.setBitFieldSize(minCodeSize);
        codeSize = minCodeSize;
        nextCode = resetDictionary();
        firstRead = true;
    }
    
    protected void fillQueue(int count) throws IOException {
        if (firstRead) {
            // The first code of the stream only seeds prevCode and lastByte.
            lastByte = prevCode = bits.readBitField();
            firstRead = false;
        }
        // Whole entries are pushed, so count can go below zero and more bytes than requested may
        // be queued.
        while (count > 0) {
            int token = bits.readBitField();
            // A negative value means the bits ran out; whatever was already queued is kept.
            if (token < 0) {
                return;
            } else if (token == endCode) {
                return;
            } else if (token == clearCode) {
                codeSize = minCodeSize;
                bits.setBitFieldSize(codeSize);
                nextCode = resetDictionary();
                // Only the TIFF variation (earlyChange 2) reads the code after a clear here. The
                // others handle it in the normal path.
                if (earlyChange != 2) {
                    continue;
                }
                // With early change, store the last entry and read the first code after the clear directly
                dictionary.put(nextCode, entry);
                nextCode++;
                int next = bits.readBitField();
                if (next == endCode || next < 0) {
                    return;
                }
                byte[] first = dictionary.get(next);
                if (first == null) {
                    return;
                }
                push(first, 0, first.length);
                count -= first.length;
                prevCode = next;
                lastByte = first[0];
                continue;
            }
            entry = dictionary.get(token);
            // If prevCode has no entry, prevToken keeps its previous value.
            if (dictionary.get(prevCode)!=null) {
                prevToken = dictionary.get(prevCode);
            }
            if (entry == null && prevToken == null) {
                throw new IOException("Corrupt stream: Token and PrevToken both null");
            }
            // This is a code not yet in the dictionary. Its entry is the previous entry plus
            // lastByte.
            if (entry == null) {
                entry = new byte[prevToken.length+1];
                System.arraycopy(prevToken, 0, entry, 0, prevToken.length);
                entry[entry.length-1] = (byte)lastByte;
            }
            push(entry, 0, entry.length);
            count -= entry.length;
            lastByte = entry[0];
            // The new dictionary entry is the previous entry plus the first byte of the current
            // one.
            if (prevToken!=null) {
                entry = new byte[prevToken.length+1];
                System.arraycopy(prevToken, 0, entry, 0, prevToken.length);
                entry[entry.length-1] = (byte)lastByte;
            }
            dictionary.put(nextCode++, entry);
            // The width is capped at 12 bits. With codeSize 9 it grows to 10 at 511 entries
            // normally, or at 510 for TIFF.
            if (codeSize < 12 && dictionary.size() == (1 << codeSize) - earlyChange) {
                bits.setBitFieldSize(++codeSize);
            }
            prevCode = token;
        }
    }

    /**
     * Seeds one single-byte entry per code below clearCode, for example 256 entries for
     * minCodeSize 9.
     */
    private int resetDictionary() {
        dictionary.clear();
        for (int i = 0; i < clearCode; i++) {
            dictionary.put(i, new byte[] { (byte)i });
        }
        return firstCode;
    }
}
