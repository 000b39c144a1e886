/*
 * Turns the compressed strips or tiles of one TIFF image into a single stream of uncompressed
 * rows, with each subclass supplying decodeStrip for one compression scheme. openStream checks the
 * dimensions, then picks a whole-image JFIF decode, a tile reader or a strip reader, and the last
 * two call back into decodeStrip once per strip or tile. Those readers all read from the image's
 * one reader stream through substreams, and reset an existing decoder onto new input when it
 * supports that. Planar results are then buffered and interleaved, and finally filtered to the
 * colour components or to the last component.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ResettableFilterInputStream;

abstract class StripDecoder {

    /**
     * These hold the image size in pixels and the bytes per row; for planar data bytesPerRow
     * covers a single component plane.
     */
    private final int width, height, bytesPerRow;
    private final boolean planar;
    final TiffImage image;
    final int bitsPerComponent;
    final int numComponents;

    StripDecoder(TiffImage image) {
        this.image = image;
        numComponents = image.getNumComponents();
        bitsPerComponent = image.getBitsPerComponent();
        this.width = image.getTagInt(Tag.ImageWidth);
        this.height = image.getTagInt(Tag.ImageLength);
        // Separate planes only matter with more than one component, so a single-component image is
        // treated as chunky.
        this.planar = (image.getTagInt(Tag.PlanarConfiguration) == 2 && numComponents > 1);
        // Rows are rounded up to whole bytes, e.g. width 10 at 1 bit with one component gives (10
        // + 7) >> 3 = 2; checkDimensions repeats this in long to detect an int wrap.
        bytesPerRow = ((this.width * bitsPerComponent * (planar ? 1 : numComponents)) + 7) >> 3;
    }

    /**
     * Return an InputStream of the decoded image data.
     * If raw is true and the alpha is kept (or the image is opaque) the data is returned unchanged;
     * if raw is true and the alpha is not kept, the last component is removed.
     * If raw is false only the last component is returned, or nothing when the alpha is not kept.
     *
     * @param raw whether to return the components other than the last one
     * @param keepAlpha whether the last component of a translucent image is kept
     */
    InputStream openStream(boolean raw, boolean keepAlpha) throws IOException {
        // True when the last component counts as kept data: either the caller keeps alpha or the
        // image is not translucent.
        final boolean alpha = (keepAlpha | !image.isTranslucent());
        checkDimensions();
        InputStream stream;
        BackedInputStream src = image.tiff.reader.getStream();
        // JFIF data is decoded in one pass across the full image width rather than strip by strip.
        if (image.isJFIF()) {
            stream = decodeStrip(image.getUncompressedImageInputStream(), width);
        } else {
            // Sub-sampling is checked only for non-JPEG decoders, and they reject any factor other
            // than 1 in either direction.
            if (!(this instanceof JpegStripDecoder)) {
                int[] subSample = image.getTagIntArray(Tag.YCbCrSubSampling);
                if (subSample != null && (subSample[0] != 1 || subSample[1] != 1)) {
                    throw new IOException("Can't handle images with YCbCr sub-sampling");
                }
            }
            if (image.getTagIntArray(Tag.TileWidth) != null) {
                int tw = image.getTagInt(Tag.TileWidth);
                int tl = image.getTagInt(Tag.TileLength);
                int tilesAcross = ((width + tw - 1) / tw);
                int[] offsets = image.getTagIntArray(Tag.TileOffsets);
                int[] lengths = image.getTagIntArray(Tag.TileByteCounts);
                // When TileOffsets is absent, tile positions and sizes are taken from the strip
                // tags instead.
                if (offsets == null) {
                    offsets = image.getTagIntArray(Tag.StripOffsets);
                    lengths = image.getTagIntArray(Tag.StripByteCounts);
                }
                // This is the byte size of one row of one tile, used as the block size, e.g. tile
                // width 64, 3 components and 8 bits give 192.
                int bytesPerRow = (tw * numComponents * bitsPerComponent + 7) >> 3;
                stream = new TileInputStream(bytesPerRow, tl, this.bytesPerRow, offsets, lengths, tw, src);
            } else {
                int[] offsets = image.getTagIntArray(Tag.StripOffsets);
                int[] lengths = image.getTagIntArray(Tag.StripByteCounts);
                int[] rawlengths = new int[offsets.length];
                int rowsPerStrip = image.getTagInt(Tag.RowsPerStrip);
                // A non-positive RowsPerStrip is treated as unlimited, so the first strip covers
                // all remaining rows.
                if (rowsPerStrip <= 0) rowsPerStrip = Integer.MAX_VALUE;
                int numRows = this.height;
                for (int i = 0; i < offsets.length; i++) {
                    // For planar data the row count restarts once a plane is used up, e.g. height
                    // 10 with 4 rows per strip gives 4, 4 and 2 rows for each plane.
                    if (planar && numRows <= 0) numRows = this.height;
                    // The product is computed in long so it cannot wrap before the range check.
                    long stripLength = (long) Math.min(numRows, rowsPerStrip) * this.bytesPerRow;
                    if (stripLength < 0 || stripLength > Integer.MAX_VALUE) {
                        throw new IOException("TIFF: invalid strip size");
                    }
                    rawlengths[i] = (int) stripLength;
                    numRows -= rowsPerStrip;
                }
                // The expected decoded lengths let each strip be padded or cut independently of
                // its compressed size.
                stream = new StripInputStream(src, offsets, lengths, rawlengths);
            }
        }
        // Planar data is read fully into memory, one plane after another, then interleaved byte by
        // byte.
        if (image.getTagInt(Tag.PlanarConfiguration) == 2 && numComponents > 1) {
            // The size spans all planes, and checkDimensions has already ensured it fits an int.
            byte[] buf = new byte[bytesPerRow * height * (planar ? numComponents : 1)];
            for (int i = 0; i < buf.length; i++) {
                int b = stream.read();
                // If the input ends early, the rest of the buffer stays zero.
                if (b < 0) break;
                buf[i] = (byte) b;
            }
            stream.close();
            byte[] buf2 = new byte[buf.length];
            for (int i = 0; i < buf2.length; i++) {
                // Byte j of plane k moves to j * numComponents + k, e.g. three 2-byte planes R0 R1
                // G0 G1 B0 B1 become R0 G0 B0 R1 G1 B1.
                int pos = (i * numComponents) % buf2.length + i / (buf2.length / numComponents);
                buf2[pos] = buf[i];
            }
            stream = new ByteArrayInputStream(buf2);

        }
        // Mask bit numComponents - 1 selects the last component and the bits below it select all
        // others, e.g. 4 components give 0b1000 and 0b0111.
        if (raw && alpha) return stream;
        if (!raw && alpha) {
            return new BitMaskInputStream(numComponents, (1 << numComponents - 1), stream);
        }
        if (raw && !alpha) {
            return new BitMaskInputStream(numComponents, (1 << numComponents - 1) - 1, stream);
        }
        // Here only the last component is wanted but it is being dropped, so there is nothing to
        // return.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Recomputes the row size with overflow-checked long arithmetic, so a mismatch with the int
     * field means the constructor's product wrapped; planar images must also fit one int-sized
     * byte array.
     */
    private void checkDimensions() throws IOException {
        if (width < 0 || height < 0 || bitsPerComponent < 0 || numComponents < 0) {
            throw new IOException("TIFF: invalid image dimensions");
        }
        try {
            long rowBits = Math.multiplyExact(Math.multiplyExact((long) width, (long) bitsPerComponent), (long) (planar ? 1 : numComponents));
            long rowBytes = (rowBits + 7) >> 3;
            if (rowBytes != bytesPerRow) {
                throw new IOException("TIFF: invalid image dimensions");
            }
            if (planar && Math.multiplyExact(Math.multiplyExact(rowBytes, (long) height), (long) numComponents) > Integer.MAX_VALUE) {
                throw new IOException("TIFF: invalid image dimensions");
            }
        } catch (ArithmeticException e) {
            throw new IOException("TIFF: invalid image dimensions");
        }
    }

    /**
     * Decode a single compressed strip or tile, which is the given number of pixels wide.
     */
    abstract InputStream decodeStrip(InputStream in, int width) throws IOException;

    /**
     * Reads the strips one after another, each padded or truncated to its expected length.
     * A decoding stream that can be reset is reused for the next strip.
     */
    private class StripInputStream extends InputStream {

        private BackedInputStream source;
        private int[] offsets, byteCounts;
        /**
         * Expected decoded length of each strip, indexed like offsets.
         */
        private int[] sizes;
        /**
         * A single padding wrapper is reused for every strip, and it wraps the current strip's
         * decoder.
         */
        private ZeroPaddedInputStream current;
        private int stripIndex;

        StripInputStream(BackedInputStream bs, int[] offsets, int[] byteCounts, int[] sizes) throws IOException {
            this.source = bs;
            this.offsets = offsets;
            this.byteCounts = byteCounts;
            this.sizes = sizes;
            openStrip(0);
        }

        /**
         * Each strip gets a substream over its compressed bytes, and a ResettableFilterInputStream
         * decoder from the previous strip is pointed at it; otherwise decodeStrip builds a new
         * decoder. Either way the wrapper is then reset to the new strip's expected size.
         */
        private void openStrip(int idx) throws IOException {
            if (current != null) current.close();
            BackedInputStream bs = source.createSubStream(offsets[idx], byteCounts[idx]);
            // Once a short strip has been padded the wrapper has dropped its decoder, so getStream
            // returns null and a new decoder is built.
            boolean reusable = (current != null && current.getStream() instanceof ResettableFilterInputStream);
            if (reusable) {
                InputStream in = current.getStream();
                ((ResettableFilterInputStream) in).reset(bs);
                current.reset(in, sizes[idx]);
            } else {
                InputStream in = decodeStrip(bs, width);
                if (current == null) {
                    current = new ZeroPaddedInputStream(in, sizes[idx]);
                } else {
                    current.reset(in, sizes[idx]);
                }
            }
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int read = current.read(buf, off, len);
            // When a strip ends, the next one is opened and the read is retried once; after the
            // last strip, -1 passes through.
            if (read < 0 && stripIndex < offsets.length - 1) {
                openStrip(++stripIndex);
                read = current.read(buf, off, len);
            }
            return read;
        }

        @Override
        public int read() throws IOException {
            int b = current.read();
            if (b < 0 && stripIndex < offsets.length - 1) {
                openStrip(++stripIndex);
                b = current.read();
            }
            return b;
        }

        @Override
        public void close() throws IOException {
            current.close();
        }
    }

    /**
     * Reassembles image rows from tiles: each row is read as consecutive blocks of one tile row
     * each, taken from the tiles of the current band, and the rightmost tile's surplus columns are
     * skipped.
     */
    private class TileInputStream extends InputStream {

        private final int blockSize;
        /**
         * Image row length rounded up to whole tiles, e.g. rowBytes 300 with blockSize 192 gives
         * 384.
         */
        private final int paddedLength;
        private final int tileLength;
        private final int rowBytes;
        private final int tileWidth;
        /**
         * Byte offset into the padded image, including skipped padding, so it yields both the row
         * and the position within it.
         */
        private int position;
        private final InputStream[] tileStreams;
        private final InputStream[] subStreams;
        private int[] offsets, byteCounts;
        private BackedInputStream source;

        TileInputStream(int blockSize, int tileLength, int rowBytes,
                        int[] offsets, int[] byteCounts, int tileWidth, BackedInputStream source) {
            this.paddedLength = ((rowBytes + blockSize - 1) / blockSize) * blockSize;
            this.blockSize = blockSize;
            this.source = source;
            this.tileLength = tileLength;
            this.rowBytes = rowBytes;
            this.tileWidth = tileWidth;
            this.offsets = offsets;
            this.byteCounts = byteCounts;
            // Tiles across the image, e.g. 300 / 192 rounds up to 2.
            int count = (int) Math.ceil((double) rowBytes / blockSize);
            this.tileStreams = new InputStream[count];
            this.subStreams = new BackedInputStream[count];
            this.source = source;
        }

        /**
         * Opens one stream per tile column for the band whose first tile index is off, and returns
         * false when no tiles remain; decoders that can be reset are reused as in the strip
         * reader.
         */
        private boolean ensureStreams(int off) throws IOException {
            if (off >= offsets.length) return false;
            for (int i = 0; i < tileStreams.length; i++) {
                if (tileStreams[i] != null) {
                    tileStreams[i].close();
                }
                subStreams[i] = source.createSubStream(this.offsets[i + off], byteCounts[i + off]);
                boolean reusable = tileStreams[i] != null && tileStreams[i] instanceof ResettableFilterInputStream;
                if (reusable) {
                    ((ResettableFilterInputStream) tileStreams[i]).reset(subStreams[i]);
                } else {
                    tileStreams[i] = decodeStrip(subStreams[i], tileWidth);
                }
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            // off is the byte within the padded row and blk the row index, and the first byte of
            // every tileLength-th row starts a new band.
            int off = position % paddedLength;
            int blk = position / paddedLength;
            if (off == 0 && blk % tileLength == 0) {
                if (!ensureStreams((blk / tileLength) * tileStreams.length)) {
                    return -1;
                }
            }
            // Each tile covers blockSize bytes of the row, so the byte's column picks the tile.
            int idx = off / blockSize;
            int b = tileStreams[idx].read();
            position++;
            // After the last real byte of a row, the rightmost tile's unused columns are skipped
            // and counted in position, e.g. 384 - 300 = 84 bytes, so the next read starts the next
            // row.
            if (off == rowBytes - 1) {
                int pad = (paddedLength - rowBytes);
                while (pad > 0) {
                    long skipped = tileStreams[idx].skip(pad);
                    position += skipped;
                    pad -= skipped;
                }
            }
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int rowOffset = position % paddedLength;
            int blk = position / paddedLength;
            if (rowOffset == 0 && blk % tileLength == 0) {
                if (!ensureStreams((blk / tileLength) * tileStreams.length)) {
                    return -1;
                }
            }
            int idx = rowOffset / blockSize;
            int tileOffset = rowOffset % blockSize;
            // A bulk read never crosses into the next tile's columns.
            if (len > blockSize - tileOffset) len = blockSize - tileOffset;
            int read;
            // A read reaching the row end stops there, and the padding is skipped only if the
            // whole rest of the row arrived; otherwise the next call continues the same row.
            if (rowOffset + len > rowBytes) {
                read = tileStreams[idx].read(buf, off, rowBytes - rowOffset);
                int pad = read == rowBytes - rowOffset ? (paddedLength - rowBytes) : 0;
                while (pad > 0) {
                    long skipped = tileStreams[idx].skip(pad);
                    position += skipped;
                    pad -= skipped;
                }
            } else {
                read = tileStreams[idx].read(buf, off, len);
            }
            position += read;
            return read;
        }

        @Override
        public void close() throws IOException {
            for (int i = 0; i < tileStreams.length; i++) {
                if (tileStreams[i] != null) tileStreams[i].close();
            }
        }
    }

    /**
     * Represents the entire strip - pads with zeros or truncates the data to the expected length.
     */
    private static class ZeroPaddedInputStream extends InputStream {

        private int expectedLength;
        private int bytesRead;
        private InputStream wrapped;

        ZeroPaddedInputStream(InputStream in, int expectedLength) {
            this.expectedLength = expectedLength;
            this.wrapped = in;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            // Once the expected length is reached, any further decoded data is ignored.
            if (bytesRead == expectedLength) {
                return -1;
            }
            if (wrapped != null) {
                int read = wrapped.read(buf, off, len);
                // When the decoder ends early it is logged and dropped, and zeros fill the rest,
                // e.g. 100 expected after 60 read gives 40 zero bytes over later reads.
                if (read < 0 && bytesRead < expectedLength) {
                    Tiff.logger.warning("TIFF", "Expected " + expectedLength + " bytes, only read " + bytesRead);
                    wrapped.close();
                    wrapped = null;
                    read = (len < expectedLength - bytesRead ? len : expectedLength - bytesRead);
                    Arrays.fill(buf, off, off + read, (byte) 0);
                }
                // Cuts a read that would go past the expected length.
                if (read + bytesRead > expectedLength) read = expectedLength - bytesRead;
                bytesRead += read;
                return read;
            } else {
                int read = len < expectedLength - bytesRead ? len : expectedLength - bytesRead;
                bytesRead += read;
                Arrays.fill(buf, off, off + read, (byte) 0);
                return read;
            }
        }

        @Override
        public int read() throws IOException {
            if (bytesRead == expectedLength) {
                return -1;
            }
            int b = 0;
            if (wrapped != null) {
                b = wrapped.read();
                if (b < 0 && bytesRead < expectedLength) {
                    Tiff.logger.warning("TIFF", "Expected " + expectedLength + " bytes, only read " + bytesRead);
                    wrapped.close();
                    wrapped = null;
                    // Same early-end handling as the bulk read, returning a zero byte.
                    b = 0;
                }
            }
            bytesRead++;
            return b;
        }

        @Override
        public void close() throws IOException {
            if (wrapped != null) wrapped.close();
        }

        /**
         * Lets one wrapper serve successive strips; the previous stream is not closed here, so
         * callers close it first.
         */
        public void reset(InputStream in, int expectedLength) {
            this.wrapped = in;
            this.bytesRead = 0;
            this.expectedLength = expectedLength;
        }

        /**
         * Returns null once the decoder ended early and was dropped.
         */
        InputStream getStream() {
            return wrapped;
        }
    }

    /**
     * Returns only the bytes of the components whose bit is set in the mask
     */
    private static class BitMaskInputStream extends InputStream {

        private final int bitCount, mask;
        /**
         * Counts the bytes read so far; taken modulo bitCount, it gives the component of the next
         * byte.
         */
        private int bitPosition;
        private final InputStream wrapped;

        BitMaskInputStream(int numComponents, int mask, InputStream wrapped) {
            this.wrapped = wrapped;
            bitCount = numComponents;
            this.mask = mask;
        }

        @Override
        public int read() throws IOException {
            // Skips bytes whose component bit is clear, e.g. 4 components with mask 0b0111 return
            // bytes 0, 1 and 2 of each group and discard byte 3; bulk reads use InputStream's
            // default, which calls this per byte.
            while ((mask & (1 << bitPosition++ % bitCount)) == 0) {
                wrapped.read();
            }
            return wrapped.read();
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
        }
    }

}
