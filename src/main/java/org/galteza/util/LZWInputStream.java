package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class for decompressing data via the LZW algorithm.
 * <p>
 * Three LZW variations are handled by this class, selected via the
 * <code>variation</code> and <code>initialCodeSize</code> parameters.
 */
public final class LZWInputStream extends ByteQueueInputStream implements ResettableFilterInputStream {

    /**
     * LZW variation - normal
     */
    public static final byte VARIATION_NORMAL = (byte)0;

    /**
     * LZW variation - TIFF
     */
    public static final byte VARIATION_TIFF = (byte)1;

    /**
     * LZW variation - GIF
     */
    public static final byte VARIATION_GIF = (byte)2;

    private final int clearCode;
    private final int endCode;
    private final int firstCode;
	private final int codeOffset;
    private final int initialCodeSize;
    private final boolean gif;

    private final SparseArray dictionary;


    // These change as we go
	
    private int nextCode;
	private int currentCodeSize;
    private int prevCode;
    private int lastByte;
	
	private BitStreamInputStream bitStream;
	private byte[] token;
	private byte[] prevToken;

    private boolean firstRead;
	
    /**
     * Create a new <tt>LZWInputStream</tt> to decompress data, setting 
     * the initial code size and the LZW variation, using the default buffer size.
     */
    public LZWInputStream(InputStream in, int initialCodeSize, byte variation) {
        this(in, initialCodeSize, variation, 4096);
    }

    /**
     * Create a new <tt>LZWInputStream</tt> to decompress data, setting the buffer size,
     * the initial code size and the LZW variation.
     */
    public LZWInputStream(InputStream in, int initialCodeSize,byte variation, int bufferSize) {
        super(in, bufferSize);
		this.initialCodeSize = initialCodeSize;
		// TIFF widens the code size one code sooner than the other variations.
		this.codeOffset = variation == VARIATION_TIFF ? 2 : 1;
        // Example: an initialCodeSize of 9 gives a clearCode of 256 and an endCode of 257.
        clearCode = (1 << (initialCodeSize - 1)) + 0;
        endCode = clearCode + 1;
        firstCode = clearCode + 1;
        gif = variation == VARIATION_GIF;
        bitStream = new BitStreamInputStream(in, gif);
        dictionary = new SparseArray();
		bitStream.setBitFieldSize(initialCodeSize);
        currentCodeSize = initialCodeSize;
		nextCode = resetDictionary();
        firstRead = true;
	}

    /**
     * Set the <tt>FilterInputStream</tt>'s wrapped <tt>InputStream</tt>.
     */
    public void reset(InputStream in) {
        super.reset(in);
        dictionary.clear();
        bitStream = new BitStreamInputStream(in, gif);
        bitStream.setBitFieldSize(initialCodeSize);
        currentCodeSize = initialCodeSize;
        nextCode = resetDictionary();
        firstRead = true;
    }
	
	protected void fillQueue(int minbytes) throws IOException {
        if (firstRead) {
            // The first code is taken as the starting prefix and as the last byte seen.
            prevCode = lastByte = bitStream.readBitField();
            firstRead = false;
        }
		int value;
        loop:
		while (minbytes > 0 && (value=bitStream.readBitField())>=0) {
			if (value == endCode) {
                // Found endCode
				break;
			}
			if (value != clearCode) {
                // Not the clear code, so it's a token
				token = (byte[])dictionary.get(value);
				if (dictionary.get(prevCode) != null) {
					prevToken = (byte[])dictionary.get(prevCode);
				}
                if (token == null && prevToken == null) {
                    throw new IOException("Corrupt stream: Token and PrevToken both null");
                }

				// Code not yet in the dictionary: it is the previous token plus that token's first
				// byte. That first byte is what lastByte still holds here.
				if (token == null) {
					token = new byte[prevToken.length+1];
					System.arraycopy(prevToken,0,token,0,prevToken.length);
					token[token.length-1] = (byte)lastByte;
				}

                push(token, 0, token.length);
                minbytes -= token.length;

				lastByte = token[0];
				if (prevToken != null) {
					// The new entry is the previous token plus the first byte of the current one.
					token = new byte[prevToken.length+1];
					System.arraycopy(prevToken,0,token,0,prevToken.length);
					token[token.length-1] = (byte)lastByte;
				}

				dictionary.put(nextCode++, token);

				if (currentCodeSize < 12) {
					// Dictionary size includes the single-byte seed entries. Example: at 9 bits
					// the width grows when the size reaches 511, or 510 for TIFF. Codes never go
					// past 12 bits.
					if (dictionary.size() == (1 << currentCodeSize) - codeOffset) {
						currentCodeSize++;
						bitStream.setBitFieldSize(currentCodeSize);
					}
				}
				prevCode = value;				
			} else {
                // It's the clear code, so start over
				currentCodeSize = initialCodeSize;
				bitStream.setBitFieldSize(currentCodeSize);
				nextCode = resetDictionary();
                // TIFF also reads the token following the clear code here
                if (codeOffset != 2) { // TIFF and nothing else
                    continue loop;
                }
                dictionary.put(nextCode,token);
                nextCode++;
				if ((value=bitStream.readBitField()) == endCode || value<0) break loop;
                byte[] extra = (byte[])dictionary.get(value);
                if (extra == null) break loop;
                push(extra, 0, extra.length);
                minbytes -= extra.length;
                prevCode = value;
                lastByte = extra[0];
			}
		}
	}

	private int resetDictionary() {
        dictionary.clear();
		// Seeds one single-byte entry for each code below clearCode.
		for (int i = 0; i < clearCode; i++) {
			byte[] b = new byte[1];
			b[0] = (byte)i;
			dictionary.put(i, b);
		}
		return firstCode;
	}
}
