/*
 * Compresses bilevel image rows with the two-dimensional Group 4 coding. Bytes written are
 * gathered into a row buffer of (width + 7) / 8 bytes, and each full row is coded against the
 * previous row and sent as variable-length bit codes to a BitStreamOutputStream. Internally a 1
 * bit is white, so input is inverted when blackIs1 is set, the first reference row is all ones,
 * and a partial row is padded with ones on flush. encodeRow walks the changing pixels and chooses
 * pass, vertical or horizontal mode; horizontal mode calls writeRunLength, which looks codes up in
 * codeTable. After each row the two buffers swap, so the finished row becomes the reference for
 * the next.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An OutputStream which applies CCITT Group 4 compression
 * to successive scanlines of bilevel data. This method is used extensively by fax machines to 
 * compress bilevel images.
 */
public final class CCITTOutputStream extends OutputStream {
    
    /**
     * Create a CCITTOutputStream using the specified output stream and column width
     *
     * @param out the OutputStream for the compressed data
     * @param width the number of columns in each row
     * @param blackIs1 if black pixels are represented by ones and white pixels by zeroes
     */
    public CCITTOutputStream(OutputStream out, int width, boolean blackIs1) {
        // Example: a width of 20 gives rows of 3 bytes with the last 4 bits unused, and a
        // searchLimit of 12.
        this.width = width;
        // Whole-byte skipping runs only while the bit index is below width - 8. A byte is compared
        // as a whole only when it lies entirely inside the row, so padding bits never decide a
        // run.
        this.searchLimit = this.width - 8;
        this.blackIs1 = blackIs1;
        curRow = new byte[(this.width + 7) / 8];
        refRow = new byte[(this.width + 7) / 8];
        // The all-ones row acts as the imaginary all-white line above the first row.
        Arrays.fill(refRow, (byte)255);
        bitOut = new BitStreamOutputStream(out);
    }

    // Each entry holds the code length above bit 16 and the code, left-aligned, in the low 16 bits.
    // 0-63 are white terminating codes, 64-127 black terminating codes, white make-up codes
    // start at 128, black make-up codes at 156 and the shared make-up codes for 1792 and up at 184.
    private static final int[] codeTable = {537856, 400384, 290816, 294912, 307200, 311296, 319488, 323584, 366592, 368640,
            342016, 344064, 401408, 396288, 446464, 447488, 436224, 437248, 478720, 464896, 462848, 470528, 460288,
            460800, 479232, 480768, 468480, 477184, 471040, 524800, 525056, 530944, 531200, 528896, 529152, 529408,
            529664, 529920, 530176, 534528, 534784, 535040, 535296, 535552, 535808, 525312, 525568, 526848, 527104,
            545280, 545536, 545792, 546048, 533504, 533760, 546816, 547072, 547328, 547584, 543232, 543488, 537088,
            537344, 537600, 658880, 212992, 180224, 163840, 221184, 274432, 270336, 333824, 398336, 397312, 460800,
            461312, 462336, 525312, 526080, 592896, 656832, 656896, 655872, 724192, 724224, 724352, 722656, 722176,
            721632, 721664, 789664, 789680, 789696, 789712, 788096, 788112, 788128, 788144, 789792, 789808, 789824,
            789840, 789856, 789872, 788160, 788176, 789920, 789936, 787776, 787792, 787808, 787824, 788032, 788048,
            787744, 787760, 787008, 787312, 787328, 787056, 787072, 787840, 787856, 787120, 787136, 787872, 788064,
            788080, 382976, 364544, 416768, 486912, 538112, 538368, 549888, 550144, 550912, 550656, 615936, 616064,
            616704, 616832, 616960, 617088, 617216, 617344, 617472, 617600, 617728, 617856, 609280, 609408, 609536,
            417792, 609664, 786448, 656320, 789632, 789648, 787888, 787248, 787264, 787280, 852832, 852840, 852560,
            852568, 852576, 852584, 852880, 852888, 852896, 852904, 852912, 852920, 852624, 852632, 852640, 852648,
            852688, 852696, 852768, 852776, 786448, 721152, 721280, 721312, 786720, 786736, 786752, 786768, 786784,
            786800, 786880, 786896, 786912, 786928};

    private int width;
    private int searchLimit;
    private int rowCount;    

    private byte[] curRow;
    private byte[] refRow;
    /**
     * Count of curRow bytes already filled. Between calls it stays below curRow.length, because a
     * full row is encoded and this count is reset.
     */
    private int fillPos;
    
    // vertical mode codes for offsets -3 to +3: code value above bit 4, code length in the low 3 bits
    private static final int[] modeCodes = new int[] {
        0x027,0x026,0x023,0x011,0x033,0x036,0x037
    };

    private BitStreamOutputStream bitOut;
    private boolean blackIs1;
    
    @Override
    public void close() throws IOException {
        // Flushing first codes any partial row before the bit stream is closed.
        flush();
        bitOut.close();
    }    
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // Copies no more than the space left in the current row, so a single call can complete
            // and encode several rows.
            int n = (len < curRow.length - fillPos) ? len : (curRow.length - fillPos);
            System.arraycopy(b,off,curRow,fillPos,n);
            // Only the freshly copied bytes are inverted. The caller's array and the bytes already
            // stored stay as they are.
            if (blackIs1) { 
                for (int i = fillPos; i < fillPos + n; i++) {
                    curRow[i] = (byte)~curRow[i];
                }
            }
            off += n;
            len -= n;
            fillPos += n;
            if (fillPos == curRow.length) {
                encodeRow();
                fillPos = 0;
            }
        }
    }
        
    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are kept, inverted first when blackIs1 is set.
        curRow[fillPos++] = (byte)(blackIs1 ? ~b : b);
        if (fillPos == curRow.length) {
            encodeRow();
            fillPos = 0;
        }
    }
    
    @Override
    public void flush() throws IOException {
        if (fillPos != 0) {
            // The tail is filled after any inversion, so the padding is always white pixels.
            Arrays.fill(curRow,fillPos,curRow.length,(byte)255);
            encodeRow();
            fillPos = 0;
        }
        bitOut.flush();
    }
    
    private void encodeRow() throws IOException {
        // b0 is the position coding has reached. The value -1 stands for the imaginary white pixel
        // before the row.
        int b0 = -1;
        final int width = this.width;
        final int searchLimit = this.searchLimit;
        final byte[] curRow = this.curRow, refRow = this.refRow;
        
        do {
            byte c0, c1;
            if (b0 < 0) {
                c0 = -1;
                c1 = -1;
            } else {
                // Pixels become 0 or -1, so a colour compares directly with a byte that is all
                // zeros (0x00) or all ones (0xFF).
                c0 = (byte)-((curRow[b0 >> 3] >> 7 - (b0 % 8)) & 1);
                c1 = (byte)-((refRow[b0 >> 3] >> 7 - (b0 % 8)) & 1);
            }
            
            // b1: next change on the current row, r1: next change to the opposite colour on the reference row
            int r1;
            int b1 = r1 = b0 + 1;
            if (b1 < width) {
                byte v = curRow[b1 >> 3];
                while (b1 < width) {
                    if (b1 % 8 == 0) {
                        v = curRow[b1 >> 3];
                        // While the byte holds eight pixels of colour c0, the search jumps a whole
                        // byte at a time.
                        while (c0 == v && b1 < searchLimit) {
                            b1 += 8;
                            v = curRow[b1 >> 3];
                        }
                    }
                    byte b = (byte)-((v >> 7 - (b1 % 8)) & 1);
                    if (b == c0) {
                        b1++;
                    } else {
                        break;
                    }
                }

                // Finds the first change on the reference row, right of b0, to the colour opposite
                // c0. The pixel must differ both from the previous reference pixel c1 and from c0.
                v = refRow[r1 >> 3];
                while (r1 < width) {
                    if (r1 % 8 == 0) {
                        v = refRow[r1 >> 3];
                        while (c0 == v && r1 < searchLimit) {
                            c1 = v;
                            r1 += 8;
                            v = refRow[r1 >> 3];
                        }
                        c1 = (byte)-(c1 & 1);
                    }
                    byte b = (byte)-((v >> 7 - (r1 % 8)) & 1);
                    if (b != c1 && b != c0) {
                        break;
                    }
                    c1 = b;
                    r1++;
                }
            }
            
            // r2: the change after r1 on the reference row
            int r2 = r1 + 1;
            // mc1 is the colour at r1, and r2 advances while the reference row keeps that colour.
            if (r2 < width) {
                byte mc1 = (byte)-((refRow[r1 >> 3] >> 7 - (r1 % 8)) & 1);
                byte v = refRow[r2 >> 3];                
                while (r2 < width) {
                    if (r2 % 8 == 0) {
                        v = refRow[r2 >> 3];                
                        while (mc1 == v && r2 < searchLimit) {
                            r2 += 8;
                            v = refRow[r2 >> 3];
                        }
                    }
                    byte b = (byte)-((v >> 7 - (r2 % 8)) & 1);
                    if (b == mc1) {
                        r2++;
                    } else {
                        break;
                    }
                }
            }
            
            // Pass mode applies when the reference row's second change lies left of b1. It writes
            // a 4-bit code and moves b0 to r2 without coding a run.
            if (r2 < b1) {
                // pass mode
                bitOut.write(1,4); 
                b0 = r2;
            } else if (b1 - r1 <= 3 && b1 - r1 >= -3) {
                // vertical mode
                int code = modeCodes[b1 - r1 + 3];
                // modeCodes keeps the code value above bit 4 and the length in the low 3 bits. It
                // is indexed by the offset plus 3, so b1 - r1 = -2 selects index 1.
                bitOut.write(code >> 4, code & 7);
                b0 = b1;
            } else { // horizontal mode
                // mc0 is the colour of the second run. At the row end it is taken as -1, and no
                // search runs because b2 is then past width.
                byte mc0 = b1 == width ? (byte)-1 : (byte)-((curRow[b1 >> 3] >> 7 - (b1 % 8)) & 1);
                int b2 = b1 + 1;
                if (b2 < width) {
                    byte v = curRow[b2 >> 3];                
                    while (b2 < width) {
                        if (b2 % 8 == 0) {
                            v = curRow[b2 >> 3];
                            while (mc0 == v && b2 < searchLimit) {
                                b2 += 8;
                                v = curRow[b2 >> 3];
                            }
                        }
                        byte b = (byte)-((v >> 7 - (b2 % 8)) & 1);
                        if (b == mc0) {
                            b2++;
                        } else {
                            break;
                        }
                    }
                }
                // When b1 already equals width, b2 is width + 1; clamping it makes the second run
                // 0.
                if (b2 > width) {
                    b2--;
                }
                
                // Horizontal mode prefix: a 3-bit code, followed by two run lengths.
                bitOut.write(1,3);
                
                // see what the first codeword is
                c0 = b0 < 0 ? (byte)-1 : (byte)-((curRow[b0 >> 3] >> 7 - (b0 % 8)) & 1);
                // The first run starts at pixel 0 when b0 is -1, hence the extra 1 subtracted. For
                // example, b0 = -1 and b1 = 5 gives a run of 5 pixels. The run is white when the
                // pixel at b0 is white.
                writeRunLength(b1 - b0 - (b0 < 0 ? 1 : 0), b0, c0 == -1);

                // and the next
                writeRunLength(b2 - b1, b1, c0 == 0);
                
                // Both runs are coded, so coding continues from b2.
                b0 = b2; 
            }
        } while (b0 < width);
        // The finished row becomes the reference. The old reference buffer becomes curRow and is
        // fully overwritten by the next row before it is encoded.
        byte[] tmp = this.refRow;
        this.refRow = this.curRow;
        this.curRow = tmp;
        rowCount++;
    }

    /**
     * A run is coded as zero or more make-up codes, then exactly one terminating code for the
     * remainder below 64. The terminating code is written even when the remainder is 0.
     */
    private void writeRunLength(int length, int b0, boolean white) throws IOException {
        // Runs of 1792 and more use the shared make-up codes, capped at index 196 (2560 pixels),
        // repeated until less than 1792 remains. Example: 3000 computes index 202, is capped to
        // 196, emits 2560 and leaves 440.
        while (length >= 1792) {
            int index = (length - 1792) / 64 + 184;
            if (index > 196) {
                index = 196;
            }
            int code = codeTable[index];
            int bits = code >> 16;
            // Shifting the left-aligned 16-bit code right by 16 - bits leaves only its bits,
            // right-aligned.
            bitOut.write((code & 0xffff) >> 16 - bits, bits);
            length -= 1792 + ((index - 184) * 64);
        }
        while (length >= 64) {
            // Index 128 (white) or 156 (black) holds the make-up code for 64, so length / 64 plus
            // 127 or 155 picks the largest multiple of 64. For example, 440 gives 6 + 127 = 133,
            // the code for 384, and leaves 56.
            int index = length / 64 + (white ? 127 : 155);
            int code = codeTable[index];
            int bits = code >> 16;
            bitOut.write((code & 0xffff) >> 16 - bits, bits);
            length = length % 64;
        }
        // Black terminating codes follow the 64 white ones, so black runs add 64 to the index.
        int code = codeTable[length + (white ? 0 : 64)];
        int bits = code >> 16;
        bitOut.write((code & 0xffff) >> 16 - bits, bits);
    }    
}
