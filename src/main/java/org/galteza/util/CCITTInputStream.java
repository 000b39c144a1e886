/*
 * Decodes a CCITT fax bitstream into packed rows of one bit per pixel, most significant bit first,
 * served through the InputStream read methods. The bitstream can be Group 3 one-dimensional, mixed
 * 1D/2D with tagged EOLs, or Group 4. A static initializer builds three prefix-tree lookup tables
 * (white runs, black runs, 2D modes) and a run-length table, all keyed by the token numbers that
 * readCode returns. When a read finds the buffered row used up, decodeRow swaps the current and
 * reference rows and decodes into the cleared current row. Decoding paints black runs with
 * setBlackRun and consults the previous row through isRefWhite. A row that does not reach full
 * width ends the stream; reset rebinds the decoder to new input and clears all row state.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream which decodes data encoded with the CCITT Group 3 (1D or mixed 1D/2D)
 * or Group 4 fax algorithms, returning the decoded bitmap one row at a time.
 */
public final class CCITTInputStream extends InputStream implements ResettableFilterInputStream {
    
    private final boolean taggedEol, group4, byteAlign, reverseBits, blackIsOne;
    private final int width, rowLimit;
    /**
     * Group 3 mode flag that persists from one row to the next; only a tagged EOL bit changes it.
     */
    private boolean inTwoD;
    /**
     * bytesAvailable counts bytes of currentRow not yet handed out; rowCount counts rows decoded
     * to full width and is checked against rowLimit.
     */
    private int bytesAvailable, rowCount;
    private int readPos;
    /**
     * Row buffers of (width + 7) / 8 bytes, 1 bits meaning black; decodeRow swaps them so the last
     * decoded row becomes the reference for 2D modes.
     */
    private byte[] currentRow;
    private byte[] refRow;
    private BitStreamInputStream bits;

    /**
     * bitMasksHigh selects a single pixel within a byte; bitMasksLow[n] covers pixel n through the
     * end of the byte.
     */
    private static final byte[] bitMasksHigh = { (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
    private static final byte[] bitMasksLow = { (byte)0xff, 0x7f, 0x3f, 0x1f, 0x0f, 0x07, 0x03, 0x01 };
    /**
     * Indexed by prefix-tree position (see codeToIndex); a slot holds token + 1, so 0 means no
     * code ends at that node.
     */
    private static final short[] modeCodes, blackCodes, whiteCodes;
    /**
     * Maps a run token to the pixel count it stands for.
     */
    private static final int[] runLengths;

    // Tokens returned by readCode
    private static final int EOL       = 155;
    /**
     * EOL and BLACK_EOL are the positions of the two EOL entries in the codes array below; PASS
     * through LEFT3 are codes.length (197) plus the position in extCodes, so V0 is 199 and has no
     * constant of its own.
     */
    private static final int BLACK_EOL = 183;
    private static final int PASS      = 197;
    private static final int HORIZ     = 198;
    private static final int RIGHT1    = 200;
    private static final int RIGHT2    = 201;
    private static final int RIGHT3    = 202;
    private static final int LEFT1     = 203;
    private static final int LEFT2     = 204;
    private static final int LEFT3     = 205;
        
    static {
        // Each entry is (code length << 16) | code bits, left-aligned in the low 16 bits
        int[] codes = {           
            // white terminating codes
            537856, 400384, 290816, 294912, 307200, 311296, 319488, 323584, 366592, 368640, 342016, 344064,
            401408, 396288, 446464, 447488, 436224, 437248, 478720, 464896, 462848, 470528, 460288, 460800, 479232,
            480768, 468480, 477184, 471040, 524800, 525056, 530944, 531200, 528896, 529152, 529408, 529664, 529920,
            530176, 534528, 534784, 535040, 535296, 535552, 535808, 525312, 525568, 526848, 527104, 545280, 545536,
            545792, 546048, 533504, 533760, 546816, 547072, 547328, 547584, 543232, 543488, 537088, 537344, 537600,
            // black terminating codes
            658880, 212992, 180224, 163840, 221184, 274432, 270336, 333824, 398336, 397312, 460800, 461312, 462336,
            525312, 526080, 592896, 656832, 656896, 655872, 724192, 724224, 724352, 722656, 722176, 721632, 721664,
            789664, 789680, 789696, 789712, 788096, 788112, 788128, 788144, 789792, 789808, 789824, 789840, 789856,
            789872, 788160, 788176, 789920, 789936, 787776, 787792, 787808, 787824, 788032, 788048, 787744, 787760,
            787008, 787312, 787328, 787056, 787072, 787840, 787856, 787120, 787136, 787872, 788064, 788080,
            // white make-up codes
            382976,
            364544, 416768, 486912, 538112, 538368, 549888, 550144, 550912, 550656, 615936, 616064, 616704, 616832,
            616960, 617088, 617216, 617344, 617472, 617600, 617728, 617856, 609280, 609408, 609536, 417792, 609664,
            // EOL
            786448,
            // black make-up codes
            656320, 789632, 789648, 787888, 787248, 787264, 787280, 852832, 852840, 852560, 852568, 852576,
            852584, 852880, 852888, 852896, 852904, 852912, 852920, 852624, 852632, 852640, 852648, 852688, 852696,
            852768, 852776,
            // EOL
            786448,
            // extended make-up codes, shared by both colours
            721152, 721280, 721312, 786720, 786736, 786752, 786768, 786784, 786800, 786880,
            786896, 786912, 786928
        };
        whiteCodes = new short[8320];
        blackCodes = new short[8320];
        modeCodes  = new short[8320];
        int maxindex = 0;
        // The loop index is the token: 0–63 white terminating, 64–127 black terminating, 128–154
        // white make-up, 155 EOL, 156–182 black make-up, 183 BLACK_EOL, 184–196 extended make-up.
        for (short i=0; i<codes.length; i++) {
            int len = codes[i] >> 16;
            int index = codeToIndex(codes[i] & 0xffff, len);
            // White table takes white terminating, white make-up, EOL and the extended codes; the
            // black table takes black terminating and everything from 156 on, so extended make-up
            // codes decode in either colour.
            if (i < 64 || (i >= 128 && i < 156) || i >= 184) { whiteCodes[index] = (short)(i+1); }
            if ((i >= 64 && i < 128) || i >= 156) { blackCodes[index] = (short)(i+1); }
            if (index > maxindex) { maxindex = index; }
        }
        
        // pass, horizontal, V0, VR1, VR2, VR3, VL1, VL2, VL3, EOL, EOL
        int[] extCodes = {
            266240, 204800, 98304, 221184, 396288, 460288, 212992, 395264, 459776, 786448, 786448
        };
        for (short i=0; i<extCodes.length; i++) {
            int len = extCodes[i] >> 16;
            int index = codeToIndex(extCodes[i] & 0xffff, len);
            // Mode tokens start right after the last run token, so they never collide with run
            // tokens in runLengths or isMakeUpCode.
            modeCodes[index] = (short)(i + codes.length + 1);
            if (index > maxindex) { maxindex = index; }
        }
        
        // EOL, with or without one leading fill bit, is recognised in every table
        whiteCodes[4097] = blackCodes[4097] = modeCodes[4097] = EOL + 1;
        whiteCodes[8193] = blackCodes[8193] = modeCodes[8193] = EOL + 1;
        
        // Sized for tokens 0–197; entries for EOL, BLACK_EOL and PASS stay 0, so adding them to a
        // position changes nothing.
        runLengths = new int[198];
        for (int i=0; i<64; i++) {
            // Terminating codes: token 37 gives 37 white pixels, token 101 gives 37 black pixels.
            runLengths[i + 64] = runLengths[i] = i;
        }
        for (int i=128; i<155; i++) {
            // Make-up lengths run 64, 128, … 1728; the black copy sits 28 slots higher, for
            // example token 156 also gives 64.
            runLengths[i] = runLengths[i+28] = (i-127)*64;
        }
        for (int i=184; i<197; i++) {
            // Extended make-up lengths run from 1792 to 2560 in steps of 64.
            runLengths[i] = 1792 + (i-184)*64;
        }
    }
    
    /**
     * Create a CCITTInputStream, with all the decoding parameters as specified in the PDF
     * specification.
     */
    public CCITTInputStream(InputStream in, int width, boolean group4, boolean byteAlign, boolean taggedEol, boolean reverseBits, boolean blackIsOne) {
        // A rowLimit of 0 means rows are decoded until the data runs out.
        this(in, width, group4, byteAlign, taggedEol, reverseBits, blackIsOne, 0);
    }

    /**
     * Create a CCITTInputStream, with all the decoding parameters as specified in the PDF
     * specification, plus the <tt>rowLimit</tt> parameter which sets the maximum numbers of rows
     * to read from the stream, or 0 for no limit.
     */
    public CCITTInputStream(InputStream in, int width, boolean group4, boolean byteAlign, boolean taggedEol, boolean reverseBits, boolean blackIsOne, int rowLimit) {
        this.reverseBits = reverseBits;
        this.byteAlign = byteAlign;
        this.taggedEol = taggedEol;
        this.group4 = group4;
        this.width = width;
        this.blackIsOne = blackIsOne;
        this.rowLimit = rowLimit;
        // Each readBitField call returns one bit, because the field size is set to 1.
        bits = new BitStreamInputStream(in, reverseBits);
        bits.setBitFieldSize(1);
        currentRow = new byte[(width + 7)>>3];
        refRow = new byte[(width + 7)>>3];
    }

    /**
     * Zeroing both rows makes the first reference row all white; inTwoD returns to 1D so a new
     * Group 3 stream starts in one-dimensional mode.
     */
    public void reset(InputStream in) {
        bits = new BitStreamInputStream(in, reverseBits);
        bits.setBitFieldSize(1);
        for (int i=0; i<currentRow.length; i++)
            refRow[i] = currentRow[i] = 0;
        rowCount = bytesAvailable = readPos = 0;
        inTwoD = false;
    }

    public void close() throws IOException {
        bits.close();
    }
    
    /**
     * Decodes a new row only when the previous one is fully consumed and the row limit is not
     * reached; a failed decode leaves bytesAvailable at 0, so -1 is returned.
     */
    public int read() throws IOException {
        if (bytesAvailable == 0 && (rowLimit == 0 || rowCount < rowLimit))
            decodeRow();
        if (bytesAvailable == 0)
            return -1;
        // With blackIsOne set, each byte is inverted on the way out of the buffer.
        int c = blackIsOne ? (~currentRow[readPos]) : currentRow[readPos];
        // Wraps to 0 after the last byte, so the next decoded row is read from its start.
        readPos = (readPos + 1) % currentRow.length;
        bytesAvailable--;
        return c & 0xff;
    }
    
    /**
     * Returns at most the rest of the current row, never spanning two rows; a short count does not
     * mean end of stream.
     */
    public int read(byte[] data, int off, int len) throws IOException {
        if (bytesAvailable == 0 && (rowLimit == 0 || rowCount < rowLimit))
            decodeRow();
        if (bytesAvailable == 0)
            return -1;
        int writelen = len < bytesAvailable ? len : bytesAvailable;
        System.arraycopy(currentRow, readPos, data, off, writelen);
        if (blackIsOne) {
            // XOR with all ones inverts each copied byte, matching the inversion in read().
            for (int i=off; i<off+writelen; i++)
                data[i] ^= 0xffffffff;
        }
        readPos = (readPos + writelen) % currentRow.length;
        bytesAvailable -= writelen;
        return writelen;
    }
    
    /**
     * The previous row is kept as the reference line before the current buffer is cleared, because
     * the 2D modes read it through isRefWhite.
     */
    private void decodeRow() throws IOException {
        {   
            byte[] temp = currentRow;
            currentRow = refRow;
            refRow = temp;
            for (int i=0; i<currentRow.length; i++) {
                currentRow[i] = 0;
            }
        }
        boolean success = group4 ? decodeGroup4Row() : decodeMixedRow();
        // On failure bytesAvailable stays 0 and rowCount is not advanced, so both read methods
        // report end of stream.
        if (success) {
            bytesAvailable = currentRow.length;
            rowCount++;
        }
    }

    /**
     * Read the next code from the bitstream by walking the given prefix tree
     * table, returning its token or -1 at the end of the stream.
     */
    private final int readCode(short[] table) throws IOException {
        // bits_avail collects the bits read so far as a number, so it stays 0 only while every bit
        // has been zero.
        int code = 1, bits_avail = 0;
        int bits_read;
        do {
            bits_read = bits.readBitField();
            bits_avail = (bits_avail<<1) + bits_read;
            if (bits_read < 0)
                return -1;
            // Moves to a child node: code becomes 2 × code + bit; bits 0,1,1 lead from 1 to 2, 5,
            // then 11, the same index codeToIndex builds.
            code = code + (bits_read == 0 ? code : code + 1);
            if (table[code] != 0)
                return table[code] - 1;
        }
        while (code * 2 < table.length);
        if (bits_avail == 0) {
            // Only zeroes so far: treat as fill bits before an EOL
            for (int j=0; j<18; j++) {
                // Up to 18 further bits are scanned for the 1 that ends an EOL; any 1 found
                // returns EOL.
                if (bits.readBitField() == 1)
                    return EOL;
            }
        }
        throw new IOException("TIFF: Corrupt CCITT stream: unrecognized token");
    }

    /**
     * Decode a Group 4 row into "currentRow", return TRUE
     * if the row was decoded to its full width
     */
    private boolean decodeGroup4Row() throws IOException {
        boolean white = true;
        // a0 starts at -1, the imaginary pixel before the row, which isRefWhite treats as white.
        int a0=-1, a1=0, a2=0, b1=0, b2=0, color=0;
        while (a0 < width) {
            int token = readCode(modeCodes);
            // Running out of data or meeting an EOL ends the row, which then counts as complete
            // only if a0 already equals width.
            if (token < 0 || token == EOL) {
                break;
            }
            // Horizontal mode: two runs follow, the first in the current colour and the second in
            // the other colour.
            if (token == HORIZ) {
                if (a0<0)
                    a0 = 0;
                int curpos = a0;
                for (;;) {
                    // Make-up codes add to curpos and the loop goes on until a terminating code; a
                    // white run of 100 reads 64 and then 36.
                    color = readCode(white ? whiteCodes : blackCodes);
                    if (color < 0) {
                        System.err.println("WARNING: Unexpected token at col "+a0+" row "+rowCount);
                        curpos = width;
                        break;
                    }
                    curpos += runLengths[color];
                    if (!isMakeUpCode(color)) break;
                }
                // An EOL read from a colour table has run length 0 and is not a make-up code, so
                // it breaks the loop and lands here.
                if (color == EOL) {
                    throw new IOException("Unexpected EOL");
                }
                white = !white;
                int newpos = curpos;
                for (;;) {
                    color = readCode(white ? whiteCodes : blackCodes);
                    if (color < 0) {
                        System.err.println("WARNING: Unexpected token at col "+a0+" row "+rowCount);
                        newpos = width;
                        break;
                    }
                    newpos += runLengths[color];
                    if (!isMakeUpCode(color)) break;
                }
                if (color == EOL) {
                    throw new IOException("Unexpected EOL");
                }
                // After the flip, white means the second run is white and the first was black;
                // e.g. a0 = 10, 5 white then 3 black gives curpos 15, newpos 18 and paints 15–18.
                if (white)
                    setBlackRun(a0, curpos);
                else
                    setBlackRun(curpos, newpos);
                a0 = newpos;
            }
            else if (token == PASS) {
                // Pass mode: the first scan finds b1, the first reference-line pixel after a0
                // whose colour changes from the current colour to the other.
                boolean last = isRefWhite(a0);
                a1 = a0+1;
                while (a1 < width) {
                    boolean b = isRefWhite(a1);
                    if (last == white && b != white) {
                        break;
                    }
                    last = b;
                    a1++;
                }
                // The second scan continues from b1 to the next change back to the current colour,
                // so b1 ends up holding b2; width stands in when no change is found.
                b1 = a1;
                last = isRefWhite(b1);
                b1++;
                while (b1 < width) {
                    boolean b = isRefWhite(b1);
                    if (last != white && b == white) {
                        break;
                    }
                    last = b;
                    b1++;
                }
                if (!white) {
                    setBlackRun(a0, b1);
                }
                a0 = b1;
                // This flip and the one at the end of the loop cancel, so pass mode keeps the
                // current colour.
                white = !white;
            }
            else {
                // Vertical modes: locate b1 as in pass mode, then shift it by the coded offset; V0
                // matches no case and keeps b1 unchanged.
                boolean last = isRefWhite(a0);
                a1 = a0+1;
                while (a1 < width) {
                    boolean b = isRefWhite(a1);
                    if (last == white && b != white) {
                        break;
                    }
                    last = b;
                    a1++;
                }
                switch (token) {
                case LEFT3:  a1 += -3; break;
                case LEFT2:  a1 += -2; break;
                case LEFT1:  a1 += -1; break;
                case RIGHT1: a1 += 1;  break;
                case RIGHT2: a1 += 2;  break;
                case RIGHT3: a1 += 3;  break;
                }
                if (!white) {
                    setBlackRun(a0, a1);
                }
                a0 = a1;
            }
            // Each mode ends with a colour change; horizontal and pass modes have already flipped
            // once, so their net colour is unchanged.
            white = !white;
        }
        if (a0 != width && a0 != -1) {
            System.err.println("WARNING: Unexpected EOL at "+a0+"/"+rowCount);
        }
        // Skips fill bits until the bit position is a multiple of 8, so the next row starts on a
        // byte boundary.
        if (byteAlign) {
            while ((bits.tell() % 8) != 0) {
                bits.readBitField();
            }
        }       
        // A position beyond width, for example after a right shift near the edge, also ends the
        // loop but is not a full row.
        return a0 == width;
    }

    /**
     * Decode a Group 3 (1D or 2D) row into "currentRow", return TRUE
     * if the row was decoded to its full width
     */
    private boolean decodeMixedRow() throws IOException {
        boolean white = true;
        boolean stop=false;
        int a0=-1, a1=0, a2=0, b1=0, b2=0, color=0;
        // Holds make-up lengths in 1D mode until the terminating code of the same run arrives.
        int skip = 0;
        while (!stop) {
            int token;
            // In 2D mode a row ends only at an EOL, whose tag bit picks the mode of the next row;
            // a 1D row ends once a0 reaches width.
            if (inTwoD) {
                token = readCode(modeCodes);
            }
            else {
                token = readCode(white ? whiteCodes : blackCodes);
            }
            if (token < 0) {
                break;
            }
            if (token == EOL || token == BLACK_EOL) {
                // An EOL before any data in 1D mode is a leading EOL, otherwise it ends the row
                stop = inTwoD || a0 >= 0;
                // Moving a0 from -1 to 0 means a further EOL in 1D mode satisfies a0 >= 0 and ends
                // the row.
                if (!inTwoD)
                    a0 = 0;
                if (taggedEol) {
                    // The bit after a tagged EOL picks the coding: 0 selects 2D and 1 selects 1D,
                    // starting with whatever is read next.
                    inTwoD = bits.readBitField() == 0;
                }
            }
            else if (inTwoD) {
                // Same two-run horizontal handling as in decodeGroup4Row, including make-up
                // accumulation and the EOL check.
                if (token == HORIZ) {
                    if (a0<0)
                        a0 = 0;
                    int curpos = a0;
                    for (;;) {
                        color = readCode(white ? whiteCodes : blackCodes);
                        if (color < 0) {
                            System.err.println("WARNING: Unexpected token at col "+a0+" row "+rowCount);
                            curpos = width;
                            break;
                        }
                        curpos += runLengths[color];
                        if (!isMakeUpCode(color)) break;
                    }
                    if (color == EOL) {
                        throw new IOException("Unexpected EOL");
                    }
                    white = !white;
                    int newpos = curpos;
                    for (;;) {
                        color = readCode(white ? whiteCodes : blackCodes);
                        if (color < 0) {
                            System.err.println("WARNING: Unexpected token at col "+a0+" row "+rowCount);
                            newpos = width;
                            break;
                        }
                        newpos += runLengths[color];
                        if (!isMakeUpCode(color)) break;
                    }
                    if (color == EOL) {
                        throw new IOException("Unexpected EOL");
                    }
                    if (white)
                        setBlackRun(a0, curpos);
                    else
                        setBlackRun(curpos, newpos);
                    a0 = newpos;
                }
                else if (token == PASS) {
                    // Pass mode: find b1, then b2, paint up to b2 if the colour is black, and keep
                    // the colour.
                    boolean last = isRefWhite(a0);
                    a1 = a0+1;
                    while (a1 < width) {
                        boolean b = isRefWhite(a1);
                        if (last == white && b != white)
                            break;
                        last = b;
                        a1++;
                    }
                    b1 = a1;
                    last = isRefWhite(b1);
                    b1++;
                    while (b1 < width) {
                        boolean b = isRefWhite(b1);
                        if (last != white && b == white)
                            break;
                        last = b;
                        b1++;
                    }
                    if (!white) {
                        setBlackRun(a0, b1);
                    }
                    a0 = b1;
                    white = !white;
                }
                else {
                    // Vertical modes: b1 from the reference row, shifted by the token's offset,
                    // becomes the new a0.
                    boolean last = isRefWhite(a0);
                    a1 = a0+1;
                    while (a1 < width) {
                        boolean b = isRefWhite(a1);
                        if (last == white && b != white) {
                            break;
                        }
                        last = b;
                        a1++;
                    }
                    switch (token) {
                    case LEFT3:  a1 += -3; break;
                    case LEFT2:  a1 += -2; break;
                    case LEFT1:  a1 += -1; break;
                    case RIGHT1: a1 += 1;  break;
                    case RIGHT2: a1 += 2;  break;
                    case RIGHT3: a1 += 3;  break;
                    }
                    if (!white) {
                        setBlackRun(a0, a1);
                    }
                    a0 = a1;
                }
                white = !white;
            }
            else {
                // 1D mode: tokens are run codes; make-up tokens (128 and above) only add to skip.
                skip += runLengths[token];
                if (a0<0) {
                    a0 = 0;
                }
                // A terminating code (below 128) completes the run: paint it if black, advance a0
                // and switch colour.
                if (token < 128) {
                    if (!white) {
                        setBlackRun(a0, a0 + skip);
                    }
                    a0 += skip;
                    skip = 0;
                    white = !white;
                    // Reaching or passing width ends a 1D row without waiting for an EOL.
                    stop = a0 >= width;
                }
            }
        }
        
        if (a0 != width && a0 != -1) {
            System.err.println("WARNING: Unexpected EOL at "+a0+"/"+rowCount);
        }
        
        if (byteAlign) {
            while ((bits.tell() % 8) != 0) {
                bits.readBitField();
            }
        }
        
        return a0 == width;
    }
    
    /**
     * Set the pixels from a0 (inclusive) to a1 (exclusive)
     * in the current row.
     */
    private final void setBlackRun(int a0, int a1) {
        // Clamping to 0..width lets callers pass a0 = -1 or a shifted position past the row end.
        if (a0 < 0)
            a0 = 0;
        if (a1 > width)
            a1 = width;
        int len = a1 - a0;
        if (len <= 0)
            return;
        // Partial leading byte: bitMasksLow[bit] covers pixel bit to the byte end; if the run ends
        // in the same byte its tail is cut off. For a0 = 3, a1 = 6 the mask is 0x1f & ~0x03 =
        // 0x1c.
        int bit = a0 & 7;
        if (bit != 0) {
            int mask = (int)bitMasksLow[bit];
            if (bit + len < 8)
                mask = mask & ~((int)bitMasksLow[bit + len]);
            currentRow[a0>>3] = (byte)(currentRow[a0>>3] | mask);
            len -= 8 - bit;
            a0 += 8 - bit;
        }
        // Whole bytes inside the run are filled directly.
        while (len > 7) {
            currentRow[a0>>3] = (byte)0xff;
            len -= 8;
            a0 += 8;
        }
        if (len > 0)
            currentRow[a0>>3] = (byte)(currentRow[a0>>3] | ~bitMasksLow[len]);
    }

    /**
     * Return TRUE if this position is white in the reference
     * line.
     */
    private final boolean isRefWhite(int a0) {
        // Positions outside the row count as white, which covers a0 = -1 and the scans that reach
        // width.
        if (a0 < 0 || a0 >= width) {
            return true;
        }
        else {
            return (refRow[a0>>3] & bitMasksHigh[a0&7]) == 0;
        }
    }

    /**
     * True for make-up codes, false for non-makeup codes
     */
    private static final boolean isMakeUpCode(int code) {
        // Covers white make-up (128–154), black make-up (156–182) and extended make-up (184–196);
        // it is only given tokens from the colour tables.
        return (code >= 128 && code < EOL) || (code > EOL && code != BLACK_EOL);
    }
    
    /**
     * Convert the top "len" bits of a 16-bit code to an index in the prefix
     * tree, using a leading 1 to mark the length of the code
     */
    private static final int codeToIndex(int bits, int len) {
        String codestr = "";
        int mask = 0x8000;
        int index = 1;
        for (int i=0; i<len; i++) {
            boolean b = (bits & mask) == 0;
            codestr += b ? '0' : '1';
            // The index starts at 1 as a length marker and gains one bit per step, so a 3-bit code
            // 011 gives 1, 2, 5, 11, and codes of different lengths never share a slot.
            index = (index<<1)+(b ? 0 : 1);
            mask >>= 1;
        }
        return index;
    }
}
