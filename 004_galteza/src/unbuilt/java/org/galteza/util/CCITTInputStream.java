/*
 * Decodes CCITT fax-coded bits (1D G3 rows, G3 rows mixed with 2D rows, or pure 2D G4 rows) into
 * packed rows of pixels with one bit per pixel, taking the most significant bit first. Each read,
 * read(byte[]) or skip call that finds the current row used up calls decodeRow. decodeRow swaps
 * the two row buffers and runs decode1DRow or decode2DRow. Those methods pull tokens through
 * decodeToken from the static lookup tables, paint black runs into currentRow with fillRange, and
 * keep positions inside the row with clampColumn. The readers then hand out currentRow through
 * readPos and remainingBytes. Output ends when the given row count is reached, when a row fails to
 * complete, or once an end of block has been seen.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.log.BFOLogger;

/** 
 *<p>Decompresses content from a CCITT binary stream to an underlying raw bitmap.
 *Output may consist of multiple rows of the same length.
 *
 *<p>The raw data will be padded such that each row is rounded up to the nearest byte, with any unneeded
 *bits set to 0.
 *
 *<p>Use {@link #read(byte[],int,int) read(byte[])} wherever possible, as it copies whole runs of bytes at once.
 *
 *<p>If the CCITT stream is corrupt or damaged then a best-effort recovery will be made and
 *{@link #isDamaged()} will return true.
 *
 */

public final class CCITTInputStream extends InputStream implements ResettableFilterInputStream,DamageSensing {

    private static final BFOLogger logger = new BFOLogger("org.galteza.tiff");

    private final boolean endOfBlock; // If set, each EOL in a 1D stream is followed by a tag bit choosing 1D or 2D coding
    /**
     * Chooses decode2DRow for every row; when false, decode1DRow runs and the tag bit decides per
     * row.
     */
    private final boolean twoDimensional;
    private final boolean byteAligned;
    /**
     * Selects the bit order for the BitStreamInputStream, and is kept so that reset can build a
     * new one.
     */
    private final boolean lsbFirst;
    /**
     * When set, the readers invert each output byte and mask the padding bits of the last byte
     * back to 0.
     */
    private final boolean blackIs1;
    private final int columns;
    private final int rows;
    /**
     * Bytes per packed row, with the pixel count rounded up to whole bytes.
     */
    private final int rowBytes;
    /**
     * tagBit makes decode1DRow read mode codes instead of run codes; endOfBlockSeen stops all
     * further row decoding; damaged is reported by isDamaged.
     */
    private boolean tagBit, endOfBlockSeen, damaged;
    /**
     * remainingBytes counts the bytes of currentRow not yet returned and readPos is the next byte
     * to return; rowIndex counts completed rows.
     */
    private int remainingBytes, rowIndex, readPos;
    private final int lastByteMask;
    /**
     * currentRow is being filled or handed out; previousRow is the reference row for 2D codes.
     * They are swapped, never reallocated.
     */
    private byte[] currentRow, previousRow;
    private BitStreamInputStream bitStream;

    /**
     * Used as previousRow[pos>>3] & msbMasks[pos&7] to test the bit of pixel pos, where a set bit
     * means black.
     */
    private static final byte[] msbMasks = { (byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01 };
    /**
     * lsbMasks[k] covers pixels k to 7 of a byte; fillRange combines these to set partial bytes.
     */
    private static final byte[] lsbMasks = { (byte)0xff, (byte)0x7f, (byte)0x3f, (byte)0x1f, (byte)0x0f, (byte)0x07, (byte)0x03, (byte)0x01 };
    /**
     * Tries indexed by codeIndex; a nonzero entry is a token plus one, so 0 means that no code
     * ends there.
     */
    private static final short[] modeCodes, whiteRunCodes, blackRunCodes;
    /**
     * Vertical mode shifts, indexed by token minus 199.
     */
    private static final int[] codeValues, verticalDeltas = { 0,1,2,3,-1,-2,-3 };

    static {
        // Each entry is (number of bits << 16) | (code bits, left aligned in 16 bits)
        final int[] runTables    = { 537856, 400384, 290816, 294912, 307200, 311296, 319488, 323584, 366592, 368640, 342016, 344064,
                401408, 396288, 446464, 447488, 436224, 437248, 478720, 464896, 462848, 470528, 460288, 460800, 479232,
                480768, 468480, 477184, 471040, 524800, 525056, 530944, 531200, 528896, 529152, 529408, 529664, 529920,
                530176, 534528, 534784, 535040, 535296, 535552, 535808, 525312, 525568, 526848, 527104, 545280, 545536,
                545792, 546048, 533504, 533760, 546816, 547072, 547328, 547584, 543232, 543488, 537088, 537344, 537600,
                658880, 212992, 180224, 163840, 221184, 274432, 270336, 333824, 398336, 397312, 460800, 461312, 462336,
                525312, 526080, 592896, 656832, 656896, 655872, 724192, 724224, 724352, 722656, 722176, 721632, 721664,
                789664, 789680, 789696, 789712, 788096, 788112, 788128, 788144, 789792, 789808, 789824, 789840, 789856,
                789872, 788160, 788176, 789920, 789936, 787776, 787792, 787808, 787824, 788032, 788048, 787744, 787760,
                787008, 787312, 787328, 787056, 787072, 787840, 787856, 787120, 787136, 787872, 788064, 788080, 382976,
                364544, 416768, 486912, 538112, 538368, 549888, 550144, 550912, 550656, 615936, 616064, 616704, 616832,
                616960, 617088, 617216, 617344, 617472, 617600, 617728, 617856, 609280, 609408, 609536, 417792, 609664,
                786448, 656320, 789632, 789648, 787888, 787248, 787264, 787280, 852832, 852840, 852560, 852568, 852576,
                852584, 852880, 852888, 852896, 852904, 852912, 852920, 852624, 852632, 852640, 852648, 852688, 852696,
                852768, 852776, 786448, 721152, 721280, 721312, 786720, 786736, 786752, 786768, 786784, 786800, 786880,
                786896, 786912, 786928 };
        // Mode codes, packed the same way as runTables.
        final int[] codeTables   = { 266240, 204800, 98304, 221184, 396288, 460288, 212992, 395264, 459776, 786448, 786448 };

        int maxCode = 0;
        // All three tables share one size, and decodeToken uses that size to decide when to stop
        // reading bits.
        whiteRunCodes = new short[8320];
        blackRunCodes = new short[8320];
        modeCodes     = new short[8320];
        for (short i=0;i<runTables.length;i++) {
            int bits = runTables[i]>>16;
            int index = codeIndex( runTables[i] & 0xffff, bits);
            // Entries are split by their index in runTables: the white trie gets indices below 64,
            // 128 to 155 and 184 upward, and the black trie gets 64 to 127 and 156 upward, so
            // indices 184 and above decode in both.
            if (i < 64 || (i>=128 && i < 156) || i >= 184) 
                whiteRunCodes[index] = (short)(i+1);
            if ( (i>= 64 && i < 128) || i >= 156)
                blackRunCodes[index] = (short)(i+1);
            if (index > maxCode)
                maxCode = index;
        }
        for (short i=0;i<codeTables.length;i++) {
            int bits = codeTables[i]>>16;
            int index = codeIndex( codeTables[i] & 0xffff, bits);
            // Mode tokens are numbered after the run tokens, so decodeToken returns
            // runTables.length plus i; the decoders treat 197 as pass, 198 as horizontal and 199
            // upward as vertical.
            modeCodes[index] = (short)(1+i+runTables.length);
            if (index > maxCode)
               maxCode = index;
        }
        // EOL (eleven zeros then a one), with or without one extra leading zero, decodes to token 155
        whiteRunCodes[(1<<12)+1] = blackRunCodes[(1<<12)+1] = modeCodes[(1<<12)+1] = 156;
        whiteRunCodes[(1<<13)+1] = blackRunCodes[(1<<13)+1] = modeCodes[(1<<13)+1] = 156;

        // Maps a run token to its run length. For example, token 69 gives 5, token 130 gives
        // (130-127)*64 = 192, its black twin 158 also gives 192, and token 186 gives 2*64+1792 =
        // 1920.
        codeValues = new int[198];
        for (int i=0;i<64;i++)
            codeValues[i+64] = codeValues[i] = i;
        for (int i=128;i<155;i++)
            codeValues[i+28] = codeValues[i] = (i-127) * 64;
        for (int i=184;i<197;i++)
            codeValues[i] = (i-184) * 64 + 1792;
        
    }

    /**
     * Row count 0 means unknown, so rows are decoded until the data ends.
     */
    public CCITTInputStream(InputStream in, int columns, boolean twoDimensional, boolean byteAligned, boolean unencodedByteAlign, boolean lsbFirst, boolean blackIs1) {
        this(in, columns, twoDimensional, byteAligned, unencodedByteAlign, lsbFirst, blackIs1, 0);
    }

    /**
     * Create a new CCITTInputStream. Refer to the T4 and T6 parameters from the CCITT format specification 
     *
     * @param in The underlying InputStream
     * @param columns The number of pixels in each row
     * @param twoDimensional True if the CCITT stream is G4 (2 dimensional)
     * @param byteAligned True if each row should be byte aligned (doesn't affect the returned stream)
     * @param unencodedByteAlign True if each EOL in a G3 stream is followed by a tag bit choosing 1D or 2D coding for the next row
     * @param lsbFirst True if the bitstream order is little-endian 
     * @param blackIs1 True if the decoded bits should be inverted
     * @param rows The number of rows in the underlying stream, or 0 if not known
     */
    public CCITTInputStream(InputStream in, int columns, boolean twoDimensional, boolean byteAligned, boolean unencodedByteAlign, boolean lsbFirst, boolean blackIs1, int rows) {
        this.lsbFirst = lsbFirst;
        this.byteAligned = byteAligned;
        this.endOfBlock = unencodedByteAlign;
        this.twoDimensional = twoDimensional;
        this.columns = columns;
        this.blackIs1 = blackIs1;
        this.rows = rows;
        // For example, 10 columns give (10+7)>>3 = 2 bytes.
        rowBytes = (columns + 7) >> 3;
        bitStream = new BitStreamInputStream(in, lsbFirst);
        // Each readBitField returns a single bit, which the token tries walk one step at a time.
        bitStream.setBitFieldSize(1);
        currentRow = new byte[rowBytes];
        previousRow = new byte[rowBytes];
        // Keeps only the real pixels of the last byte. For example, 10 columns give columns&7 = 2
        // and (0xff<<6)&0xff = 0xc0; a multiple of 8 gives 0xff.
        lastByteMask = ((columns & 7) == 0 ? 0xff : ((0xff << (8 - (columns & 7))))) & 0xff;
    }

    @Override
    public void reset(InputStream in) {
        // Reuses the row buffers. Clearing both makes the first 2D row reference an all-white row,
        // as at construction.
        damaged = endOfBlockSeen = false;
        bitStream = new BitStreamInputStream(in, lsbFirst);
        bitStream.setBitFieldSize(1);
        for (int i=0;i<rowBytes;i++)
            previousRow[i] = currentRow[i] = 0;
        rowIndex = readPos = remainingBytes = 0;
        tagBit = false;
    }

    /**
     * Closes the underlying input stream.
     */
    @Override
    public void close() throws IOException {
        bitStream.close();
    }

    @Override
    public int read() throws IOException {
        // Decodes a new row only when the current one is used up and the known row count has not
        // been reached.
        if (remainingBytes == 0 && (rows == 0 || rowIndex < rows))
            decodeRow();
        // A row that failed or was never decoded leaves remainingBytes at 0, which is reported as
        // end of stream.
        if (remainingBytes == 0)
            return -1;
        remainingBytes--;
        // Inverting would set the padding bits of the last byte to 1, so that byte alone is masked
        // with lastByteMask.
        int b = blackIs1 ? (~currentRow[readPos] & (remainingBytes == 0 ? lastByteMask : 0xff))
                         : (currentRow[readPos] & 0xff);
        // Wraps to 0 exactly when the row is used up, since remainingBytes reaches 0 at the same
        // time.
        readPos = (readPos + 1) % rowBytes;
        return b;
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remainingBytes == 0 && (rows == 0 || rowIndex < rows))
            decodeRow();
        if (remainingBytes == 0)
            return -1;
        // Never crosses a row boundary: at most the rest of the current row is returned, so
        // callers must loop for more.
        len = Math.min(len, remainingBytes);
        System.arraycopy(currentRow, readPos, b, off, len);
        remainingBytes -= len;
        // When inverting, the bytes are rewritten from currentRow, and the final row byte is
        // masked as in read().
        if (blackIs1) {
            for (int i=0;i<len;i++)
                b[off+i] = (byte)~currentRow[readPos+i];
            if (remainingBytes == 0)
                b[off+len-1] &= lastByteMask;
        }
        else {
            System.arraycopy(currentRow, readPos, b, off, len);
        }
        readPos = (readPos + len) % rowBytes;
        return len;
    }

    @Override
    public int available() {
        // Counts only the undecoded bytes of the current row, so this is 0 between rows even when
        // more data follows.
        return remainingBytes;
    }

    @Override
    public long skip(long n) throws IOException {
        // Like read, skip stays within the current row and decodes a new one only when it is used
        // up.
        if (n < 0) return 0;
        if (remainingBytes == 0 && (rows == 0 || rowIndex < rows))
            decodeRow();
        if (remainingBytes == 0)
            return 0;
        int skipped = (int)Math.min(n, remainingBytes);
        readPos = (readPos + skipped) % rowBytes;
        remainingBytes -= skipped;
        return skipped;
    }

    private void decodeRow() throws IOException {
        // After an end of block no more rows are decoded, so every reader sees end of stream.
        if (endOfBlockSeen) return;
        // The row just finished becomes the 2D reference.
        byte[] swap = currentRow;
        currentRow = previousRow;
        previousRow = swap;
        // Clearing is needed because fillRange only sets bits; white pixels stay 0.
        for (int i=0;i<rowBytes;i++)
            currentRow[i] = 0;

        boolean ok = twoDimensional ? decode2DRow() : decode1DRow();

        // On failure rowIndex and remainingBytes stay unchanged.
        if (ok) {
            remainingBytes = rowBytes;
            rowIndex++;
        }
    }

    private final int decodeToken(short[] codes) throws IOException {
        // pos starts at 1 and each bit is appended, matching codeIndex. For example, the bits
        // 0,1,1,1 lead to 2, 5, 11 and then 23.
        int pos = 1;
        while (true) {
            int bit = bitStream.readBitField();
            if (bit < 0) return -1;
            pos = (pos << 1) + (bit != 0 ? 1 : 0);
            short token = codes[pos];
            if (token != 0) return token - 1;
            // Stops once another bit would index past the table. Twelve zero bits leave pos at
            // 4096, so one more bit is read; thirteen zeros give 8192, which has no entry, and the
            // search stops there.
            if (pos * 2 >= codes.length) break;
        }
        if (pos == (1<<(13)) ) {
            // More zero fill than any code allows: skip to the next 1 bit and treat it as an EOL
            int bit;
            while ( (bit = bitStream.readBitField()) >= 0) {
                if (bit == 1)
                    return 155; // EOL
            }
            // The loop above ends only on end of data, and that is reported as -1 with the stream
            // marked damaged.
            if (bit < 0) {
                damaged = true;
                log("Unexpected EOF");
                return -1;
            }
        }
        // Any other bit pattern that matches no code is fatal.
        throw new IOException("TIFF: Corrupt CCITT stream: unrecognized token");
    }

    /**
     * Decodes one 2D (G4) coded row, using the previous row as the reference
     */
    private final boolean decode2DRow() throws IOException {
        // lastPos is the current position in the row, with -1 standing for the spot before the
        // first pixel. white is 1 while the current colour is white.
        int lastPos = -1, white = 1;
        findChanges:
        while (lastPos != columns) {
            int token = decodeToken(modeCodes);
            if (token < 0) break;
            switch (token) {
                case 155: // EOL
                    // Marks the end of data, so no row after this one is decoded.
                    endOfBlockSeen = true;
                    break findChanges;
                case 197: { // Pass
                    // Scans the reference row for the first change from the current colour to the
                    // other colour (b1), then for the next change back (b2). Pixels past the row
                    // end count as white.
                    int color = lastPos < 0 ? 1 : ((previousRow[lastPos>>3] & msbMasks[lastPos&7]) == 0 ? 1 : 0);
                    int posB = lastPos + 1;
                    for (; posB < columns; posB++) {
                        int next = (previousRow[posB>>3] & msbMasks[posB&7]) == 0 ? 1 : 0;
                        if (color == white && next != white)
                            break;
                        color = next;
                    }
                    color = posB >= columns ? 1 : ((previousRow[posB>>3] & msbMasks[posB&7]) == 0 ? 1 : 0);
                    int posC = posB + 1;
                    for (; posC < columns; posC++) {
                        int next = (previousRow[posC>>3] & msbMasks[posC&7]) == 0 ? 1 : 0;
                        if (color != white && next == white)
                            break;
                        color = next;
                    }
                    posC = clampColumn(posC);
                    // The span up to b2 keeps the current colour. white is flipped here and again
                    // at the end of the loop, so pass mode leaves the colour unchanged.
                    if (white == 0)
                        fillRange(lastPos, posC);
                    lastPos = posC;
                    white = 1 - white;
                    break;
                }
                case 198: { // Horizontal
                    int run1, run2, runLimit;
                    // Two runs follow, each made of makeup codes and then one terminating code.
                    // runStart ends the first run and runLimit ends the second.
                    if (lastPos < 0) lastPos = 0;
                    int runStart = lastPos;
                    short[] codes = white != 0 ? whiteRunCodes : blackRunCodes;
                    do {
                        run1 = decodeToken(codes);
                        // A bad or missing code makes the run reach the row end, so the row still
                        // completes but is marked damaged.
                        if (run1 < 0) {
                            damaged = true;
                            log("Unexpected token at col " + lastPos + " row " + rowIndex);
                            runStart = columns;
                            break;
                        }
                        runStart += codeValues[run1];
                    }
                    while (isMakeupCode(run1));
                    // An EOL is not a makeup code, so it ends the loop and lands here.
                    if (run1 == 155) throw new IOException("Unexpected EOL");

                    white = 1 - white;
                    runLimit = runStart;
                    codes = white != 0 ? whiteRunCodes : blackRunCodes;
                    do {
                        run2 = decodeToken(codes);
                        if (run2 < 0) {
                            damaged = true;
                            log("Unexpected token at col " + lastPos + " row " + rowIndex);
                            runLimit = columns;
                            break;
                        }
                        runLimit += codeValues[run2];
                    }
                    while (isMakeupCode(run2));
                    if (run2 == 155) throw new IOException("Unexpected EOL");

                    // white now holds the colour of the second run, so a white second run means
                    // the first run was black.
                    if (white != 0) {
                        fillRange(lastPos, runStart);
                    }
                    else {
                        fillRange(runStart, runLimit);
                    }
                    // After two runs the colour flips twice (here and at the end of the loop), so
                    // it is back where it was.
                    lastPos = clampColumn(runLimit);
                    break;
                }
                default: { // Vertical
                    // Finds b1 as in pass mode, then shifts it by the vertical delta. For example,
                    // token 201 moves a1 to b1+2.
                    int color = lastPos < 0 ? 1 : ((previousRow[lastPos>>3] & msbMasks[lastPos&7]) == 0 ? 1 : 0);
                    int pos = lastPos + 1;
                    for (; pos < columns; pos++) {
                        int next = (previousRow[pos>>3] & msbMasks[pos&7]) == 0 ? 1 : 0;
                        if (color == white && next != white)
                            break;
                        color = next;
                    }
                    pos = clampColumn(pos + verticalDeltas[token-199]);
                    if (white == 0)
                        fillRange(lastPos, pos);
                    lastPos = pos;
                    break;
                }
            }
            // Every mode except pass and horizontal changes the colour for the next code.
            white = 1 - white;
        }
        // A row that stopped partway, on an EOL or at end of data, is damaged and ends decoding. A
        // row with no pixels decoded is not flagged.
        if (lastPos != columns && lastPos != -1) {
            damaged = true; 
            log("Unexpected EOL at " + lastPos + "/" + rowIndex);
            endOfBlockSeen = true;
        }
        // Drops the fill bits up to the next byte boundary of the coded data.
        if (byteAligned) {
            while (bitStream.tell() % 8 != 0) {
                bitStream.readBitField();
            }
        }

        // Only a row that reached the last column is handed out.
        return lastPos == columns;
    }

    /**
     * Decodes one G3 coded row: 1D runs, or 2D codes if the last tag bit selected them
     */
    private final boolean decode1DRow() throws IOException {

        // curLen is the current position (-1 before the first pixel), color is 1 while white, and
        // runCount adds up makeup lengths until the terminating code arrives.
        int terminate = 0, runCount = 0, curLen = -1, color = 1;
        while (terminate == 0) {
            // tagBit selects the mode tries; otherwise the run trie for the current colour is
            // used.
            int token = decodeToken(tagBit ? modeCodes : (color != 0 ? whiteRunCodes : blackRunCodes));
            if (token < 0) break;
            if (token == 155 || token == 183) {
                // EOL, optionally followed by the tag bit (0 = 2D coding)
                if (endOfBlock)
                    tagBit = bitStream.readBitField()==0;
                // An EOL does not end the row, and tagBit keeps its value into later rows.
                continue;
            }
            else if (tagBit) {
                switch (token) {
                    case 197: // Pass
                        {
                        // posB holds the reference colour during the scan, not a position. The 2D
                        // cases repeat decode2DRow's logic with color as the current colour.
                        int posB = curLen<0 ? 1 : ((previousRow[curLen>>3] & msbMasks[curLen&7])==0 ? 1 : 0);
                        int pos = curLen + 1;
                        for (; pos<columns; pos++) {
                            int next = (previousRow[pos>>3] & msbMasks[pos&7])==0 ? 1 : 0;
                            if (posB == color && next != color)
                                break;
                            posB = next;
                        }
                        int posC = pos >= columns ? 1 : ((previousRow[pos>>3] & msbMasks[pos&7])==0 ? 1 : 0);
                        int end = pos + 1;
                        for (; end<columns; end++) {
                            int next = (previousRow[end>>3] & msbMasks[end&7])==0 ? 1 : 0;
                            if (posC != color && next == color)
                                break;
                            posC = next;
                        }
                        end = clampColumn(end);
                        if (color==0)
                            fillRange(curLen, end);
                        curLen = end;
                        // Together with the flip at the end of this branch, pass mode leaves the
                        // colour unchanged.
                        color = 1-color;
                        }
                        break;
                    case 198: // Horizontal
                        {
                        if (curLen<0) curLen = 0;
                        int posA = curLen, posB, run;
                        short[] codes = color != 0 ? whiteRunCodes : blackRunCodes;
                        do {
                            run = decodeToken(codes);
                            if (run < 0) {
                                damaged = true;
                                log("Unexpected token at col " + curLen + " row " + rowIndex);
                                posA = columns;
                                break;
                            }
                            posA+=codeValues[run];
                        }
                        while (isMakeupCode(run));
                        if (run == 155) throw new IOException("Unexpected EOL");
                        color = 1-color;
                        posB = posA;
                        codes = color != 0 ? whiteRunCodes : blackRunCodes;
                        do {
                            run = decodeToken(codes);
                            if (run < 0) {
                                damaged = true;
                                log("Unexpected token at col " + curLen + " row " + rowIndex);
                                posB = columns;
                                break;
                            }
                            posB+=codeValues[run];
                        }
                        while (isMakeupCode(run));
                        if (run == 155) throw new IOException("Unexpected EOL");
                        // color is now the colour of the second run, so a white second run means
                        // the first run was black.
                        if (color != 0) fillRange(curLen, posA);
                        else fillRange(posA, posB);
                        curLen = clampColumn(posB);
                        }
                        break;
                    default: // Vertical
                        {
                        int posD = curLen<0 ? 1 : ((previousRow[curLen>>3] & msbMasks[curLen&7])==0 ? 1 : 0);
                        int posE = curLen + 1;
                        for (; posE<columns; posE++) {
                            int next = (previousRow[posE>>3] & msbMasks[posE&7])==0 ? 1 : 0;
                            if (posD == color && next != color)
                                break;
                            posD = next;
                        }
                        // Vertical mode shifts b1 by the delta; only this branch flips the colour
                        // just once.
                        posE = clampColumn(posE + verticalDeltas[token - 199]);
                        if (color==0)
                            fillRange(curLen, posE);
                        curLen = posE;
                        }
                        break;
                }
                color = 1-color;
                terminate = curLen == columns ? 1 : 0;
            }
            else {
                // For example, a white makeup token 128 (64) followed by terminating token 10
                // gives a run of 74 before the colour flips.
                runCount += codeValues[token];
                if (curLen<0) curLen=0;
                if (token >= 128) continue; // Makeup code, the terminating code follows
                if (color==0)
                    fillRange(curLen, curLen + runCount);
                // The colour flips only after a terminating code, since makeup codes continue
                // above.
                curLen = clampColumn(curLen + runCount);
                runCount = 0;
                color = 1-color;
                terminate = curLen == columns ? 1 : 0;
            }
        }
        // Unlike 2D mode, a short row does not set endOfBlockSeen, so the next row is still tried.
        if (curLen != columns && curLen != -1) {
            damaged = true;
            log("Unexpected EOL at " + curLen + "/" + rowIndex);
        }
        // In G3 the fill bits must be 0; any 1 bit is fatal.
        if (byteAligned) {
            while (bitStream.tell() % 8 != 0) {
                if (bitStream.readBitField() != 0)
                    throw new IOException("Invalid G3 fill at row " + rowIndex + " bit offset " + bitStream.tell());
            }
        }

        // A row that ended short is not handed out, so readers then see end of stream.
        return curLen == columns;
    }

    // Sets the bits from "from" (inclusive) to "to" (exclusive) in the current row
    private final void fillRange(int from, int to) {
        // Out-of-range ends are clipped; an empty or reversed range sets nothing.
        if (from<0) from = 0;
        if (to > columns) to = columns;
        int blackCount = to - from;
        if (blackCount < 0) return;
        // Sets the partial first byte. For example, from 3 to 13: the byte-0 mask lsbMasks[3]
        // covers pixels 3 to 7, then 5 pixels remain and from becomes 8.
        if ((from&7) != 0) {
            byte mask = lsbMasks[(from&7)];
            if ( ((from&7) + blackCount) < 8) 
                mask &= ~lsbMasks[((from&7)+blackCount)];
            currentRow[from>>3] |= mask;
            blackCount -= 8-(from&7);
            from += 8-(from&7);
        }
        for (;blackCount>7;blackCount-=8) {
            currentRow[from>>3] = (byte)0xff;
            from += 8;
        }
        if (blackCount > 0) {
            // Sets the leading pixels of the last byte. In the example, ~lsbMasks[5] sets pixels 8
            // to 12.
            currentRow[from>>3] |= ~lsbMasks[blackCount];
        }
    }

    // Limits a position in the current row to the row width, marking the stream damaged if it runs past it
    private int clampColumn(int pos) {
        if (pos > columns) {
            damaged = true;
            log("Run past end of row at " + pos + "/" + rowIndex);
            return columns;
        }
        return pos;
    }

    private static final boolean isMakeupCode(int code) {
        // Negative tokens and EOL (155) count as terminating, so they end the run loops.
        return (code >= 128 && code < 155) || (code > 155 && code != 183);
    }

    // Index of a code in the lookup tables: a leading 1 followed by the code's bits
    private static final int codeIndex(int token, int bits) {
        // Reads the top bits of the left-aligned 16-bit code after a leading 1, so codes of
        // different lengths get different indexes. For example, 4 bits 0111 give 23.
        int mask = (0xffff ^ (0xffff>>1)), pos = 1;
        for (int i=0;i<bits;i++) {
            pos = (pos<<1) + ( (token & mask)==0 ? 0 : 1);
            mask >>= 1;
        }
        return pos;
    }

    public boolean isDamaged() { return damaged; }

    private static void log(String msg) {
        // Messages are only built into log output when debug logging for this category is on.
        if (logger.isDebug("CCITTDecode"))
            logger.debug("CCITTDecode", msg);
    }
}
