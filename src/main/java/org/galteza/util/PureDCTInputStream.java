/*
 * Decodes a baseline JPEG from the wrapped stream one row of MCUs at a time and serves its pixels
 * as interleaved bytes through the InputStream read, skip and mark methods. readHeaders parses
 * markers up to the scan, building the quantization and Huffman tables and the component layout.
 * decodeNextRow then alternates two pixel buffers: decodeScan Huffman-decodes each 8x8 block, runs
 * inverseDct into a buffer and upsamples subsampled components horizontally, and vertical
 * upsampling blends each buffer with the row decoded one step ahead. read converts each buffered
 * pixel with readPixel and returns it a byte at a time. The bit buffer, marker flag and DC
 * predictors are shared decoding state that resetDecoder clears.
 */
package org.galteza.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>An InputStream that decodes a baseline JPEG image and returns its
 * pixels as 1, 3 or 4 bytes per pixel: gray, RGB or CMYK. The common Adobe
 * color transforms are applied.</p>
 * <p>Progressive JPEGs are not supported.</p>
 */
public class PureDCTInputStream extends FilterInputStream {

    /**
     * Maps position i in zigzag order to the row-major index in the 8x8 block; readQuantTables and
     * decodeBlock both use it to store values in natural order. The padding makes 80 entries,
     * enough for decodeBlock's largest reachable index: i at 63 plus a run of 15 is 78, which
     * still lands on 63.
     */
    private static final int[] zigzagOrder = new int[]{
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6,
        7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22,
        15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31,
        39, 46, 53, 60, 61, 54, 47, 55, 62, 63,
        // A block of 16 is appended to protect us against corrupt data
        63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63
    };

    /**
     * bitMasks[n] has the low n bits set, for n from 0 to 16; receiveBits and decodeSymbol use it
     * to keep the n bits just extracted.
     */
    private static final int[] bitMasks = new int[]{0, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF};

    private int width, height;
    private int numComponents;
    /**
     * Color transform flag: 0 keeps components as RGB or CMYK, any other value selects YCbCr or
     * YCCK conversion in readHeaders. The constructor value is the default and an APP14 segment
     * found by readMarkers replaces it.
     */
    private int transform;
    private int restartInterval;
    /**
     * MCUs left before a restart marker is expected; resetDecoder sets it to restartInterval, or
     * to Integer.MAX_VALUE when no interval was given, so a restart is then only looked for after
     * that many MCUs.
     */
    private int restartCountdown;
    /**
     * bitCount counts the valid bits at the top of bitBuffer, whose next unread bit is bit 31;
     * fillBitBuffer appends bytes below them and receiveBits and decodeSymbol shift consumed bits
     * out to the left.
     */
    private int bitCount;
    private int bitBuffer;
    private int rowStride; // Length of a buffered row
    private int mcuHeight; // Height in pixels of one row of MCUs
    /**
     * Bytes served from the current buffer: rowStride * mcuHeight, trimmed for the last MCU row.
     */
    private int bufferedBytes;
    private int colorMode; // one of the TYPE_ constants
    private int bufferIndex; // which buffer is being used (0 or 1)
    /**
     * Offset of the next output byte in the current buffer; reaching bufferedBytes means the next
     * row must be decoded.
     */
    private int position;
    /**
     * Bytes of the current pixel not yet returned, next one lowest; read shifts it right by 8
     * after each byte so a pixel is converted only once.
     */
    private int pendingValue;
    /**
     * Image rows covered by decoded buffers, including the look-ahead buffer; set to height + 1
     * once the last buffer has been handed out, which decodeNextRow treats as end of image.
     */
    private int rowsDecoded;
    /**
     * Position saved by mark, or -1 after a new row is decoded so that reset fails once the marked
     * row is gone.
     */
    private int markPosition;
    private int markPendingValue;
    /**
     * Set when fillBitBuffer meets a marker inside entropy-coded data; zero bytes are then fed
     * until resetDecoder clears it.
     */
    private boolean markerFound;
    private boolean progressive;
    private FrameInfo frame;
    private int[][] quantTables;
    private HuffmanTable[] dcTables = new HuffmanTable[4];
    private HuffmanTable[] acTables = new HuffmanTable[4];
    /**
     * Scratch block reused for every decoded block; decodeBlock fills it in natural order and
     * inverseDct overwrites it in place.
     */
    private int[] coefficients = new int[64];
    private byte[][] pixelBuffers; // Each is buffered line of MCU rows
    /**
     * colorMode values; readHeaders picks one from numComponents and transform, and readPixel
     * switches on it.
     */
    private static final int TYPE_GRAY = 0;
    private static final int TYPE_YCbCr = 1;
    private static final int TYPE_RGB = 2;
    private static final int TYPE_YCCK = 3;
    private static final int TYPE_CMYK = 4;

    /**
     * Mark and reset on the wrapped stream are required: fillBitBuffer and decodeScan mark before
     * reading possible marker bytes and reset to leave them unread, so a stream without mark
     * support is wrapped in a BufferedInputStream.
     */
    public PureDCTInputStream(InputStream in, int transform) {
        super(in.markSupported() ? in : new BufferedInputStream(in));
        this.transform = transform;
    }

    /** Returns true if the file is JPEG and can be decoded by this instance. */
    public boolean isSupported() {
        // The first call parses the headers and decodes the first row, whose pixels stay buffered
        // for later reads; any IOException, such as a missing SOI or a progressive frame, yields
        // false.
        if (pixelBuffers == null) {
            try {
                return decodeNextRow(true);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if the JPEG can not be decoded
     */
    @Override
    public int read() throws IOException {
        // A new pixel is converted only at a pixel boundary; numComponents is 0 before the headers
        // are read, which also takes this branch. position equals bufferedBytes at the start (both
        // 0) and at the end of each row, which is when the next row is decoded.
        if (numComponents == 0 || (position % numComponents) == 0) {
            if (position == bufferedBytes) {
                if (!decodeNextRow(true)) {
                    return -1;
                }
            }
            pendingValue = readPixel(pixelBuffers[bufferIndex], position);
        }
        // readPixel puts the first output byte in the low 8 bits, so bytes come out in component
        // order.
        int v = pendingValue & 0xFF;
        pendingValue >>= 8;
        position++;
        return v;
    }

    /**
     * Copies whole pixels when on a pixel boundary and len holds at least one pixel, otherwise
     * returns only the bytes left in the current pixel through read. It never crosses the end of
     * the buffered row, so fewer bytes than asked may come back; with 3 components at position 4,
     * at most 3 - 1 = 2 bytes are returned.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position == bufferedBytes) {
            if (!decodeNextRow(true)) {
                return -1;
            }
        }
        len = Math.min(len, bufferedBytes - position);
        if (position % numComponents == 0 && len >= numComponents) {
            int count = len / numComponents;
            for (int i = 0; i < count; i++) {
                pendingValue = readPixel(pixelBuffers[bufferIndex], position);
                // Fall-through is intended: case 4 writes one byte and continues into case 3's two
                // bytes and the default's last byte, giving 4, 3 or 1 bytes per pixel, lowest byte
                // first.
                switch (numComponents) {
                    case 4:
                        b[off++] = (byte) pendingValue;
                        pendingValue >>= 8;
                    case 3:
                        b[off++] = (byte) pendingValue;
                        pendingValue >>= 8;
                        b[off++] = (byte) pendingValue;
                        pendingValue >>= 8;
                    default:
                        b[off++] = (byte) pendingValue;
                }
                position += numComponents;
            }
            return (count * numComponents);
        } else {
            len = Math.min(len, numComponents - (position % numComponents));
            int end = off + len;
            while (off < end) {
                b[off++] = (byte) read();
            }
            return len;
        }
    }

    /**
     * Saves only the position within the current row and the pending pixel bytes; readlimit is not
     * used, and the mark stops being valid when decodeNextRow moves to another row.
     */
    @Override
    public void mark(int readlimit) {
        this.markPosition = position;
        this.markPendingValue = pendingValue;
    }

    @Override
    public void reset() throws IOException {
        // markPosition is -1 if no mark was set since the last row was decoded.
        if (markPosition >= 0) {
            position = markPosition;
            pendingValue = markPendingValue;
        } else {
            throw new IOException("Invalid mark");
        }
    }

    /**
     * Counts only bytes left in the current decoded row, not the rest of the image.
     */
    @Override
    public int available() {
        return bufferedBytes - position;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if the JPEG can not be decoded
     */
    @Override
    public long skip(long n) throws IOException {
        // Skips in stages: the rest of the current pixel, whole pixels in this row, whole rows,
        // whole pixels in the landing row, then single bytes. Returns the number actually skipped,
        // which is less than n when the image ends.
        final long count = n;
        // Nothing decoded yet, so the headers and first row are read to learn numComponents and
        // the row size.
        if (bufferedBytes == 0) {
            decodeNextRow(true);
        }

        // Bytes before the next pixel
        while (n > 0 && (position % numComponents) != 0) {
            if (read() < 0) {
                break;
            }
            n--;
        }
        // Whole pixels up to the end of the current row; skip is rounded down to a multiple of
        // numComponents.
        if (n > 0) {
            int skip = (int) Math.min(n, bufferedBytes - position);
            skip -= skip % numComponents;
            position += skip;
            n -= skip;
        }

        // Whole rows
        if (position == 0 || position == bufferedBytes) {
            // Rows more than two rows from the target are decoded with update false, which keeps
            // the bit stream and DC predictors in step without inverse DCT or upsampling. After
            // each decode position is set to the row end, marking that row as skipped.
            while (bufferedBytes > 0) {
                if (n <= (bufferedBytes * 2)) {
                    break;
                }
                if (!decodeNextRow(false)) {
                    break;
                }
                position += bufferedBytes;
                n -= bufferedBytes;
            }
            // The last rows before the target are decoded with pixels: each call serves a buffer
            // filled by the previous call and blends it with the one it just filled, so both must
            // hold real pixels before reading resumes.
            while (bufferedBytes > 0) {
                if (n <= bufferedBytes) {
                    break;
                }
                if (!decodeNextRow(true)) {
                    break;
                }
                position += bufferedBytes;
                n -= bufferedBytes;
            }
        }

        // Whole pixels in the current row
        if (position >= bufferedBytes) {
            // Decode the row the target lies in; if the image has ended, report what was skipped.
            if (!decodeNextRow(true)) {
                return count - n;
            }
        }
        if (n > 0 && (position % numComponents) == 0) {
            int skip = (int) Math.min(n, bufferedBytes - position);
            skip -= skip % numComponents;
            position += skip;
            n -= skip;
        }

        // Remaining bytes
        while (n > 0) {
            if (read() < 0) {
                break;
            }
            n--;
        }
        return count - n;
    }

    /**
     * Drops the tables and buffers and closes the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        frame = null;
        quantTables = null;
        dcTables = acTables = null;
        coefficients = null;
        pixelBuffers = null;
        in.close();
    }

    /** Returns the number of color components in the JPEG. */
    public int getNumComponents() {
        // The three getters return 0 until the headers have been read by a first read, skip or
        // isSupported call.
        return numComponents;
    }

    /** Returns the width of the image in pixels. */
    public int getWidth() {
        return width;
    }

    /** Returns the height of the image in pixels. */
    public int getHeight() {
        return height;
    }

    // Returns the pixel at offset pb in cb in the output color format,
    // with the first output byte in the lowest 8 bits
    private int readPixel(byte[] cb, int pb) {
        int v = 0;
        switch (colorMode) {
            case TYPE_GRAY:
                v = cb[pb++] & 0xFF;
                break;
            case TYPE_YCbCr: {
                // The second stored component (held in cr) drives blue and the third (cb1) drives
                // red and green; the coefficients are fixed point scaled by 65536 with the 128
                // chroma offset folded into the constants 179, 135 and 226. For y 128 and both
                // chroma 128, r = 128 + 179 - 179, g = 128 - 135 + 135 and b = 128 + 226 - 226,
                // all 128.
                int y = cb[pb++];
                int cr = cb[pb++] & 0xFF;
                int cb1 = cb[pb++] & 0xFF;
                int r = ((y & 0xFF) + (91881 * cb1 >> 16)) - 179;
                int g = ((y & 0xFF) - ((22544 * cr + 46793 * cb1) >> 16)) + 135;
                int b = ((y & 0xFF) + (116129 * cr >> 16)) - 226;
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                // Red lands in the low byte, so it is returned first.
                v = (b << 16) + (g << 8) + r;
                break;
            }
            case TYPE_RGB:
                v |= cb[pb++] & 0xFF;
                v |= (cb[pb++] & 0xFF) << 8;
                v |= (cb[pb++] & 0xFF) << 16;
                break;
            case TYPE_YCCK: {
                // Same conversion as YCbCr but with the chroma offset subtracted explicitly; each
                // channel is clamped, then inverted to 255 minus its value. The fourth stored
                // component k goes unchanged into the top byte; k << 24 keeps only its low 8 bits
                // there, so the byte's sign does not matter.
                int c = cb[pb++];
                int m = ((cb[pb++]) & 0xFF) - 128;
                int y = ((cb[pb++]) & 0xFF) - 128;
                int k = cb[pb++];
                int r = (c & 0xFF) + (91881 * y >> 16);
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                r = 255 - r;
                int g = (c & 0xFF) - ((22554 * m + 46802 * y) >> 16);
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                g = 255 - g;
                int b = (c & 0xFF) + (116130 * m >> 16);
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                b = 255 - b;

                v = (k << 24) + (b << 16) + (g << 8) + r;
                break;
            }
            case TYPE_CMYK: {
                v |= cb[pb++] & 0xFF;
                v |= (cb[pb++] & 0xFF) << 8;
                v |= (cb[pb++] & 0xFF) << 16;
                v |= (cb[pb++] & 0xFF) << 24;
                break;
            }
            default:
                throw new IllegalStateException("Mode");
        }
        return v;
    }

    // Decodes the next row of MCUs into the buffers.
    // Returns false if there are no more rows
    private boolean decodeNextRow(boolean update) throws IOException {
        // Header
        this.markPosition = -1;
        // On the first call the headers are read and the first MCU row is decoded into buffer 0,
        // with bufferIndex set to 1 so that the code below decodes the look-ahead row into buffer
        // 1 and then flips back to serve buffer 0.
        if (pixelBuffers == null) {
            readHeaders();
            bufferedBytes = rowStride * mcuHeight;
            bufferIndex = 1 - bufferIndex;
            rowsDecoded += decodeScan(pixelBuffers[1 - bufferIndex], update);
        }

        // No more rows
        if (rowsDecoded > height) {
            return false;
        }

        // Last row: trim the buffer to the rows that remain
        if (rowsDecoded == height) {
            // For height 20 and mcuHeight 16, the first call decodes rows 0-15 and 16-19
            // (rowsDecoded 16, then 20) and serves the first buffer; the second call finds 20 ==
            // height, trims mcuHeight to 4, sets rowsDecoded to 21 and serves the second buffer;
            // the third call returns false.
            if ((height % mcuHeight) != 0) {
                mcuHeight = height % mcuHeight;
                bufferedBytes = mcuHeight * rowStride;
            }
            rowsDecoded++;
        } else {
            // Decodes the following MCU row into the buffer just served, one row ahead of the one
            // about to be served.
            rowsDecoded += decodeScan(pixelBuffers[bufferIndex], update);
        }

        // The other buffer, decoded on the previous call, becomes the one served.
        bufferIndex = 1 - bufferIndex;
        position = 0;
        // Vertical upsampling needs the look-ahead buffer for the last sample row of each
        // component; it is null when the served buffer is the last, which makes upsampleVertical
        // copy rows downward instead.
        if (update) {
            for (int comp = 0; comp < numComponents; comp++) {
                ScanComponent scanComp = frame.components[comp];
                final int hs = frame.maxHSampling / scanComp.hSampling;
                final int vs = frame.maxVSampling / scanComp.vSampling;
                byte[] cb = pixelBuffers[bufferIndex];
                byte[] pb = (rowsDecoded > height) ? null : pixelBuffers[1 - bufferIndex];
                upsampleVertical(cb, pb, comp, hs, vs);
            }
        }
        return true;
    }

    /**
     * Fills the pixels a horizontally subsampled component skipped: inverseDct wrote its samples
     * only every h pixels and on every v-th line, so those lines are walked and each gap is
     * interpolated linearly between a stored sample and the next, with a plain average when h is
     * 2. Columns past the last full gap are filled by stepping back one pixel and copying each
     * pixel into its right neighbour up to the right edge. For h 4 between samples 0 and 100, the
     * pixels become 25, 50 and 75.
     */
    void upsampleHorizontal(byte[] upsampleBuffer, int lineCount, int componentOffset, int h, int v) {
        if (h == 2) {
            for (int i = 0; i < lineCount; i += v) {
                int p1 = i * rowStride + componentOffset;
                int p2;
                int w = 0;
                for (; w < width - h; w += h) {
                    int cblo = upsampleBuffer[p1] & 0xFF;
                    int cbhi = upsampleBuffer[p1 + h * this.numComponents] & 0xFF;
                    upsampleBuffer[p2 = p1 + this.numComponents] = (byte) ((cblo + cbhi) / 2);
                    p1 = p2 + this.numComponents;
                }
                if (w > 0) {
                    w--;
                    p1 -= this.numComponents;
                }

                for (; w < width - 1; w++) {
                    upsampleBuffer[p1 + this.numComponents] = upsampleBuffer[p1];
                    p1 += this.numComponents;
                }
            }
        } else if (h > 1) {
            for (int i = 0; i < lineCount; i += v) {
                int p1 = i * rowStride + componentOffset;
                int w = 0;
                for (; w < width - h; w += h) {
                    int cblo = upsampleBuffer[p1] & 0xFF;
                    int cbhi = upsampleBuffer[p1 + h * this.numComponents] & 0xFF;
                    for (int hc = 1; hc < h; hc++) {
                        p1 += this.numComponents;
                        upsampleBuffer[p1] = (byte) ((cblo * (h - hc) + cbhi * hc) / h);
                    }
                    p1 += this.numComponents;
                }
                if (w > 0) {
                    w--;
                    p1 -= this.numComponents;
                }

                for (; w < width - 1; w++) {
                    upsampleBuffer[p1 + this.numComponents] = upsampleBuffer[p1];
                    p1 += this.numComponents;
                }
            }
        }
    }

    /**
     * Fills the rows a vertically subsampled component skipped: samples sit on every v-th row, and
     * the v - 1 rows between two sample rows are interpolated linearly, with a plain average when
     * v is 2. The last sample row is blended with row 0 of previousBuffer, which holds the next
     * MCU row; with mcuHeight 16 and v 2, row 14 and that row give row 15. Without a next buffer,
     * rows are copied each into the one below, starting one row above the last sample row.
     */
    void upsampleVertical(byte[] upsampleBuffer, byte[] previousBuffer, int componentOffset, int h, int v) {
        if (v <= 1) {
            return;
        }
        int mh = 0;
        if (v == 2) {
            for (; mh < mcuHeight - v; mh += v) {
                int p1 = mh * rowStride + componentOffset;

                for (int cp = 0; cp < width; cp++) {
                    int cblo = upsampleBuffer[p1] & 0xFF;
                    int cbhi = upsampleBuffer[p1 + v * rowStride] & 0xFF;
                    upsampleBuffer[p1 + rowStride] = (byte) ((cblo + cbhi) / 2);
                    p1 += this.numComponents;
                }
            }
        } else {
            for (; mh < mcuHeight - v; mh += v) {
                int p1 = mh * rowStride + componentOffset;

                for (int cp = 0; cp < width; cp++) {
                    int cblo = upsampleBuffer[p1] & 0xFF;
                    int cbhi = upsampleBuffer[p1 + v * rowStride] & 0xFF;
                    int p2 = p1;

                    for (int vc = 1; vc < v; vc++) {
                        p2 += rowStride;
                        upsampleBuffer[p2] = (byte) ((cblo * (v - vc) + cbhi * vc) / v);
                    }
                    p1 += this.numComponents;
                }
            }
        }

        // p1 - p2 is the component's column offset, so previousBuffer is read at the same column
        // in its first row.
        if (previousBuffer != null) {
            int p1 = mh * rowStride + componentOffset;
            int p2 = mh * rowStride;
            if (v == 2) {
                for (int cp = 0; cp < width; cp++) {
                    int cblo = upsampleBuffer[p1] & 0xFF;
                    int cbhi = previousBuffer[p1 - p2] & 0xFF;
                    upsampleBuffer[p1 + rowStride] = (byte) ((cblo + cbhi) / 2);
                    p1 += this.numComponents;
                }
            } else {
                for (int cp = 0; cp < width; cp++) {
                    int cblo = upsampleBuffer[p1] & 0xFF;
                    int cbhi = previousBuffer[p1 - p2] & 0xFF;
                    int p3 = p1;
                    for (int vc = 1; vc < v; vc++) {
                        p3 += rowStride;
                        upsampleBuffer[p3] = (byte) ((cblo * (v - vc) + cbhi * vc) / v);
                    }
                    p1 += this.numComponents;
                }
            }
        } else {
            if (mh > 0) {
                mh--;
            }
            for (; mh < mcuHeight - 1; mh++) {
                int p1 = mh * rowStride + componentOffset;
                for (int cp = 0; cp < width; cp++) {
                    upsampleBuffer[p1 + rowStride] = upsampleBuffer[p1];
                    p1 += this.numComponents;
                }
            }
        }
    }

    /**
     * Decodes one row of MCUs into output and returns how many image rows it adds, capped by the
     * rows left; for height 20 and mcuHeight 16 the second call returns min(20 - 16, 16) = 4. Each
     * MCU spans maxHSampling * 8 pixels, and per component it decodes hSampling by vSampling
     * blocks. With update false the blocks are only entropy-decoded, keeping the bit stream and DC
     * predictors in step, and no pixels are written.
     */
    private int decodeScan(byte[] output, boolean update) throws IOException {
        for (int mx = 0; mx < width; mx += frame.maxHSampling * 8) {
            for (int comp = 0; comp < numComponents; comp++) {
                ScanComponent scanComp = frame.components[comp];
                final int hs = frame.maxHSampling / scanComp.hSampling;
                final int vs = frame.maxVSampling / scanComp.vSampling;

                for (int my = 0; my < scanComp.vSampling; my++) {
                    for (int mc = 0; mc < scanComp.hSampling; mc++) {
                        decodeBlock(scanComp.dcTable, scanComp.acTable, scanComp, coefficients);
                        if (update) {
                            // sx and sy place the block in pixels and inverseDct spaces its
                            // samples hs and vs apart. In 4:2:0 with maxima 2 and 2, luma blocks
                            // land at (mx, 0), (mx + 8, 0), (mx, 8) and (mx + 8, 8), while the
                            // single chroma block at (mx, 0) fills every other pixel of every
                            // other row.
                            int sx = mx + (8 * mc * frame.maxHSampling) / scanComp.hSampling;
                            int sy = (8 * my * frame.maxVSampling) / scanComp.vSampling;
                            inverseDct(coefficients, quantTables[scanComp.quantIndex], output, sx, sy, hs, vs, comp);
                        }
                    }
                }
            }

            // The countdown runs across MCU rows, not per row. Topping up the bit buffer lets
            // fillBitBuffer run into the marker, where it stops and rewinds so the marker can be
            // read here.
            if (--restartCountdown <= 0) {
                if (bitCount < 24) {
                    fillBitBuffer();
                }

                // mark(2) lets a marker other than a restart be put back; FFD0 to FFD7 are the
                // eight restart markers, and FFD9, end of image, ends the row early.
                in.mark(2);
                int m = readMarker(false);
                if ((m < 0xFFD0) || (m > 0xFFD7)) {
                    in.reset();
                    if (m == 0xFFD9) {
                        break;
                    }
                    throw new IOException("Bad reset " + readByte() + " " + readByte() + " " + m);
                }
                // A restart clears the bit buffer and DC predictors and restarts the countdown.
                resetDecoder();
            }
        }

        // Horizontal upsampling runs right after the MCU row is decoded; vertical upsampling waits
        // for decodeNextRow, which also needs the next row.
        if (update) {
            for (int comp = 0; comp < numComponents; comp++) {
                ScanComponent scanComp = frame.components[comp];
                final int hs = frame.maxHSampling / scanComp.hSampling;
                final int vs = frame.maxVSampling / scanComp.vSampling;
                upsampleHorizontal(output, mcuHeight, comp, hs, vs);
            }
        }
        return Math.min(height - rowsDecoded, mcuHeight);
    }

    /**
     * Requires SOI first and stops at SOS. quantTables is created fresh here so readQuantTables
     * can reject a table id repeated within this image. Each of the two buffers holds one MCU row:
     * width * numComponents bytes per line times maxVSampling * 8 lines.
     */
    private void readHeaders() throws IOException {
        int marker = readMarker(true);
        if (marker != 0xFFD8) {
            throw new IOException("No SOI - not a JPEG?");
        }

        quantTables = new int[4][];
        HashMap<Integer, Integer> scanCounts = new HashMap<Integer, Integer>();
        marker = readMarkers(scanCounts);
        if (marker != 0xFFDA) { // SOS
            throw new IOException("No SOS");
        }

        // colorMode is chosen after readMarkers so an APP14 transform flag takes effect; 0 selects
        // raw RGB or CMYK, anything else YCbCr or YCCK, and one component is gray.
        colorMode = TYPE_GRAY;
        if (numComponents == 4) {
            colorMode = (transform == 0) ? TYPE_CMYK : TYPE_YCCK;
        } else if (numComponents == 3) {
            colorMode = (transform == 0) ? TYPE_RGB : TYPE_YCbCr;
        }

        // readFrameHeader parses the SOS header that follows the marker, combining it with the
        // sampling factors saved from SOF.
        frame = readFrameHeader(scanCounts);
        rowStride = width * numComponents;
        mcuHeight = frame.maxVSampling * 8;
        pixelBuffers = new byte[2][];
        pixelBuffers[0] = new byte[rowStride * mcuHeight];
        pixelBuffers[1] = new byte[rowStride * mcuHeight];
    }

    /**
     * Reads marker segments until SOS and returns that marker, storing the frame size, tables,
     * restart interval and transform flag as it goes. A progressive SOF is rejected at once and a
     * marker not handled here throws.
     */
    private int readMarkers(Map<Integer, Integer> scanCounts) throws IOException {
        int marker;
        while (true) {
            marker = readMarker(true);
            if (marker < 0 || marker == 0xFFDA) {
                break;
            }
            if (marker == 0xFFC2) {
                throw new IOException("Can't load Progressive JPEG");
            }

            if ((marker == 0xFFC0) || (marker == 0xFFC1) || (marker == 0xFFC2)) {   // SOF
                readShort(); // segment length
                readByte();  // sample precision
                height = readShort();
                width = readShort();
                numComponents = readByte();
                if (numComponents != 1 && numComponents != 3 && numComponents != 4) {
                    throw new IOException("Unsupported number of components " + numComponents);
                }
                for (int j = 0; j < numComponents; j++) {
                    // Java evaluates arguments left to right, so the component id byte is read
                    // before the short holding sampling factors and table index; a component
                    // declared as 0x22 0x00 is stored as 0x2200, which readFrameHeader splits into
                    // h 2, v 2 and table 0.
                    scanCounts.put(readByte(), readShort());
                }
                progressive = (marker == 0xFFC2);
            } else if (marker == 0xFFDB) {   // DQT
                readQuantTables();
            } else if (marker == 0xFFC4) {   // DHT
                readHuffmanTables();
            } else if (marker == 0xFFDD) {  // DRI
                // A DRI segment length must be 4: the two length bytes plus the two-byte restart
                // interval, counted in MCUs.
                if (readShort() != 4) {
                    throw new IOException("RI format != 4");
                }
                restartInterval = readShort();
            } else if (marker == 0xFFEE) {  // APP14
                // The whole APP14 body is read, looping because read may return fewer bytes than
                // asked and stopping at end of stream. If it has at least 12 bytes and starts with
                // the five expected signature bytes, byte 11 becomes the transform flag.
                int length = readShort() - 2;
                byte[] app14 = new byte[Math.max(length, 0)];
                for (int ai = 0, l; length > 0 && (l = in.read(app14, ai, length)) >= 0; ai += l, length -= l) ;
                if (app14.length >= 12
                        && (app14[0] == 65)
                        && (app14[1] == 100)
                        && (app14[2] == 111)
                        && (app14[3] == 98)
                        && (app14[4] == 101)) {
                    transform = app14[11];
                }
            } else if ((marker >= 0xFFE0 && marker <= 0xFFEF) || marker == 0xFFFE) {  // APPn, COM
                // skip may skip fewer bytes than asked, so it loops; a result of 0 or less ends
                // the loop.
                int segmentLength = readShort() - 2; // the length includes its own two bytes
                int length = segmentLength;
                while (length > 0) {
                    long skip = in.skip(length);
                    if (skip <= 0) {
                        break;
                    }
                    length -= skip;
                }
            } else {
                throw new IOException("Unknown marker 0x" + Integer.toHexString(marker));
            }
        }
        return marker;
    }

    /**
     * Parses the start-of-scan header. Only one scan holding all frame components is accepted,
     * each naming an id declared in SOF, with sampling factors 1 to 4, a quantization table 0 to 3
     * and Huffman table ids 0 to 3; the largest sampling factors set the MCU size.
     */
    private FrameInfo readFrameHeader(Map<Integer, Integer> scanCounts) throws IOException {
        readShort(); // segment length, not used
        int numScanComponents = readByte();
        if (numScanComponents != numComponents) {
            throw new IOException(numComponents + " components but " + numScanComponents + " scans");
        }
        FrameInfo scan = new FrameInfo();
        scan.components = new ScanComponent[numScanComponents];

        for (int i = 0; i < numScanComponents; i++) {
            scan.components[i] = new ScanComponent();
            scan.components[i].componentId = readByte();
            if (!scanCounts.containsKey(scan.components[i].componentId)) {
                throw new IOException("No component " + scan.components[i].componentId + " in scan");
            }
            final int rr = scanCounts.get(scan.components[i].componentId);
            scan.components[i].hSampling = (rr >> 12) & 0xF;
            scan.components[i].vSampling = (rr >> 8) & 0xF;
            scan.components[i].quantIndex = rr & 0xF;

            // Sanity checks
            if (scan.components[i].hSampling == 0 || scan.components[i].hSampling > 4
                    || scan.components[i].vSampling == 0 || scan.components[i].vSampling > 4
                    || scan.components[i].quantIndex > 3) {
                throw new IOException("Invalid Component");
            }

            // Determine huffman tables for this scan
            final int ht = readByte();
            if (((ht & 0xF) > 3) || ((ht >> 4) > 3)) {
                throw new IOException("Bad huffman for scan " + scan.components[i]);
            }
            // The high nibble picks the DC table and the low nibble the AC table.
            scan.components[i].dcTable = dcTables[ht >> 4];
            scan.components[i].acTable = acTables[ht & 0xF];

            scan.maxHSampling = Math.max(scan.components[i].hSampling, scan.maxHSampling);
            scan.maxVSampling = Math.max(scan.components[i].vSampling, scan.maxVSampling);
        }
        scan.spectralStart = readByte();
        scan.spectralEnd = readByte();
        scan.successiveApprox = readByte();
        scan.approxLow = scan.successiveApprox & 0xF;
        scan.successiveApprox >>= 4;

        // A non-progressive scan with Se 0 is read as covering all 63 AC coefficients before the
        // baseline check.
        if (!progressive & (scan.spectralEnd == 0)) {
            scan.spectralEnd = 63;
        }

        if (progressive) {
            // Don't care, we'll figure something out
        } else if ((scan.spectralStart != 0) || (scan.spectralEnd != 63) || (scan.successiveApprox != 0) || (scan.approxLow != 0)) {
            throw new IOException("Invalid Ss, Se, Ah or Al");
        }

        // A single-component scan is not interleaved, so its MCU is one block whatever SOF
        // declared; forcing 1 by 1 makes decodeScan and the upsamplers treat it that way.
        if (numScanComponents == 1) {
            scan.maxVSampling = scan.maxHSampling = scan.components[0].vSampling = scan.components[0].hSampling = 1;
        }

        // frame is not assigned until this returns, so resetDecoder only clears the bit state and
        // sets the countdown; the new components' DC predictors already start at 0.
        resetDecoder();
        return scan;
    }

    /**
     * End of stream throws EOFException, so callers get only values 0 to 255.
     */
    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /**
     * Big-endian; Java's left-to-right evaluation reads the high byte first.
     */
    private int readShort() throws IOException {
        return (readByte() << 8) | readByte();
    }

    /**
     * Appends whole bytes below the valid bits until more than 24 are held, so from empty it reads
     * four bytes. b << 24 - bitCount parses as b << (24 - bitCount): with bitCount 0 the byte
     * fills bits 31 to 24, with 8 bits 23 to 16. FF 00 is a stuffed FF data byte; FF followed by
     * anything else is a marker, so the stream is reset to leave it unread and only zero bits are
     * supplied afterwards.
     */
    private void fillBitBuffer() throws IOException {
        do {
            in.mark(2);
            int b = markerFound ? 0 : readByte(); // after a marker, feed zero bits
            if (b == 0xFF) {
                int b1 = readByte();
                if (b1 != 0) {
                    markerFound = true;
                    in.reset();
                    return;
                }
            }
            bitBuffer |= b << 24 - bitCount;
            bitCount += 8;
        } while (bitCount <= 24);
    }

    /**
     * With ignoreFF true, bytes are skipped until an FF; with false, a first byte other than FF
     * gives 0. Extra FF fill bytes are then absorbed, so FF FF D9 yields FFD9.
     */
    private int readMarker(boolean ignoreFF) throws IOException {
        int m;
        do {
            m = readByte();
        } while ((m != 0xFF) && ((m >= 0) && ignoreFF));

        if (m == 0xFF) {
            m = (m << 8) | readByte();
        } else {
            m = 0;
        }

        while (m == 0xFFFF) {
            m = m << 8;
            m |= readByte();
            m &= 0xFFFF;
        }
        return m;
    }

    /**
     * Takes the next n bits, n at least 1 from its callers, and sign-extends them as JPEG
     * magnitudes: a value whose top bit is 0 is negative. The first expression rotates bitBuffer
     * left by n, bringing the top n bits to the bottom; masking splits them from the rest, which
     * stay left-aligned. For n 3, bits 110 give 6 and bits 010 give -8 + 2 + 1 = -5.
     */
    private int receiveBits(int n) throws IOException {
        int extend = (1 << (n - 1));
        if (bitCount < n) {
            fillBitBuffer();
        }
        int bits = (bitBuffer << n) | ((bitBuffer >>> 32 - n) & 0x7FFFFFFF);
        bitBuffer = bits & ~bitMasks[n];
        bits &= bitMasks[n];
        bitCount -= n;
        return (bits < extend) ? ((-1 << n) + bits) + 1 : bits;
    }

    /**
     * Decodes one block's coefficients into block in natural order. The DC symbol gives the bit
     * length of a difference added to the component's running predictor. Each AC symbol holds a
     * zero run in its high nibble and a bit length in its low nibble: 0x32 skips three
     * coefficients and reads a 2-bit value, 0xF0 skips sixteen, and any other symbol with length 0
     * ends the block.
     */
    private void decodeBlock(HuffmanTable dc, HuffmanTable ac, ScanComponent comp, int[] block) throws IOException {
        int code = dc.decodeSymbol();
        if (code < 0) {
            throw new IOException("Bad huffman code");
        }
        // Zeroing is needed because inverseDct overwrites the block and only nonzero coefficients
        // are stored below.
        for (int i = 0; i < block.length; i++) {
            block[i] = 0;
        }
        if (code != 0) {
            comp.dcPredictor += receiveBits(code);
        }
        block[0] = comp.dcPredictor;

        // The AC table may be missing
        if (ac != null) {
            for (int i = 1; i < 64; ) {
                code = ac.decodeSymbol();
                if (code < 0) {
                    throw new IOException("Bad huffman code");
                }
                final int bits = code & 0x0F;
                final int bits1 = code >> 4;
                if (bits != 0) {
                    i += bits1;
                    final int value = receiveBits(bits);
                    block[zigzagOrder[i++]] = value;
                } else if (code == 0xF0) {
                    i += 16;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Dequantizes and inverse-transforms one block in integers, columns first then rows, writing
     * clamped samples for component comp from pixel (x, y), spaced ndh pixels and ndv lines apart
     * so the upsamplers can fill the gaps. Constants are fixed point with 12 fractional bits,
     * matching the << 12 on the even terms. A block with only DC, where DC times its quantizer is
     * 80, comes out as 80 / 8 + 128 = 138 everywhere.
     */
    void inverseDct(int[] block, int[] quantTable, byte[] buffer, int x, int y, int ndh, int ndv, int comp) {
        final int step = ndh * numComponents;
        final int offset = x * numComponents + comp;
        for (int i = 0; i < 8; ++i) {
            // A column whose AC coefficients are all zero is flat,
            // so it is filled with the scaled DC
            if (block[i + 8] == 0 && block[i + 16] == 0 && block[i + 24] == 0 && block[i + 32] == 0
                    && block[i + 40] == 0 && block[i + 48] == 0 && block[i + 56] == 0) {
                // With zero AC terms the full path gives e = s0 << 12 and o = 0, and (s0 << 12) +
                // 512 >> 10 is exactly s0 * 4, so the scaled DC is written directly; dc parses as
                // (block[i] * quantTable[i]) << 2.
                final int dc = block[i] * quantTable[i] << 2;
                block[i + 0] = block[i + 8] = block[i + 16] = block[i + 24] = dc;
                block[i + 32] = block[i + 40] = block[i + 48] = block[i + 56] = dc;
                continue;
            }

            // Even part
            int s2 = block[i + 16] * quantTable[i + 16];
            int s6 = block[i + 48] * quantTable[i + 48];
            int z = (s2 + s6) * 2217;
            int r2 = z + s6 * -7567;
            int r3 = z + s2 * 3135;
            int s0 = block[i] * quantTable[i];
            int s4 = block[i + 32] * quantTable[i + 32];
            int r0 = s0 + s4 << 12;
            int r1 = s0 - s4 << 12;
            int e0 = r0 + r3;
            int e3 = r0 - r3;
            int e1 = r1 + r2;
            int e2 = r1 - r2;

            // Odd part
            int s7 = block[i + 56] * quantTable[i + 56];
            int s5 = block[i + 40] * quantTable[i + 40];
            int s3 = block[i + 24] * quantTable[i + 24];
            int s1 = block[i + 8] * quantTable[i + 8];
            int z73 = s7 + s3;
            int z51 = s5 + s1;
            int z71 = s7 + s1;
            int z53 = s5 + s3;
            int z5 = (z73 + z51) * 4816;
            int m7 = s7 * 1223;
            int m5 = s5 * 8410;
            int m3 = s3 * 12586;
            int m1 = s1 * 6149;
            int z71m = z5 + z71 * -3685;
            int z53m = z5 + z53 * -10497;
            int z73m = z73 * -8034;
            int z51m = z51 * -1597;
            int o0 = m1 + (z71m + z51m);
            int o1 = m3 + (z53m + z73m);
            int o2 = m5 + (z53m + z51m);
            int o3 = m7 + (z71m + z73m);

            // Rounding
            e0 += 512;
            // Adding 512 before >> 10 rounds to nearest; the column results keep a factor of 4 for
            // the row pass.
            e1 += 512;
            e2 += 512;
            e3 += 512;
            block[i + 0] = e0 + o0 >> 10;
            block[i + 8] = e1 + o1 >> 10;
            block[i + 16] = e2 + o2 >> 10;
            block[i + 24] = e3 + o3 >> 10;
            block[i + 32] = e3 - o3 >> 10;
            block[i + 40] = e2 - o2 >> 10;
            block[i + 48] = e1 - o1 >> 10;
            block[i + 56] = e0 - o0 >> 10;
        }

        // Row pass on the column results; row i / 8 is written at line y, which advances ndv lines
        // per row.
        for (int i = 0; i < 64; i += 8, y += ndv) {
            // Even part
            int s2 = block[i + 2];
            int s6 = block[i + 6];
            int z = (s2 + s6) * 2217;
            int r2 = z + s6 * -7567;
            int r3 = z + s2 * 3135;
            int s0 = block[i];
            int s4 = block[i + 4];
            int r0 = s0 + s4 << 12;
            int r1 = s0 - s4 << 12;
            int e0 = r0 + r3;
            int e3 = r0 - r3;
            int e1 = r1 + r2;
            int e2 = r1 - r2;

            // Odd part
            int s7 = block[i + 7];
            int s5 = block[i + 5];
            int s3 = block[i + 3];
            int s1 = block[i + 1];
            int z73 = s7 + s3;
            int z51 = s5 + s1;
            int z71 = s7 + s1;
            int z53 = s5 + s3;
            int z5 = (z73 + z51) * 4816;
            int m7 = s7 * 1223;
            int m5 = s5 * 8410;
            int m3 = s3 * 12586;
            int m1 = s1 * 6149;
            int z71m = z5 + z71 * -3685;
            int z53m = z5 + z53 * -10497;
            int z73m = z73 * -8034;
            int z51m = z51 * -1597;
            int o0 = m1 + (z71m + z51m);
            int o1 = m3 + (z53m + z73m);
            int o2 = m5 + (z53m + z51m);
            int o3 = m7 + (z71m + z73m);

            // Level shift of 128 plus rounding, scaled by 2^17
            e0 += 16842752;
            // Dividing by 2^17 removes the 12 fractional bits and the factor of 4 from the column
            // pass and applies the 1/8 scale of the two-dimensional transform.
            e1 += 16842752;
            e2 += 16842752;
            e3 += 16842752;

            // Write the row, stopping at the right edge of the image
            int pos = y * rowStride + offset;
            // rowEnd keeps samples of blocks that overhang the right edge from spilling into the
            // next line.
            final int rowEnd = (y + 1) * rowStride;
            if (pos < rowEnd) {
                int v = e0 + o0 >> 17;
                // Clamped to 0..255; (byte) -1 stores 255.
                buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                if ((pos += step) < rowEnd) {
                    v = e1 + o1 >> 17;
                    buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                    if ((pos += step) < rowEnd) {
                        v = e2 + o2 >> 17;
                        buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                        if ((pos += step) < rowEnd) {
                            v = e3 + o3 >> 17;
                            buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                            if ((pos += step) < rowEnd) {
                                v = e3 - o3 >> 17;
                                buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                                if ((pos += step) < rowEnd) {
                                    v = e2 - o2 >> 17;
                                    buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                                    if ((pos += step) < rowEnd) {
                                        v = e1 - o1 >> 17;
                                        buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                                        if ((pos += step) < rowEnd) {
                                            v = e0 - o0 >> 17;
                                            buffer[pos] = v < 0 ? (byte) 0 : v > 255 ? (byte) -1 : (byte) v;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each table is one header byte plus 64 8-bit values, 65 bytes, stored in natural order, and a
     * segment may hold several: a length field of 132 leaves 130 bytes, two tables. A table id
     * above 3, 16-bit precision, an id already defined for this image or leftover bytes throw.
     */
    void readQuantTables() throws IOException {
        int segmentLength = readShort() - 2;
        while (segmentLength >= 65) {
            int header = readByte();
            if (header < 0 || (header & 0xF) > 3) {
                throw new IOException("Bad Quanitization " + (header & 0xF));
            }
            if ((header >> 4) != 0) {
                throw new IOException("Bad quanization precision " + (header >> 4));
            }
            header &= 0xF;

            if (quantTables[header] != null) {
                throw new IOException("Repeat quanization table " + header);
            }
            quantTables[header] = new int[64];
            for (int i = 0; i < 64; i++) {
                quantTables[header][zigzagOrder[i]] = readByte();
            }
            segmentLength -= 65;
        }
        if (segmentLength != 0) {
            throw new IOException("Truncated quantization table");
        }
    }

    /**
     * Each table is a header byte (class in the high nibble, 0 DC and 1 AC, id 0 to 3 in the low
     * nibble), 16 counts of codes per length and then the symbols, 17 bytes plus the count total.
     * A later table with the same class and id replaces the earlier one.
     */
    void readHuffmanTables() throws IOException {
        int segmentLength = readShort() - 2;
        while (segmentLength > 0) {
            final int header = readByte();
            final int nn = header & 0xF;
            final int t = header >> 4;
            if (nn > 3 || t > 1) {
                throw new IOException("Bad DHT header: " + Integer.toHexString(header));
            }

            int[] qq = new int[16];
            for (int i = 0; i < 16; i++) {
                qq[i] = readByte();
            }

            segmentLength -= 17;

            HuffmanTable dd;
            if (t == 0) {
                dd = dcTables[nn] = new HuffmanTable(header);
            } else {
                dd = acTables[nn] = new HuffmanTable(header);
            }
            segmentLength -= dd.readTable(in, qq);
        }
        if (segmentLength != 0) {
            throw new IOException("Invalid huffman table");
        }
    }

    /**
     * Clears the bit buffer and marker flag, zeroes each component's DC predictor once the frame
     * exists, and restarts the countdown.
     */
    private void resetDecoder() {
        bitBuffer = bitCount = 0;
        markerFound = false;
        if (frame != null) {
            for (int i = 0; i < numComponents; i++) {
                frame.components[i].dcPredictor = 0;
            }
        }
        restartCountdown = restartInterval;
        if (restartCountdown == 0) {
            restartCountdown = Integer.MAX_VALUE;
        }
    }

    /**
     * Canonical Huffman table built from a DHT segment, reading bits from the enclosing stream's
     * bit buffer. Codes of up to 9 bits resolve with one lookup in fastLookup; longer ones are
     * found by comparing the top 16 bits with maxCode per length.
     */
    private class HuffmanTable {

        private final int tableId;
        private final byte[] fastLookup;
        private final byte[] values;
        /**
         * maxCode[l] is one past the last code of length l, left-aligned to 16 bits; index 17 is a
         * sentinel above any 16-bit value.
         */
        private final int[] maxCode;
        /**
         * valOffset[l] added to a code of length l gives its symbol index.
         */
        private final int[] valOffset;
        /**
         * valIndex[k] is the code of symbol k and codeLengths[k] its length.
         */
        private final int[] valIndex;
        private final int[] codeLengths;

        HuffmanTable(int tableId) {
            this.tableId = tableId;
            // Symbol index for each 9-bit prefix, -1 if the code is longer
            this.fastLookup = new byte[1 << 9];
            this.values = new byte[256];
            // "size" index, code lengths
            this.codeLengths = new int[257]; // Sentinel
            this.valIndex = new int[256]; // code for each symbol
            this.maxCode = new int[18]; // maxcode table
            this.valOffset = new int[17]; // value/offset
        }

        // Returns number of bytes consumed
        int readTable(InputStream main, int[] lengths) throws IOException {
            // Builds canonical codes: symbols get consecutive codes within a length, and the code
            // doubles moving to the next length. With one code of length 2 and two of length 3 the
            // codes are 00, 010 and 011; valOffset[3] is 1 - 2 = -1, so 011 maps to symbol 2, and
            // fastLookup gets 128 entries for symbol 0 and 64 each for symbols 1 and 2.
            int total = 0;
            int j = 0;
            for (int i = 0; i < 16; i++) {
                total += lengths[i];
                for (int k = 0; k < lengths[i]; k++) {
                    codeLengths[j++] = i + 1;
                }
            }
            // Length 0 after the last symbol stops the loops below.
            codeLengths[j] = 0;

            int code = 0;
            int k = 0;
            for (int i = 1; i <= 16; i++) {
                valOffset[i] = k - code;
                if (codeLengths[k] == i) {
                    while (codeLengths[k] == i) {
                        valIndex[k++] = code++;
                    }
                    // More codes of a length than its bits can hold means the counts are invalid.
                    if ((code - 1) >= (1 << i)) {
                        throw new IOException("Bad code lengths");
                    }
                }
                maxCode[i] = code << (16 - i);
                code <<= 1;
            }
            maxCode[17] = Integer.MAX_VALUE;

            Arrays.fill(fastLookup, (byte) -1);
            for (int at = 0; at < k; at++) {
                int n = codeLengths[at];
                if (n <= 9) {
                    int base = (valIndex[at] << (9 - n));
                    int loop = 1 << (9 - n);
                    for (int tail = 0; tail < loop; tail++) {
                        fastLookup[base + tail] = (byte) at;
                    }
                }
            }
            // Symbols are read in code order through the enclosing stream's readByte.
            for (int i = 0; i < total; i++) {
                byte value = (byte) (PureDCTInputStream.this.readByte());
                values[i] = value;
            }
            return total;
        }

        /**
         * Tops the buffer up to 16 bits, though a marker can leave fewer. Returns the symbol, or
         * -1 when the code is longer than the valid bits or matches no code, which makes
         * decodeBlock throw.
         */
        int decodeSymbol() throws IOException {
            if (bitCount < 16) {
                fillBitBuffer();
            }

            // The top 9 bits index fastLookup; 0xFF after masking means no code of 9 bits or fewer
            // matches.
            int fc = (bitBuffer >> 23) & 0x1FF;
            fc = 0xFF & (int) fastLookup[fc];
            if (fc < 0xFF) {
                int l = codeLengths[fc];
                if (l > bitCount) {
                    return -1;
                }
                bitBuffer <<= l;
                bitCount -= l;
                return values[fc] & 0xFF;
            }

            // Codes of 9 bits or fewer were all handled above, so the search starts at length 10
            // and stops at the first length whose maxCode exceeds the top 16 bits.
            int search = bitBuffer >>> 16;
            int l = 10;
            while (search >= maxCode[l]) {
                l++;
            }
            // No length matched: 16 bits are dropped and -1 returned.
            if (l == 17) {
                bitCount -= 16;
                return -1;
            }
            if (l > bitCount) {
                return -1;
            }
            final int index = ((bitBuffer >>> (32 - l)) & (bitMasks[l]));
            final int j = valOffset[l] + index;
            // Recomputes the found symbol's code from the buffer as a consistency check on the
            // tables.
            int lookup = (bitBuffer >>> (32 - codeLengths[j])) & bitMasks[codeLengths[j]];
            if (lookup != valIndex[j]) {
                throw new IllegalStateException("Assertion failed");
            }
            bitCount -= l;
            bitBuffer <<= l;
            return values[j] & 0xFF;
        }

        /**
         * Debug text with the table header byte and the first five symbols.
         */
        @Override
        public String toString() {
            return "{H 0x" + Integer.toHexString(tableId) + " FB=" + values[0] + " " + values[1] + " " + values[2] + " " + values[3] + " " + values[4] + "}";
        }
    }

    /**
     * Per-component scan state: sampling factors, quantization table index, Huffman tables and the
     * running DC value that each block's difference is added to.
     */
    private static class ScanComponent {

        int componentId;
        int hSampling;
        int vSampling;
        int quantIndex;
        int dcPredictor;
        HuffmanTable dcTable;
        HuffmanTable acTable;

        @Override
        public String toString() {
            return "{Scan comp=" + componentId
                    + " " + hSampling + "hx" + vSampling + "v"
                    + " qt=" + quantIndex
                    + " dc=" + dcTable
                    + " ac=" + acTable
                    + "}";
        }
    }

    /**
     * Scan layout: the largest sampling factors, which set the MCU size, the spectral and
     * approximation values checked in readFrameHeader, and the components in scan order.
     */
    private static class FrameInfo {

        int maxVSampling;
        int maxHSampling;
        int spectralStart;
        int spectralEnd;
        int successiveApprox;
        int approxLow;
        ScanComponent[] components;

        @Override
        public String toString() {
            return "{"
                    + "maxh,v=" + maxHSampling + "," + maxVSampling
                    + " ss=" + spectralStart + "/" + spectralEnd + "/" + successiveApprox + "/" + approxLow
                    + " " + Arrays.toString(components)
                    + "}";
        }
    }
}
