package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.log.BFOLogger;

/**
 * An InputStream that decodes Fax-encoded image data (using CCITT algorithms),
 * such as is found in TIFF images, for any CCITT G3 or G4 image.
 * <p>This implementation can decode 1-D or 2-D CCITT streams, with rows
 * starting on byte alignment or unaligned. It can also handle a certain
 * level of damage in a stream; it will log any errors it detects
 * and set a flag if the image is damaged.
 * <p>Note: isDamaged() will tell you whether the file was damaged or not,
 * but can only return true once the damaged data has been decoded.
 * So if you do a full read (read(), read(byte[]),
 * skip(long)), then isDamaged() can be called to check the data.
 * However, if you just call available() repeatedly, then it will never be true.
 */
public final class CCITTInputStream extends InputStream implements ResettableFilterInputStream, DamageSensing {
    private static final BFOLogger logger = new BFOLogger("org.galteza.tiff");

    private final boolean endOfBlock,isGroup4,byteAlign,lsbFirst,blackIs1;
    private final int columns;      // Row width, TIFF definition
    private final int rows;      // Total rows, or 0 if unknown
    private final int rowBytes;     // Byte count per row
    private boolean lastEolFlag, endOfData,damaged;
    private int availableBytes;     // Bytes available in row
    private int rowNumber, readOffset;  // Rows decoded so far, offset to next byte
    private final int lastByteMask; // Mask for the last byte in each row
    private byte[] currentRow,referenceRow;
    private BitStreamInputStream bitStream;

    /**
     * Create a new CCITTInputStream from the given InputStream
     * using the given parameters. You want to make sure the InputStream is buffered,
     * ideally a BufferedInputStream.
     * @param in The InputStream to read from
     * @param columns The row length in pixels
     * @param isGroup4 whether the image is G3 or G4
     * @param byteAlign whether each row must start on a byte boundary
     * @param endOfBlock whether each EOL in a G3 stream is followed by a bit choosing 1-D or 2-D coding for the next row
     * @param lsbFirst whether the data is in LSB bit order
     * @param blackIs1 Whether 1 bits are black, so the output should be inverted
     */
    public CCITTInputStream(InputStream in,int columns,boolean isGroup4,boolean byteAlign,boolean endOfBlock,boolean lsbFirst,boolean blackIs1) {
        this(in,columns,isGroup4,byteAlign,endOfBlock,lsbFirst,blackIs1,0);
    }

    /**
     * Create a new CCITTInputStream from the given InputStream
     * using the given parameters. You want to make sure the InputStream is buffered,
     * ideally a BufferedInputStream.
     * @param in The InputStream to read from
     * @param columns The row length in pixels
     * @param isGroup4 whether the image is G3 or G4
     * @param byteAlign whether each row must start on a byte boundary
     * @param endOfBlock whether each EOL in a G3 stream is followed by a bit choosing 1-D or 2-D coding for the next row
     * @param lsbFirst whether the data is in LSB bit order
     * @param blackIs1 Whether 1 bits are black, so the output should be inverted
     * @param rows The total expected number of rows, or 0 if you're not sure
     */
    public CCITTInputStream(InputStream in,int columns,boolean isGroup4,boolean byteAlign,boolean endOfBlock,boolean lsbFirst,boolean blackIs1,int rows) {
        this.lsbFirst = lsbFirst;
        this.byteAlign = byteAlign;
        this.endOfBlock = endOfBlock;
        this.isGroup4 = isGroup4;
        this.columns = columns;
        this.blackIs1 = blackIs1;
        this.rows = rows;
        this.rowBytes = (columns + 7) >> 3;
        this.bitStream = new BitStreamInputStream(in,lsbFirst);
        bitStream.setBitFieldSize(1);
        currentRow = new byte[rowBytes];
        referenceRow = new byte[rowBytes];
        lastByteMask = ((columns & 7) == 0) ? 0xff : (0xff << (8 - (columns & 7))) & 0xff;
    }

    /**
     * Reset this object so that it reads data from a new InputStream,
     * without parsing the settings again.
     * @param in The InputStream to read from
     */
    public void reset(InputStream in) {
        damaged = false;
        bitStream = new BitStreamInputStream(in,lsbFirst);
        bitStream.setBitFieldSize(1);
        for (int i=0;i<rowBytes;i++) referenceRow[i] = currentRow[i] = 0;
        rowNumber = 0;
        readOffset = 0;
        availableBytes = 0;
        lastEolFlag = false;
        endOfData = false;
    }

    /**
     * Returns true if the image decoded could possibly be damaged
     */
    public boolean isDamaged() {
        return damaged;
    }

    public void close() throws IOException {
        bitStream.close();
    }
    
    public int read() throws IOException {
        if (availableBytes == 0 && (rows == 0 || rowNumber < rows)) {
            decodeRow();
        }
        if (availableBytes==0) {
            return -1;
        }
        availableBytes--;
        int v;
        if (blackIs1) {
            v = (~(currentRow[readOffset])) & ((availableBytes==0)?lastByteMask:0xff);
        } else {
            v = (currentRow[readOffset]) & 0xff;
        }
        readOffset = (readOffset + 1) % rowBytes;
        return v;
    }

    public int read(byte[] buf,int p,int l) throws IOException {
        if (availableBytes == 0 && (rows == 0 || rowNumber < rows)) decodeRow();
        if (availableBytes==0) return -1;
        l = Math.min(l,availableBytes);
        System.arraycopy(currentRow,readOffset,buf,p,l);

        availableBytes -= l;

        if (blackIs1) {
            for (int i=0;i<l;i++) {
                buf[p+i] = (byte)(~(currentRow[readOffset+i]));
            }
            if (availableBytes == 0) buf[p+l-1] &= lastByteMask;
        } else {
            System.arraycopy(currentRow,readOffset,buf,p,l);
        }

        readOffset = (readOffset + l) % rowBytes;
        return l;
    }

    public int available() { return availableBytes; }

    public long skip(long n) throws IOException {
        if (n<0) return 0;
        if (availableBytes == 0 && (rows == 0 || rowNumber < rows)) decodeRow();
        if (availableBytes==0) return 0;
        int v = (int)Math.min(n,availableBytes);
        readOffset = (readOffset + v) % rowBytes;
        availableBytes -= v;
        return v;
    }

    private void decodeRow() throws IOException {
        if (endOfData) return;
        // Swap rows
        byte[] t = currentRow;
        currentRow = referenceRow;
        referenceRow = t;
        for (int i=0;i<rowBytes;i++) currentRow[i] = 0;
        boolean oldMeth = isGroup4 ? decodeG4Row() : decodeG3Row();
        if (oldMeth) {
            availableBytes = rowBytes;
            rowNumber ++;
        }
    }

    // Read a new code word using the given table. Result is the index of the code, or -1 at end of data
    private final int readCode(short[] table) throws IOException {
        int tmp = 1, c;
        do {
            if ((c=bitStream.readBitField())<0) {
                // unexpected end of data
                return -1;
            }
            tmp = tmp << 1;
            if (c!=0) tmp++;
            if (table[tmp]!=0) return table[tmp]-1;
        } while (tmp*2 < table.length);
        if (tmp == 8192) {
            // A long run of zeroes is fill, ended by the 1 bit of an EOL
            while ((c=bitStream.readBitField())>=0) {
                if (c==1) return 155;
            }
            if (c<0) {
                // unexpected end of data
                damaged = true;
                logDebug("Unexpected EOF");
                return -1;
            }
        }

        throw new IOException("TIFF: Corrupt CCITT stream: unrecognized token");
    }

    private boolean decodeG4Row() throws IOException {
        int a0 = -1;
        boolean color = true;
        decode:
        while (a0!=columns) {
            int code = readCode(twoDimTable);
            if (code<0) {
                break;
            }
            switch (code) {
                case 155: {
                    // EOL marks the end of the data
                    endOfData = true;
                    break decode;
                }
                case 197: {
                    // Pass mode: find b1 and b2 on the reference row
                    boolean b0 = a0 < 0 || (referenceRow[a0 >> 3] & highBitMasks[a0&7])==0;
                    int b1 = a0+1;
                    while (b1<columns) {
                        boolean pixel = (referenceRow[b1 >> 3] & highBitMasks[b1&7])==0;
                        if (b0==color && pixel!=color) break;
                        b0 = pixel;
                        b1++;
                    }
                    b0 = (referenceRow[b1 >> 3] & highBitMasks[b1&7])==0;
                    int b2 = b1+1;
                    while (b2<columns) {
                        boolean pixel = (referenceRow[b2 >> 3] & highBitMasks[b2&7])==0;
                        if (b0!=color && pixel==color) break;
                        b0 = pixel;
                        b2++;
                    }
                    if (!color) fillRun(a0, b2);
                    a0 = b2;
                    // the color is unchanged by pass mode, so undo the toggle below
                    color = !color;
                    break;
                }
                case 198: {
                    // Horizontal mode: two runs
                    if (a0 < 0) a0 = 0;
                    int a1 = a0;
                    short[] table = color ? whiteRunTable : blackRunTable;
                    int run;
                    do {
                        run = readCode(table);
                        if (run<0) {
                            damaged = true;
                            logDebug("Unexpected token at col " + a0 + " row " + rowNumber);
                            a1 = columns;
                            break;
                        }
                        a1 += runLengths[run];
                    } while (isMakeupCode(run));
                    if (run==155) {
                        throw new IOException("Unexpected EOL");
                    }
                    color = !color;
                    int a2 = a1;
                    table = color ? whiteRunTable : blackRunTable;
                    do {
                        run = readCode(table);
                        if (run<0) {
                            damaged = true;
                            logDebug("Unexpected token at col " + a0 + " row " + rowNumber);
                            a2 = columns;
                            break;
                        }
                        a2 += runLengths[run];
                    } while (isMakeupCode(run));
                    if (run==155) {
                        throw new IOException("Unexpected EOL");
                    }
                    if (color) fillRun(a0, a1);
                    else fillRun(a1, a2);
                    a0 = a2;
                    break;
                }
                default: {
                    // Vertical mode: offset from b1 on the reference row
                    boolean b0 = a0 < 0 || (referenceRow[a0 >> 3] & highBitMasks[a0&7])==0;
                    int b1 = a0+1;
                    while (b1<columns) {
                        boolean pixel = (referenceRow[b1 >> 3] & highBitMasks[b1&7])==0;
                        if (b0==color && pixel!=color) break;
                        b0 = pixel;
                        b1++;
                    }
                    int a1 = b1+verticalOffsets[code-199];
                    if (!color) fillRun(a0, a1);
                    a0 = a1;
                    break;
                }
            }
            color = !color;
        }

        if (a0!=columns && a0!=-1) {
            damaged = true;
            logDebug("Unexpected EOL at "+a0+"/"+rowNumber);
            endOfData = true;
        }

        if (byteAlign) {
            while (bitStream.tell()%8 != 0) bitStream.readBitField();
        }

        return a0==columns;
    }

    private boolean decodeG3Row() throws IOException {
        int a0 = -1, n = 0;
        boolean color = true, decoded = false;
        while (!decoded) {
            // Decode a code based on table
            short[] table = lastEolFlag ? twoDimTable : color ? whiteRunTable : blackRunTable;
            int code = readCode(table);
            if (code<0) {
                break;
            }
            if (code==155 || code==183) {
                // EOL, optionally followed by a bit choosing the coding of the next row
                if (endOfBlock) {
                    lastEolFlag = bitStream.readBitField()==0;
                }
                continue;
            }
            if (lastEolFlag) {
                // 2-D coding
                switch (code) {
                    case 197: {
                        // Pass mode: find b1 and b2 on the reference row
                        boolean b0 = a0 < 0 || (referenceRow[a0 >> 3] & highBitMasks[a0&7])==0;
                        int b1 = a0+1;
                        while (b1<columns) {
                            boolean pixel = (referenceRow[b1 >> 3] & highBitMasks[b1&7])==0;
                            if (b0==color && pixel!=color) break;
                            b0 = pixel;
                            b1++;
                        }
                        b0 = (referenceRow[b1 >> 3] & highBitMasks[b1&7])==0;
                        int b2 = b1+1;
                        while (b2<columns) {
                            boolean pixel = (referenceRow[b2 >> 3] & highBitMasks[b2&7])==0;
                            if (b0!=color && pixel==color) break;
                            b0 = pixel;
                            b2++;
                        }
                        if (!color) fillRun(a0, b2);
                        a0 = b2;
                        // the color is unchanged by pass mode, so undo the toggle below
                        color = !color;
                        break;
                    }
                    case 198: {
                        // Horizontal mode: two runs
                        if (a0 < 0) a0 = 0;
                        int a1 = a0;
                        short[] runTable = color ? whiteRunTable : blackRunTable;
                        int run;
                        do {
                            run = readCode(runTable);
                            if (run<0) {
                                damaged = true;
                                logDebug("Unexpected token at col " + a0 + " row " + rowNumber);
                                a1 = columns;
                                break;
                            }
                            a1 += runLengths[run];
                        } while (isMakeupCode(run));
                        if (run==155) {
                            throw new IOException("Unexpected EOL");
                        }
                        color = !color;
                        int a2 = a1;
                        runTable = color ? whiteRunTable : blackRunTable;
                        do {
                            run = readCode(runTable);
                            if (run<0) {
                                damaged = true;
                                logDebug("Unexpected token at col " + a0 + " row " + rowNumber);
                                a2 = columns;
                                break;
                            }
                            a2 += runLengths[run];
                        } while (isMakeupCode(run));
                        if (run==155) {
                            throw new IOException("Unexpected EOL");
                        }
                        if (color) fillRun(a0, a1);
                        else fillRun(a1, a2);
                        a0 = a2;
                        break;
                    }
                    default: {
                        // Vertical mode: offset from b1 on the reference row
                        boolean b0 = a0 < 0 || (referenceRow[a0 >> 3] & highBitMasks[a0&7])==0;
                        int b1 = a0+1;
                        while (b1<columns) {
                            boolean pixel = (referenceRow[b1 >> 3] & highBitMasks[b1&7])==0;
                            if (b0==color && pixel!=color) break;
                            b0 = pixel;
                            b1++;
                        }
                        int a1 = b1+verticalOffsets[code-199];
                        if (!color) fillRun(a0, a1);
                        a0 = a1;
                        break;
                    }
                }
                color = !color;
                decoded = a0==columns;
                continue;
            }

            // 1-D coding: makeup codes are added up until a terminating code
            n += runLengths[code];
            if (a0 < 0) a0 = 0;
            if (code >= 128) continue;
            if (!color) fillRun(a0,a0+n);
            a0 += n;
            n = 0;
            color = !color;
            decoded = a0==columns;
        }

        if (a0!=columns && a0!=-1) {
            damaged = true;
            logDebug("Unexpected EOL at "+a0+"/"+rowNumber);
        }

        if (byteAlign) {
            while (bitStream.tell()%8 != 0) {
                if (bitStream.readBitField() != 0) throw new IOException("Invalid G3 fill at row "+rowNumber+" bit offset "+bitStream.tell());
            }
        }
        return a0==columns;
    }

    // Set the bits from start up to finish in the current row
    private final void fillRun(int start,int finish) {
        if (start < 0) start = 0;
        if (finish > columns) finish = columns;

        int len = finish - start;
        if (len < 0) return;
        int idx = start & 7;

        if (idx != 0) {
            int tst = lowBitMasks[idx];
            if (idx+len < 8) tst &= ~lowBitMasks[idx+len];
            currentRow[start>>3] |= tst;
            len -= (8-idx);
            start += (8-idx);
        }

        while (len > 7) {
            currentRow[start>>3] = -1;
            start += 8;
            len -= 8;
        }

        if (len > 0) {
            currentRow[start>>3] |= ~(lowBitMasks[len]);
        }
    }

    private static final boolean isMakeupCode(int c) { return (c>=128 && c<155) || (c>155 && c != 183); }

    private static final int reverseBits(int src,int nbits) {
        int ret = 1;
        int mask = 0x8000;
        for (int i=0;i<nbits;i++) {
            ret = (ret<<1) + (((src&mask)==0) ? 0:1);
            mask >>= 1;
        }
        return ret;
    }

    private static final byte[] highBitMasks = { -128,64,32,16, 8, 4, 2, 1 };
    private static final byte[] lowBitMasks =  { -1,127,63,31,15, 7, 3, 1 };

    private static final short[] twoDimTable, blackRunTable, whiteRunTable;
    private static final int[] runLengths;
    private static final int[] verticalOffsets = { 0,1,2,3,-1,-2,-3 };
    static {
        int[] tables = new int[] { // 1-D run codes, each (bit count << 16) + code bits
            537856, 400384, 290816, 294912, 307200, 311296, 319488, 323584, 366592, 368640, 342016, 344064,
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
        int[] runs = new int[] { // 2-D mode codes, each (bit count << 16) + code bits
            266240, 204800, 98304, 221184, 396288, 460288, 212992, 395264, 459776, 786448, 786448
        };

        int nbits;
        twoDimTable = new short[8320];
        whiteRunTable = new short[8320];
        blackRunTable = new short[8320];

        int maxCode = 0;
        for (short i=0;i<tables.length;i++) {
            nbits = tables[i]>>16;
            int pair = reverseBits(tables[i] & 0xffff, nbits);
            if (i < 64 || (i >= 128 && i < 156) || i >= 184) whiteRunTable[pair] = (short)(i+1);
            if (i >= 64 && i < 128 || i >= 156) blackRunTable[pair] = (short)(i+1);
            if (pair > maxCode) maxCode = pair;
        }

        for (short i=0;i<runs.length;i++) {
            nbits = runs[i]>>16;
            int pair = reverseBits(runs[i] & 0xffff, nbits);
            twoDimTable[pair] = (short)(i + tables.length + 1);
            if (pair > maxCode) maxCode = pair;
        }

        // EOL codes in every table
        twoDimTable[(1<<12)+1] = 156;
        blackRunTable[(1<<12)+1] = 156;
        whiteRunTable[(1<<12)+1] = 156;
        twoDimTable[(1<<13)+1] = 156;
        blackRunTable[(1<<13)+1] = 156;
        whiteRunTable[(1<<13)+1] = 156;

        runLengths = new int[198];
        for (int i=0;i<64;i++) {
            runLengths[i] = runLengths[i+64] = i;
        }
        for (int i=128;i<155;i++) {
            runLengths[i] = runLengths[i+28] = 64*(1+i-128);
        }
        for (int i=184;i<197;i++) {
            runLengths[i] = 1792 + 64*(i-184);
        }
    }

    private static void logDebug(String s) {
        if (logger.isDebug("CCITTDecode")) {
            logger.debug("CCITTDecode",s);
        }
    }
}
