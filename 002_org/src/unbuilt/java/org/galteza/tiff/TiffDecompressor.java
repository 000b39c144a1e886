/*
 * Turns the raw sample data of one TIFF image into a single stream of row-ordered bytes, with
 * decoding handed to a subclass's decompress method. getDecodedStream chooses the layout: a JFIF
 * image goes to the decoder as one stream, a tiled image goes through TileAssemblingStream, and a
 * striped image goes through StripChainStream, whose strips are each held to their exact size by
 * ZeroPaddedStream. Planar data is then read into memory and interleaved. BitMaskSkipStream can
 * then keep only the mask component or drop it. Row widths and the planar flag come from the
 * image's tags and are computed once, in the constructor.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ResettableFilterInputStream;

/**
 * Extend this to provide methods that can decompress well-known
 * Tiff image types.
 * <P>
 */
abstract class TiffDecompressor {

    /**
     * Subclasses can read these; the width, length and row size below are only for the layout code
     * here.
     */
    final TiffImage image;
    final int bitsPerComponent, numComponents;
    private final int imageWidth, imageLength, bytesPerRow;
    private final boolean planar;

    TiffDecompressor(TiffImage image) {
        this.image = image;
        this.numComponents = image.getNumComponents();
        this.bitsPerComponent = image.getBitsPerComponent();

        this.imageWidth = image.getTagInt(Tag.ImageWidth);
        this.imageLength = image.getTagInt(Tag.ImageLength);
        // Planar handling needs PlanarConfiguration 2 and more than one component, since a single
        // plane is already in chunky order.
        planar = image.getTagInt(Tag.PlanarConfiguration)==2 && numComponents>1;
        // Bytes in one row, rounded up to whole bytes, counting one component if planar or all of
        // them if not. For example, width 10 at 1 bit with 3 chunky components gives (30+7)>>3 =
        // 4, while planar gives (10+7)>>3 = 2.
        bytesPerRow = ((imageWidth * bitsPerComponent * (planar ? 1 : numComponents))+7)>>3;
    }

    /**
     * Wraps the compressed bytes in a stream of decoded bytes; width is the pixel width of the
     * block being decoded, which is the image width for strips and the tile width for tiles.
     */
    abstract InputStream decompress(InputStream in, int width) throws IOException;

    InputStream getDecodedStream(boolean isPrimary, boolean forImage) throws IOException {
        // True when the image is wanted or there is no alpha to split off; this picks one of the
        // returns at the end.
        boolean forMask = forImage | !image.isTranslucent();
        BackedInputStream in = image.tiff.source.openStream();
        InputStream out;
        if (image.isJFIF()) {
            out = decompress(image.getUncompressedImageInputStream(), imageWidth);
        } else {
            int[] ycc = image.getTagIntArray(Tag.YCbCrSubSampling);
            // Only 1x1 YCbCr subsampling is accepted, since the layout code assumes full-size
            // samples.
            if (ycc!=null && (ycc[0]!=1 || ycc[1]!=1))
                throw new IOException("Can't handle images with YCbCr sub-sampling");
            if (image.getTagIntArray(Tag.TileWidth) != null) { // Deal with Tiles?
                int tileWidth = image.getTagInt(Tag.TileWidth);
                int tileLength = image.getTagInt(Tag.TileLength);
                int tilesPerRow = (imageWidth+tileWidth-1) / tileWidth;
                int[] offsets = image.getTagIntArray(Tag.TileOffsets);
                int[] byteCounts = image.getTagIntArray(Tag.TileByteCounts);
                // A tiled image without TileOffsets falls back to the strip offset and count tags.
                if (offsets == null) {
                    offsets = image.getTagIntArray(Tag.StripOffsets);
                    byteCounts = image.getTagIntArray(Tag.StripByteCounts);
                }
                // Bytes in one row of a single tile, rounded up to whole bytes.
                int tileSize = ((tileWidth * numComponents * bitsPerComponent)+7)>>3;
                out = new TileAssemblingStream(tileSize, tileLength, bytesPerRow, offsets, byteCounts, tileWidth, in);
            } else { // Deal with strips
                int[] offsets = image.getTagIntArray(Tag.StripOffsets);
                int[] byteCounts = image.getTagIntArray(Tag.StripByteCounts);
                int[] sizes = new int[offsets.length];
                int rowsPerStrip = image.getTagInt(Tag.RowsPerStrip);
                // A missing or non-positive RowsPerStrip means one strip holds every row.
                if (rowsPerStrip<=0)
                    rowsPerStrip = Integer.MAX_VALUE;
                int rowsRemaining = imageLength * (planar ? numComponents : 1);
                if (planar)
                    rowsRemaining = imageLength;
                for (int i=0;i<offsets.length;i++) {
                    if (planar && rowsRemaining <= 0)
                        rowsRemaining = imageLength;
                    // Each strip's decoded size is its rows times bytesPerRow, and the last strip
                    // gets only the rows left. For example, 100 rows, 32 rows per strip and 4
                    // bytes per row give 128, 128, 128 and 16. In planar mode the count restarts
                    // at imageLength for each plane.
                    sizes[i] = Math.min(rowsRemaining, rowsPerStrip) * bytesPerRow;
                    rowsRemaining -= rowsPerStrip;
                }
                out = new StripChainStream(in, offsets, byteCounts, sizes);
            }
        }
        if (image.getTagInt(Tag.PlanarConfiguration)==2 && numComponents>1) {
            // The size is computed as a long and rejected past Integer.MAX_VALUE, so large tags
            // cannot overflow the array size.
            long len = (long)bytesPerRow * imageLength * (planar ? numComponents : 1);
            if (bytesPerRow < 0 || imageLength < 0 || len > Integer.MAX_VALUE)
                throw new IOException("TIFF: invalid image dimensions "+imageWidth+"x"+imageLength);
            byte[] planes = new byte[(int)len];
            int pos = 0, b = 0;
            // If the stream ends early, the rest of the buffer stays zero.
            while (pos < planes.length && (b=out.read())>=0)
                planes[pos++] = (byte) b;
            out.close();
            byte[] buf = new byte[planes.length];
            for (pos=0;pos<buf.length;pos++)
                buf[(int)(((long)pos * numComponents) % buf.length) + (pos / (buf.length / numComponents))] = planes[pos];
            out = new ByteArrayInputStream(buf);
        }
        if (isPrimary && forMask)
            return out;
        else if (!isPrimary && forMask) // Keep only the last component
            return new BitMaskSkipStream(numComponents, 1 << (numComponents-1), out);
        else if (isPrimary && !forMask) // Image has a mask but we want the image only. Sew together components
            return new BitMaskSkipStream(numComponents, (1 << (numComponents-1))-1, out);
        // No image and no mask was asked for, so the result is empty.
        return new ByteArrayInputStream(new byte[0]); // !isPrimary, !forMask
    }

    /**
     * Assembles an Image represented as tiles. To cope with tiles running over
     * the right-hand-edge (when the image width isn't a multiple of the tile width),
     * each row is zero-padded up to a multiple of the tile size.
     */
    private class TileAssemblingStream extends InputStream {
        private BackedInputStream source;
        private int tileSize, tilesPerRow, tileWidth, rowBytes, paddedLength;
        private int position;
        private InputStream[] segments;

        TileAssemblingStream(int tileSize, int tilesPerRow, int rowBytes, int[] tileOffset, int[] tileSize2, int tileWidth, BackedInputStream source) {
            // Row length rounded up to a whole number of tile rows. For example, rowBytes 10 and
            // tileSize 4 give 12.
            this.paddedLength = ((rowBytes + tileSize - 1) / tileSize) * tileSize;
            this.tileSize = tileSize;
            this.source = source;
            this.tilesPerRow = tilesPerRow;
            this.rowBytes = rowBytes;
            this.tileWidth = tileWidth;

            this.tileOffset = tileOffset;
            this.tileSize2 = tileSize2;
            // One decoding stream per tile column. For example, ceil(10/4) gives 3.
            segments = new InputStream[(int)Math.ceil((double)rowBytes / tileSize)];
            segments2 = new BackedInputStream[segments.length];
            this.source = source;
        }

        private BackedInputStream[] segments2;

        private int[] tileOffset, tileSize2;

        /**
         * Opens the tile streams for the band of tiles that starts at index pos, one per column,
         * and returns false once pos is past the last tile, which the read methods report as end
         * of stream. A decoder that is a ResettableFilterInputStream is pointed at the new tile
         * bytes instead of being built again.
         */
        private boolean ensureSegments(int pos) throws IOException {
            if (pos >= tileOffset.length)
                return false;
            for (int i=0;i<segments.length;i++) {
                if (segments[i]!=null)
                    segments[i].close();
                segments2[i] = source.createSubStream(tileOffset[i+pos], tileSize2[i+pos]);
                boolean reset = segments[i]!=null && segments[i] instanceof ResettableFilterInputStream;
                if (reset) {
                    ((ResettableFilterInputStream)segments[i]).reset(segments2[i]);
                } else {
                    segments[i] = decompress(segments2[i], tileWidth);
                }
            }
            return true;
        }

        public int read() throws IOException {
            // position counts bytes in padded rows, so offset is the place within the current row
            // and offset/tileSize is the tile column.
            int offset = position % paddedLength;
            int row = position / paddedLength;
            // A new band of tiles is opened only at the start of a row whose number is a multiple
            // of tilesPerRow.
            if (offset==0 && (row%tilesPerRow)==0 && !ensureSegments(row / tilesPerRow * segments.length))
                return -1;
            int rowpos = offset / tileSize;
            int x = segments[rowpos].read();
            position++;
            // After the last real byte of a row, the padding is skipped from the last tile's
            // stream and added to position, so the next read starts at offset 0. With rowBytes 10
            // and paddedLength 12, 2 bytes are skipped after offset 9.
            if (offset==rowBytes-1) {
                int padding = paddedLength - rowBytes;
                while (padding>0) {
                    long read = segments[rowpos].skip(padding);
                    position += read;
                    padding -= read;
                }
            }
            return x;
        }
        public int read(byte[] buf, int pos, int len) throws IOException {
            int offset = position % paddedLength;
            int row = position / paddedLength;
            if (offset==0 && (row%tilesPerRow)==0 && !ensureSegments(row / tilesPerRow * segments.length))
                return -1;
            int rowpos = offset / tileSize;
            int rpos = offset % tileSize;
            // A single call never reads past the end of the current tile's row, so one segment
            // serves it.
            if (len > tileSize - rpos)
                len = tileSize - rpos;
            int x;
            // The read stops at rowBytes. Padding is skipped only if the whole rest of the row
            // arrived; otherwise the next call finishes the row first.
            if (offset+len>rowBytes) { // Won't read further than rowBytes, then skips the padding
                x = segments[rowpos].read(buf, pos, rowBytes-offset);
                int padding = x == rowBytes-offset ? paddedLength - rowBytes : 0;
                while (padding>0) {
                    long read = segments[rowpos].skip(padding);
                    position += read;
                    padding -= read;
                }
            } else {
                x = segments[rowpos].read(buf, pos, len);
            }
            position += x;
            return x;
        }
        public void close() throws IOException {
            for (int i=0;i<segments.length;i++)
                if (segments[i]!=null)
                    segments[i].close();
        }
    }

    /**
     * A function that takes a StripOffsets-style array (offsets, byte counts
     * and strip sizes) and links them together into a chain of images, abstracting
     * away the concept of a strip so the TIFF image appears as a single
     * contiguous stream.
     */
    private class StripChainStream extends InputStream {
        private BackedInputStream source;
        private int[] offsets, byteCounts, sizes;
        private int index;
        private ZeroPaddedStream current;

        /**
         * The first strip is opened at once, so offsets must have at least one entry.
         */
        StripChainStream(BackedInputStream source, int[] offsets, int[] byteCounts, int[] sizes) throws IOException {
            this.source = source;
            this.offsets = offsets;
            this.byteCounts = byteCounts;
            this.sizes = sizes;
            openStrip(0);
        }

        /**
         * Moves to strip index and keeps the ZeroPaddedStream wrapper. A decoder that is a
         * ResettableFilterInputStream is reset onto the new strip bytes; otherwise decompress
         * builds a new one.
         */
        private void openStrip(int index) throws IOException {
            if (current!=null)
                current.close();
            BackedInputStream buf = source.createSubStream(offsets[index], byteCounts[index]);
            boolean reset = current!=null && current.getSource() instanceof ResettableFilterInputStream;
            if (reset) {
                InputStream is = current.getSource();
                ((ResettableFilterInputStream)is).reset(buf);
                current.reset(is, sizes[index]);
            } else {
                InputStream is = decompress(buf, imageWidth);
                if (current==null)
                    current = new ZeroPaddedStream(is, sizes[index]);
                else
                    current.reset(is, sizes[index]);
            }
        }

        public int read(byte[] buf, int pos, int len) throws IOException {
            int x = current.read(buf, pos, len);
            // At the end of a strip, the chain moves to the next strip and retries once within the
            // same call.
            if (x<0 && index < offsets.length-1) {
                openStrip(++index);
                x = current.read(buf, pos, len);
            }
            return x;
        }

        public int read() throws IOException {
            int x = current.read();
            if (x<0 && index < offsets.length-1) {
                openStrip(++index);
                x = current.read();
            }
            return x;
        }

        public void close() throws IOException {
            current.close();
        }
    }

    /**
     * As more often than not a strip is zero-padded to make it exactly
     * the byte count specified, this class supports reading through the
     * zero-pad, and returning EOF when the number of bytes has been read.
     * This means even if the underlying library doesn't autodetect how
     * much data there's supposed to be we can
     * be sure it will always return the correct number.
     */
    private static class ZeroPaddedStream extends InputStream {
        private InputStream source;
        /**
         * bytesRead counts every byte handed out, zero fill included, and never goes past
         * expectedLength.
         */
        private int bytesRead, expectedLength;

        ZeroPaddedStream(InputStream source, int expectedLength) {
            this.expectedLength = expectedLength;
            this.source = source;
        }

        public int read(byte[] buf, int pos, int len) throws IOException {
            if (bytesRead==expectedLength)
                return -1;
            if (source!=null) {
                int ret = source.read(buf, pos, len);
                // When the source ends early it is logged, closed and dropped, and this call
                // returns zeros up to the smaller of len and the bytes still owed.
                if (ret<0 && bytesRead < expectedLength) {
                    Tiff.log.warning("TIFF", "Expected "+expectedLength+" bytes, only read "+bytesRead);
                    source.close();
                    source = null;
                    ret = (len < expectedLength-bytesRead) ? len : expectedLength-bytesRead;
                    java.util.Arrays.fill(buf, pos, pos+ret, (byte)0);
                }
                // A source giving more than expectedLength is cut short, so the strip ends at its
                // exact size.
                if (ret + bytesRead > expectedLength)
                    ret = expectedLength - bytesRead;
                bytesRead += ret;
                return ret;
            } else {
                int ret = (len < expectedLength-bytesRead) ? len : expectedLength-bytesRead;
                bytesRead += ret;
                java.util.Arrays.fill(buf, pos, pos+ret, (byte)0);
                return ret;
            }
        }

        public int read() throws IOException {
            if (bytesRead==expectedLength)
                return -1;
            int ret = 0;
            if (source != null) {
                ret = source.read();
                if (ret<0 && bytesRead < expectedLength) {
                    Tiff.log.warning("TIFF", "Expected "+expectedLength+" bytes, only read "+bytesRead);
                    source.close();
                    source = null;
                    // A single read after an early end returns 0 instead of -1.
                    ret = 0;
                }
            }
            bytesRead++;
            return ret;
        }

        public void close() throws IOException {
            if (source!=null)
                source.close();
        }

        /**
         * Lets one wrapper serve every strip in turn, with the count starting again at zero.
         */
        public void reset(InputStream source, int expectedLength) {
            this.source = source;
            bytesRead = 0;
            this.expectedLength = expectedLength;
        }
        /**
         * Returns null after the source ended early, so openStrip then builds a new decoder.
         */
        InputStream getSource() { return source; }
    }

    /**
     * A class that reads data from a given stream but returns
     * only bytes in bitmask positions. For example, if
     * period=4 and bitMask=5, this class will return every *1st
     * and *3rd bytes from a stream, and remove 2nd and *4th ones.
     * Used to flatten a special style of images with
     * masks.
     */
    private static class BitMaskSkipStream extends InputStream {
        /**
         * counter carries across calls, so the place in the period is kept between reads.
         */
        private int period, counter, bitMask;
        private InputStream source;
        BitMaskSkipStream(int period, int bitMask, InputStream source) {
            this.source = source;
            this.period = period;
            this.bitMask = bitMask;
        }
        public int read() throws IOException {
            // Source bytes whose bit is clear are read and thrown away. With period 4 and bitMask
            // 8, only every 4th byte is returned.
            while ((bitMask & 1<<(counter++ % period))==0)
                source.read();
            return source.read();
        }
        public void close() throws IOException {
            source.close();
        }
    }

}
