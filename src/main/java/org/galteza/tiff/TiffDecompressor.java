/*
 * Turns the stored pixel data of one TIFF image into a single stream of uncompressed rows, leaving
 * the per-compression work to the subclass's decode. openStream chooses the source: a JFIF image
 * is decoded whole, a tiled image goes through TiledInputStream, which decodes one band of tiles
 * at a time and stitches their rows, and a stripped image goes through StripInputStream, which
 * decodes strip after strip, each cut or zero-padded to its expected size by
 * LengthLimitedInputStream. Planar data is then read into memory and interleaved, and
 * BitMaskInputStream can keep only the colour samples or only the last sample. Decoders
 * implementing ResettableFilterInputStream are reused by resetting them onto the next sub-stream
 * instead of calling decode again.
 */
package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ResettableFilterInputStream;

abstract class TiffDecompressor {
    private final int width;
    private final int height;
    /**
     * Bytes per decoded row, rounded up to whole bytes; in planar mode a row holds one component
     * only. For example, 10 pixels of 1-bit grey give (10+7)>>3 = 2 bytes.
     */
    private final int rowBytes;
    final TiffImage image;
    final int bitsPerComponent;
    final int numComponents;
    private final boolean planar;

    TiffDecompressor(TiffImage image) {
        this.image = image;
        this.numComponents = image.getNumComponents();
        this.bitsPerComponent = image.getBitsPerComponent();
        this.width = image.getTagInt(Tag.ImageWidth);
        this.height = image.getTagInt(Tag.ImageLength);
        // Planar handling needs PlanarConfiguration 2 and more than one component; a
        // single-component image is read as interleaved whatever the tag says.
        this.planar = image.getTagInt(Tag.PlanarConfiguration)==2 && numComponents>1;
        this.rowBytes = (((bitsPerComponent * width * (planar ? 1 : numComponents)) + 7) >> 3);
    }

/**
 * Open and decode the image data, returning the colour samples, the extra
 * (alpha) samples or both
 */
    InputStream openStream(boolean getimage, boolean getmask) throws IOException {
        // When isTranslucent is false, getmask is forced true, so asking for the image alone
        // returns every sample unfiltered rather than dropping the last one.
        getmask |= !image.isTranslucent();
        // The row size is recomputed in long arithmetic; if it differs from the int value stored
        // by the constructor, that value overflowed. For example, 8 bits times 300,000,000 pixels
        // times 1 component exceeds Integer.MAX_VALUE.
        long rowlength = (((long)bitsPerComponent * width * (planar ? 1 : numComponents)) + 7) >> 3;
        if (width<0 || height<0 || rowlength!=rowBytes)
            throw new IOException("TIFF: invalid image dimensions "+width+"x"+height);
        BackedInputStream input = image.tiff.reader.getStream();
        InputStream source;
        // A JFIF image has no strips or tiles to walk here; its whole data stream goes to decode
        // at once.
        if (image.isJFIF()) {
            source = decode(image.getUncompressedImageInputStream(), width);
        }
        else {
            int[] subsampling = image.getTagIntArray(Tag.YCbCrSubSampling);
            if (subsampling!=null && (subsampling[0]!=1 || subsampling[1]!=1))
                throw new IOException("Can't handle images with YCbCr sub-sampling");
            if (image.getTagIntArray(Tag.TileWidth)!=null) {
                int tilewidth = image.getTagInt(Tag.TileWidth);
                int tilelength = image.getTagInt(Tag.TileLength);
                int numxtiles = (width + tilewidth - 1) / tilewidth;
                int numytiles = (height + tilelength - 1) / tilelength;
                int[] tileoffset = image.getTagIntArray(Tag.TileOffsets);
                int[] tilebytecounts = image.getTagIntArray(Tag.TileByteCounts);
                // Without TileOffsets, the strip offset and byte-count tags are read in their
                // place.
                if (tileoffset==null) {
                    tileoffset = image.getTagIntArray(Tag.StripOffsets);
                    tilebytecounts = image.getTagIntArray(Tag.StripByteCounts);
                }
                // Bytes in one row of one tile, counting every component: 16 pixels of 8-bit RGB
                // give (8*16*3+7)>>3 = 48.
                int tilerowbytes = (((bitsPerComponent * tilewidth * numComponents) + 7) >> 3);
                source = new TiledInputStream(this, tilerowbytes, tilelength, rowBytes, tileoffset, tilebytecounts, tilewidth, input);
            }
            else {
                int[] stripoffset = image.getTagIntArray(Tag.StripOffsets);
                int[] stripbytes = image.getTagIntArray(Tag.StripByteCounts);
                int[] striplen = new int[stripoffset.length];
                int rowspstrip = image.getTagInt(Tag.RowsPerStrip);
                // A zero or negative RowsPerStrip counts as unlimited, so each strip is expected
                // to hold all remaining rows.
                if (rowspstrip<=0)
                    rowspstrip = Integer.MAX_VALUE;
                // In planar mode the rows of every component plane are counted, and a total above
                // Integer.MAX_VALUE is rejected.
                long totalrows = planar ? (long)height * numComponents : height;
                if (totalrows>Integer.MAX_VALUE)
                    throw new IOException("TIFF: invalid image dimensions "+width+"x"+height);
                int rowsleft = height;
                // Each strip's expected decoded size is the smaller of rows left and RowsPerStrip,
                // times rowBytes. With height 10 and RowsPerStrip 4, strips hold 4, 4 and 2 rows;
                // in planar mode rowsleft restarts at height once a plane is used up, so three
                // components repeat that pattern three times.
                for (int i=0;i<stripoffset.length;i++) {
                    if (planar && rowsleft<=0)
                        rowsleft = height;
                    long striplength = (long)Math.min(rowsleft,rowspstrip) * rowBytes;
                    if (striplength>Integer.MAX_VALUE)
                        throw new IOException("TIFF: strip too large");
                    striplen[i] = (int)striplength;
                    // Subtracting even Integer.MAX_VALUE from a non-negative height stays within
                    // int range.
                    rowsleft -= rowspstrip;
                }
                source = new StripInputStream(this, input, stripoffset, stripbytes, striplen);
            }
        }
        // Planar data is buffered whole, so memory use equals the full decoded image; the size is
        // checked against the array limit first.
        if (image.getTagInt(Tag.PlanarConfiguration)==2 && numComponents>1) {
            long imagelength = (long)rowBytes*height*(planar?numComponents:1);
            if (imagelength>Integer.MAX_VALUE)
                throw new IOException("TIFF: image too large");
            ByteArrayOutputStream out = new ByteArrayOutputStream((int)imagelength);
            int c;
            while ((c = source.read())>=0) {
                out.write(c);
            }
            source.close();
            byte[] b = out.toByteArray();
            byte[] a = new byte[b.length];
            for (int i=0;i<a.length;i++) {
                // Interleaves the planes byte by byte: with plane size P = a.length/numComponents,
                // byte j of plane p lands at j*numComponents + p. For planes A0 A1 and B0 B1, a
                // becomes A0 B0 A1 B1.
                a[(i * numComponents) % a.length + (i / (a.length / numComponents))] = b[i];
            }
            source = new ByteArrayInputStream(a);
        }
        // Both flags give the stream as is; neither flag gives an empty stream.
        if (getimage && getmask)
            return source;
        else if (!getimage && getmask) {
            // Keeps only the last component of each pixel; with 4 components the mask is 1<<3 = 8,
            // selecting byte 3 of every 4.
            int bitmask = 1 << (numComponents - 1);
            return new BitMaskInputStream(numComponents, bitmask, source);
        }
        else if (getimage && !getmask) {
            // Keeps every component but the last; with 4 components the mask is 8-1 = 7, selecting
            // bytes 0, 1 and 2.
            int bitmask = (1 << (numComponents - 1)) - 1;
            return new BitMaskInputStream(numComponents, bitmask, source);
        }
        else
            return new ByteArrayInputStream(new byte[0]);
    }

/**
 * Decode an InputStream into an uncompressed InputStream
 */
    abstract InputStream decode(InputStream source, int width) throws IOException;

/**
 * Utility class limiting a strip to a fixed length, padding with zeros if the
 * source ends early
 */
    private static class LengthLimitedInputStream extends InputStream {
        private int length;
        private int position;
        private InputStream source;

        LengthLimitedInputStream(InputStream source, int length) {
            this.length = length;
            this.source = source;
        }

        /**
         * Delivers length bytes in total: if the source ends early, one message goes to standard
         * error, the source is closed and dropped, and zero bytes fill the rest.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            if (position==length)
                return -1;
            if (source!=null) {
                int l = source.read(b,off,len);
                if (l<0 && position<length) {
                    System.err.println("TIFF: Expected "+length+" bytes, only read "+position);
                    source.close();
                    source = null;
                    l = len < length - position ? len : length - position;
                    Arrays.fill(b, off, off+l, (byte)0);
                }
                // Bytes read past the strip's end stay in the buffer but are not counted, and the
                // next call returns -1 because position then equals length.
                if (l + position > length)
                    l = length - position;
                position += l;
                return l;
            }
            else {
                int l = len < (length-position) ? len : (length-position);
                position += l;
                Arrays.fill(b, off, off+l, (byte)0);
                return l;
            }
        }

        /**
         * Single-byte form of the same rule: once the source has ended it returns 0 until length
         * bytes have been given.
         */
        public int read() throws IOException {
            if (position==length)
                return -1;
            int l = 0;
            if (source!=null) {
                l = source.read();
                if (l<0 && position<length) {
                    System.err.println("TIFF: Expected "+length+" bytes, only read "+position);
                    source.close();
                    source = null;
                    l = 0;
                }
            }
            position++;
            return l;
        }

        public void close() throws IOException {
            if (source!=null)
                source.close();
        }

        /**
         * Lets StripInputStream reuse this wrapper for the next strip, with position restarted at
         * zero.
         */
        public void reset(InputStream source, int length) {
            this.source = source;
            this.position = 0;
            this.length = length;
        }

        /**
         * Null after the source ended early, which makes StripInputStream build a new decoder for
         * the next strip instead of resetting this one.
         */
        InputStream getSource() {
            return source;
        }
    }

/**
 * Utility class providing access to tiled data, as if it were a long, single,
 * uninterrupted stream of pixels from left to right and top to bottom.
 */
    private static class TiledInputStream extends InputStream {
        private final InputStream[] tileStreams, tileSources;
        private BackedInputStream source;
        private final int stride, tileRowBytes, tileLength, rowBytes, tileWidth;
        private int position;
        private int[] tileOffsets;
        private int[] tileByteCounts;
        private final TiffDecompressor decompressor;

        /**
         * The width argument is the tile width, handed to decode as the row width of each tile
         * stream.
         */
        TiledInputStream(TiffDecompressor decompressor, int tileRowBytes, int tileLength, int rowBytes, int[] tileOffsets, int[] tileByteCounts, int width, BackedInputStream source) {
            this.decompressor = decompressor;
            int tilesinx = (int)Math.ceil((double)rowBytes / (double)tileRowBytes);
            // stride is the row length padded to whole tiles, and position counts bytes in that
            // padded layout. For example, a 100-byte row with 64-byte tile rows needs 2 tiles and
            // has stride 128.
            this.stride = ((rowBytes + tileRowBytes - 1) / tileRowBytes) * tileRowBytes;
            this.tileRowBytes = tileRowBytes;
            this.source = source;
            this.tileLength = tileLength;
            this.rowBytes = rowBytes;
            this.tileWidth = width;
            this.tileOffsets = tileOffsets;
            this.tileByteCounts = tileByteCounts;
            tileStreams = new InputStream[tilesinx];
            tileSources = new BackedInputStream[tilesinx];
            this.source = source;
        }

        /**
         * offset is the array index of a band's first tile; each column's decoder is closed, then
         * reset onto the next tile's bytes or replaced by a fresh decode. Returning false once
         * offset passes the last tile ends the stream.
         */
        private boolean loadTiles(int offset) throws IOException {
            if (offset>=tileOffsets.length)
                return false;
            for (int i=0;i<tileStreams.length;i++) {
                if (tileStreams[i]!=null)
                    tileStreams[i].close();
                tileSources[i] = source.createSubStream(tileOffsets[i+offset], tileByteCounts[i+offset]);
                if (tileStreams[i]!=null && tileStreams[i] instanceof ResettableFilterInputStream)
                    ((ResettableFilterInputStream)tileStreams[i]).reset(tileSources[i]);
                else
                    tileStreams[i] = decompressor.decode(tileSources[i], tileWidth);
            }
            return true;
        }

        public int read() throws IOException {
            int x = position % stride;
            int y = position / stride;
            // A new band of tiles loads at the start of every tileLength rows, band y/tileLength
            // beginning at index band times tiles per row.
            if (x==0 && y % tileLength==0) {
                if (!loadTiles((y / tileLength) * tileStreams.length))
                    return -1;
            }
            InputStream in = tileStreams[x / tileRowBytes];
            int rc = in.read();
            position++;
            // After the last real byte of a row, the rightmost tile's padding is skipped and
            // position jumps by the same amount: with rowBytes 100 and stride 128, 28 bytes go
            // after x = 99, so the next read starts at x = 0.
            if (x==rowBytes-1) {
                in.skip(stride - rowBytes);
                position += (stride - rowBytes);
            }
            return rc;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int x = position % stride;
            int y = position / stride;
            if (x==0 && y % tileLength==0) {
                if (!loadTiles((y / tileLength) * tileStreams.length))
                    return -1;
            }
            int tile = x / tileRowBytes;
            int tileOff = x % tileRowBytes;
            // A call returns bytes from one tile only, cut at that tile's row edge; at the image's
            // row end it reads only up to rowBytes, and skips the padding only if that whole
            // remainder was read.
            if (len>(tileRowBytes - tileOff)) {
                len = tileRowBytes - tileOff;
            }
            if (x+len>rowBytes) {
                int rc = tileStreams[tile].read(b, off, rowBytes-x);
                if (rc==rowBytes-x) {
                    tileStreams[tile].skip(stride - rowBytes);
                    position += (stride - rowBytes);
                }
                position += rc;
                return rc;
            }
            else {
                int rc = tileStreams[tile].read(b, off, len);
                position += rc;
                return rc;
            }
        }

        public void close() throws IOException {
            for (int i=0;i<tileStreams.length;i++) {
                if (tileStreams[i]!=null)
                    tileStreams[i].close();
            }
        }
    }

/**
 * Utility class that decodes stripped images into contiguous rows, one after the other
 */
    private static class StripInputStream extends InputStream {
        private BackedInputStream source;
        private int[] stripByteCounts, stripOffsets, stripSizes;
        private int stripIndex;
        private LengthLimitedInputStream stripStream;
        private final TiffDecompressor decompressor;

        StripInputStream(TiffDecompressor decompressor, BackedInputStream source, int[] stripOffsets, int[] stripByteCounts, int[] stripSizes) throws IOException {
            this.decompressor = decompressor;
            this.source = source;
            this.stripOffsets = stripOffsets;
            this.stripByteCounts = stripByteCounts;
            this.stripSizes = stripSizes;
            openStrip(0);
        }

        /**
         * The current strip is closed first, so a reused decoder is reset onto the new sub-stream
         * after being closed; the strip's expected decoded size becomes the new length limit.
         */
        private void openStrip(int stripIndex) throws IOException {
            if (stripStream!=null)
                stripStream.close();            
            BackedInputStream source = this.source.createSubStream(stripOffsets[stripIndex], stripByteCounts[stripIndex]);
            // Decoders implementing ResettableFilterInputStream are kept and pointed at the next
            // strip's compressed bytes; others get a fresh decode call.
            boolean reuse = stripStream!=null && stripStream.getSource() instanceof ResettableFilterInputStream;
            if (reuse) {
                InputStream s = stripStream.getSource();
                ((ResettableFilterInputStream)s).reset(source);
                stripStream.reset(s, stripSizes[stripIndex]);
            }
            else {
                InputStream decompressed = decompressor.decode(source, decompressor.width);
                if (stripStream==null)
                    stripStream = new LengthLimitedInputStream(decompressed, stripSizes[stripIndex]);
                else
                    stripStream.reset(decompressed, stripSizes[stripIndex]);
            }
        }

        /**
         * At the end of a strip this opens the next one and reads again; a call advances at most
         * one strip.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int rc = stripStream.read(b, off, len);
            if (rc<0 && stripIndex<stripOffsets.length-1) {
                openStrip(++stripIndex);
                rc = stripStream.read(b, off, len);
            }
            return rc;
        }

        public int read() throws IOException {
            int rc = stripStream.read();
            if (rc<0 && stripIndex<stripOffsets.length-1) {
                openStrip(++stripIndex);
                rc = stripStream.read();
            }
            return rc;
        }

        public void close() throws IOException {
            stripStream.close();
        }
    }

/**
 * Filters the incoming stream to keep only the components whose bit is set in
 * the mask, skipping the others. This is used to separate the ExtraSample data
 * from the colour data.
 */
    private static class BitMaskInputStream extends InputStream {
        /**
         * period is the number of components per pixel, mask has bit k set to keep component k,
         * and counter counts every source byte consumed.
         */
        private final int period, mask;
        private int counter;
        private final InputStream source;

        BitMaskInputStream(int period, int mask, InputStream source) {
            this.source = source;
            this.period = period;
            this.mask = mask;
        }

        /**
         * Discards source bytes until counter reaches a kept position, then returns the next byte.
         * With period 4 and mask 8, the first call drops bytes 0, 1 and 2 and returns byte 3; at
         * the source's end, -1 comes back at the next kept position.
         */
        public int read() throws IOException {
            while ((mask & (1 << (counter++ % period)))==0)
                source.read();
            return source.read();
        }

        public void close() throws IOException {
            source.close();
        }
    }

}
