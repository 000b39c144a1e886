/*
 * Decodes a JPEG 2000 image with the jj2000 decoder from the jaiimageio library and serves its
 * samples as a byte stream, one byte per component per pixel. The constructor parses the header,
 * builds the decoding chain ending in src, and allocates a buffer for one row of tiles. Any
 * IOException is stored and thrown by the first read. read and skip then decode one row of tiles
 * at a time through nextBuf and setBuf, which pack all components of a pixel into one int of buf.
 * During parsing, the nested Metadata class collects the colour space and the baseline flag from
 * the file's boxes, and it also silences the decoder's log output.
 */
package org.galteza.pdf2;

import com.github.jaiimageio.impl.common.PackageUtil;
import com.github.jaiimageio.jpeg2000.impl.Box;
import com.github.jaiimageio.jpeg2000.impl.ColorSpecificationBox;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReadParamJava;
import com.github.jaiimageio.jpeg2000.impl.J2KMetadata;
import com.github.jaiimageio.jpeg2000.impl.PaletteBox;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.io.RandomAccessIO;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SoftInterruptibleThread;

class JPXInputStreamGithub extends JPXInputStream {
    /**
     * The stream passed to the constructor; close() closes it.
     */
    private InputStream input;
    private BlkImgDataSrc src;
    private Point numTiles;
    private int numComponents, width, height, tileWidth, tileHeight;
    private int tileRow;
    /**
     * One int per pixel for the current row of tiles, laid out with the image width as stride;
     * bufLength counts decoded pixels and bufOffset counts bytes already handed out.
     */
    private int[] buf;
    private int bufOffset, bufLength;
    private IOException readexception;
    private Metadata metadata;

    public JPXInputStreamGithub(InputStream input) {
        Class jaiioCheck = PackageUtil.class; // Fails early if the library is missing
        this.input = input;
        tileRow = -1;
        // Stays null unless the current thread is a SoftInterruptibleThread, in which case the
        // interrupt checks below can abort decoding with InterruptedIOException.
        final SoftInterruptibleThread thread = (Thread.currentThread() instanceof SoftInterruptibleThread) ? (SoftInterruptibleThread)Thread.currentThread() : null;
        try {
            metadata = new Metadata();
            // Metadata's logging methods are empty, so messages the decoder sends for this thread
            // are discarded.
            jj2000.j2k.util.FacilityManager.registerMsgLogger(Thread.currentThread(), metadata);
            
            J2KImageReadParamJava param = new J2KImageReadParamJava();
            param.setParsingEnabled(true);
            RandomAccessIO jin;
            // A BackedInputStream gets the seeking adapter below; the ByteArrayInputStream that
            // openDecoder passes takes the ISRandomAccessIO branch.
            if (input instanceof BackedInputStream) {
                jin = new BackedRandomAccessIO((BackedInputStream)input);
            } else {
                jin = new jj2000.j2k.util.ISRandomAccessIO(input);
            }
        
            // Metadata is handed to the format reader, so the boxes it records reach
            // Metadata.addNode here; that can set the colour space and clear baseline before the
            // bit-depth loop below runs.
            FileFormatReader fr = new FileFormatReader(jin, metadata);
            fr.readFileFormat();
            // The header decoder has to start at the first codestream, not at the start of the
            // file.
            jin.seek(fr.getFirstCodeStreamPos());
            jj2000.j2k.codestream.HeaderInfo hi = new jj2000.j2k.codestream.HeaderInfo();
            jj2000.j2k.codestream.reader.HeaderDecoder hd = new jj2000.j2k.codestream.reader.HeaderDecoder(jin, param, hi);
        
            width =  hd.getImgWidth();
            height = hd.getImgHeight();
            tileWidth = hd.getNomTileWidth();
            tileHeight = hd.getNomTileHeight();
            numComponents = hd.getNumComps();
            // Rejects a bad header before any of these sizes is used to allocate the buffer.
            if (width <= 0 || height <= 0 || tileWidth <= 0 || tileHeight <= 0 || numComponents <= 0) {
                throw new IOException("Invalid JPX header: " + width + "x" + height + ", tile " + tileWidth + "x" + tileHeight + ", nC=" + numComponents);
            }
        
            jj2000.j2k.decoder.DecoderSpecs decSpec = hd.getDecoderSpecs();
            int[] compbds = new int[numComponents];
            for (int i = 0; i < numComponents; i++) {
                compbds[i] = hd.getOriginalBitDepth(i);
                // Baseline only if every bit depth is below 39 and all are equal
                metadata.baseline = metadata.baseline && compbds[i] < 39;
                metadata.baseline = metadata.baseline && (i==0 || (compbds[i]==compbds[i-1]));
            }
        
            // Builds the decoding chain: each stage wraps the previous one, and src, the last
            // stage, is the only one read from afterwards.
            jj2000.j2k.codestream.reader.BitstreamReaderAgent breader = jj2000.j2k.codestream.reader.BitstreamReaderAgent.createInstance(jin, hd, param, decSpec, false, hi);
            jj2000.j2k.entropy.decoder.EntropyDecoder entdec = hd.createEntropyDecoder(breader, param);
            jj2000.j2k.quantization.dequantizer.Dequantizer deq;
            jj2000.j2k.wavelet.synthesis.InverseWT iwt;
            jj2000.j2k.image.invcomptransf.InvCompTransf ictransf;
            jj2000.j2k.image.ImgDataConverter converter;
        
            jj2000.j2k.roi.ROIDeScaler roids = hd.createROIDeScaler(entdec, param, decSpec);
    
            if (thread != null && thread.isSoftInterrupted()) throw new InterruptedIOException();
            deq = hd.createDequantizer(roids, compbds, decSpec);

            if (thread != null && thread.isSoftInterrupted()) throw new InterruptedIOException();
            iwt = jj2000.j2k.wavelet.synthesis.InverseWT.createInstance(deq, decSpec);
    
            if (thread != null && thread.isSoftInterrupted()) throw new InterruptedIOException();
            iwt.setImgResLevel(breader.getImgRes());

            if (thread != null && thread.isSoftInterrupted()) throw new InterruptedIOException();
            converter = new jj2000.j2k.image.ImgDataConverter(iwt, 0);
            if (thread != null && thread.isSoftInterrupted()) throw new InterruptedIOException();
            src = new jj2000.j2k.image.invcomptransf.InvCompTransf(converter, decSpec, compbds);
    
            numTiles = src.getNumTiles(null);
            if (numTiles.x <= 0 || numTiles.y <= 0) {
                throw new IOException("Invalid JPX tile count " + numTiles.x + "x" + numTiles.y);
            }
            // Computed as a long so that a large tile size times the tile count cannot overflow
            // int before the check.
            final long bufSize = (long)tileWidth * tileHeight * numTiles.x;
            if (bufSize > Integer.MAX_VALUE - 8) {
                throw new IOException("JPX tile row too large: " + bufSize);
            }
        
            buf = new int[(int)bufSize];
        } catch (IOException e) {
            // Only IOException is stored here; any other exception escapes the constructor and
            // reaches openDecoder wrapped in an InvocationTargetException.
            readexception = e;
        }
    }
    
    /**
     * tileRow starts at -1, so the first call decodes row 0; once past the last row this returns
     * false and leaves the buffer as it was.
     */
    private boolean nextBuf() throws IOException {
        this.tileRow += 1;
        if (tileRow>=numTiles.y) {
            return false;
        } else {
            setBuf();
            return true;
        }
    }
    
    private void setBuf() throws IOException {
            final SoftInterruptibleThread thread = (Thread.currentThread() instanceof SoftInterruptibleThread) ? (SoftInterruptibleThread)Thread.currentThread() : null;
            bufLength = 0;
            // x is the buf column where the current tile starts, so tiles in one row sit side by
            // side.
            for(int tx=0,x=0;tx<numTiles.x;tx++) {
                try {
                    src.setTile(tx,tileRow);
                } catch (Error e) {
                    // Decoder errors are reported as IOException
                    throw (IOException)new IOException().initCause(e);
                }
    
                if (thread != null && thread.isSoftInterrupted()) throw new InterruptedIOException();
                int tw = src.getTileWidth();
                int th = src.getTileHeight();
                // Rejects negative sizes, a tile whose last line would run past the end of buf
                // with the image width as stride, and a row whose pixel count would exceed buf.
                if (tw < 0 || th < 0 || (th > 0 && (long)(th-1)*width + x + tw > buf.length) || (long)bufLength + (long)tw*th > buf.length) {
                    throw new IOException("Invalid JPX tile size " + tw + "x" + th);
                }
                bufLength += tw*th;
                DataBlkInt blk = new DataBlkInt(0, 0, tw, th);
                // Component 0 must be handled first, because it overwrites each pixel with the
                // default alpha, and the later components OR their bytes into it.
                for (int i=0; i<numComponents; i+=1) {
                    int subsX = src.getCompSubsX(i);
                    int subsY = src.getCompSubsY(i);
                    if (subsX <= 0 || subsY <= 0) {
                        throw new IOException("Invalid JPX subsampling " + subsX + "x" + subsY);
                    }
                    int bits = src.getNomRangeBits(i);
                    // down re-centres signed samples and max caps the result; with 8 bits down =
                    // 128 and max = 255, so a sample of -128 becomes 0 and 127 becomes 255.
                    int down = 1<<(bits-1);
                    int max = (1<<bits)-1;
                    int fixedPoint = src.getFixedPoint(i);
                    src.getInternCompData(blk, i);
                    for (int j=0, jj=x, o=0; j<th; j+=1) {
                        if (thread != null && thread.isSoftInterrupted()) throw new InterruptedIOException();
                        for (int k=0; k<tw; k+=1,o+=1,jj+=1) {
                            if (i==0) {
                                buf[jj] = numComponents<4 ? 0xFF<<24 : 0; // Default to opaque if no alpha
                            }
                            // With subsX and subsY both 2, output pixel (j,k) reads the sample at
                            // row j/2, column k/2.
                            int pos = blk.offset+(j/subsY)*blk.scanw+k/subsX;
                            if (pos < 0 || pos >= blk.data.length) {
                                throw new IOException("Invalid JPX component data");
                            }
                            // The shift by fixedPoint drops the fractional bits of the decoder's
                            // fixed-point samples before re-centring.
                            int val = (blk.data[pos] >> fixedPoint) + down;
                            if (val < 0) val = 0;
                            if (val > max) val = max;
                            // Rescales to 8 bits. A 12-bit value of 4095 gives 4095*255/4095 =
                            // 255, and a 1-bit value of 1 gives 255.
                            if (max != 0xFF && val > 0) val = (int)(((long)val*255)/max);
                            // Component i goes into byte numComponents-1-i; with three components
                            // component 0 lands in bits 16..23 and component 2 in bits 0..7, and
                            // with four components component 0 replaces the zero top byte.
                            buf[jj] |= val << ((numComponents-1-i)*8);
                        }
                        // Moves jj from the end of this tile line to the same tile column on the
                        // next image line.
                        jj += width - tw;
                    }
                }
                x += tw;
            }
        bufOffset = 0;
    }

    /**
     * Reaches zero exactly when every byte of the decoded row has been handed out.
     */
    private int remaining() {
        return bufOffset-(bufLength*numComponents);
    }

    public int read() throws IOException {
        if (readexception != null) {
            throw readexception;
        }
        // Decodes the next row when none has been decoded yet or the current one is used up; after
        // the last row, read returns -1.
        if (tileRow<0 || remaining()==0) {
            if (nextBuf()) {
                int c = bufOffset++;
                // c/numComponents picks the pixel and c%numComponents the component; for example,
                // with three components c = 4 is pixel 1, component 1, shifted right by 8 bits.
                return (buf[c/numComponents] >> ((numComponents-1-c%numComponents)*8)) & 0xFF;
            } else {
                return -1;
            }
        } else { 
            int c = bufOffset++;
            return (buf[c/numComponents] >> ((numComponents-1-c%numComponents)*8)) & 0xFF;
        }
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Copies one byte at a time through read(); it returns -1 only when len > 0 and nothing was
     * read, and 0 when len is 0.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int i;
        for(i=0;i<len;) {
            int r = read();
            if (r<0) break;
            b[off+i++] = (byte)r;
        }
        return i==0 && len>0 ? -1 : i;
    }

    /**
     * Whole rows of tiles are skipped without decoding, and only the row where skipping ends is
     * decoded. A stored error makes this return 0, and a decode error here is stored for the next
     * read.
     */
    public long skip(long n) {
        long k = 0;
        if (readexception != null) {
            return 0;
        }
        boolean calc = false;
        if (tileRow<0) {
            tileRow = 0;
            calc = true;
        }
        // Bytes in one full row of tiles. For example, width 100, tileHeight 10 and 3 components
        // give 3000, and skip(7000) from a fresh stream steps over rows 0 and 1 and then sets
        // bufOffset to 1000 in row 2.
        int tilesize = width*tileHeight*numComponents;
        while(n>tilesize) {
            n -= tilesize;
            k += tilesize;
            tileRow++;
            calc = true;
        }
        // When a new row will be decoded, its full size is assumed; otherwise only the bytes left
        // in the current row count.
        int rem = (calc ? tilesize : bufLength*numComponents)-bufOffset;
        if (n>rem) {
            n -= rem;
            k += rem;
            tileRow++;
            calc = true;
            // The skip runs over into the next row, and the bytes left over become the offset
            // inside it.
            bufOffset = (int)n;
        } else {
            bufOffset += (int)n;
        }
        k += n;
        if (calc) {
            // Past the last row, the buffer is left empty so that the next read decodes no further
            // rows and returns -1.
            if (tileRow>=numTiles.y) {  /* Went off the end */
                bufOffset = bufLength = 0;
            } else {
                int off = bufOffset;
                try {
                    setBuf();
                    // The offset is clamped to the bytes the row actually decoded, which can be
                    // fewer than tilesize for the last row of tiles.
                    bufOffset = Math.min(off, bufLength*numComponents);
                } catch (IOException e) {
                    readexception = e;
                }
            }
        }
        return k;
    }

    public void close() throws IOException {
        input.close();
    }
    
    /**
     * Valid only after the constructor has run; it reflects both the box checks in Metadata and
     * the bit-depth checks.
     */
    public boolean isBaseline() {
        return metadata.baseline;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getNumComponents() {
        return numComponents;
    }

    /**
     * Uses the colour space set by the file's boxes, or else the default for the component count,
     * cached on first use.
     */
    public ColorSpace getColorSpace() {
        return metadata.getColorSpace(numComponents);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append('[');
        sb.append(width).append('x').append(height).append(",nC=").append(numComponents);
        sb.append(",tiles=").append(numTiles.x).append('x').append(numTiles.y).append(';');
        sb.append(tileWidth).append('x').append(tileHeight);
        sb.append(",colorspace=").append(getColorSpace());
        sb.append(']');
        return sb.toString();
    }

    /**
     * Read-only adapter that lets the decoder seek through a BackedInputStream; every write method
     * and flush throws UnsupportedOperationException.
     */
    private static class BackedRandomAccessIO implements RandomAccessIO {
        private final BackedInputStream in;
        BackedRandomAccessIO(final BackedInputStream in) {
            this.in = in;
        }
        public void close() throws IOException {
            in.close();
        }
        public int getPos() throws IOException {
            return in.tell();
        }
        public int length() throws IOException {
            return in.length();
        }
        public void seek(final int offset) throws IOException {
            in.seek(offset);
        }
        public int read() throws IOException {
            return in.read();
        }
        public void readFully(final byte[] bytes, final int offset, final int length) throws IOException {
            in.readFully(bytes, offset, length);
        }
        public void write(final int b) {
            throw new UnsupportedOperationException();
        }
        public byte readByte() throws IOException {
            return (byte)in.readeof();
        }
        public int readUnsignedByte() throws IOException {
            return in.readeof() & 0xFF;
        }
        public short readShort() throws IOException {
            return (short)in.readShort();
        }
        public int readUnsignedShort() throws IOException {
            return in.readUShort();
        }
        public int readInt() throws IOException {
            return in.readInt();
        }
        public long readUnsignedInt() throws IOException {
            // The mask stops sign extension, so an int of -1 comes back as 4294967295.
            return in.readInt() & 0xFFFFFFFFl;
        }
        public long readLong() throws IOException {
            return in.readLong();
        }
        public float readFloat() throws IOException {
            return in.readIEEEFloat();
        }
        public double readDouble() throws IOException {
            return in.readIEEEDouble();
        }
        public int getByteOrdering() {
            return 0;
        }
        /**
         * Narrows the skipped count to int, as the interface requires.
         */
        public int skipBytes(final int n) throws IOException {
            return (int)in.skip(n);
        }
        public void writeByte(final int v) {
            throw new UnsupportedOperationException();
        }
        public void writeShort(final int v) {
            throw new UnsupportedOperationException();
        }
        public void writeInt(final int v) {
            throw new UnsupportedOperationException();
        }
        public void writeLong(final long v) {
            throw new UnsupportedOperationException();
        }
        public void writeFloat(final float v) {
            throw new UnsupportedOperationException();
        }
        public void writeDouble(final double v) {
            throw new UnsupportedOperationException();
        }
        public void flush() {
            throw new UnsupportedOperationException();
        }

    }
    
    /**
     * Collects the file's boxes through J2KMetadata and acts as the decoder's message logger; all
     * three logging methods do nothing.
     */
    private static class Metadata extends J2KMetadata implements jj2000.j2k.util.MsgLogger {
    
        /**
         * Stays null until a box sets it or getColorSpace fills in the default.
         */
        private ColorSpace colorSpace;
        boolean baseline = true;

        public void flush() {
        }

        public void printmsg(int level, String msg) {
        }

        public void println(String msg, int firstLineIndent, int indent) {
        }
    
        /**
         * Caches the default the first time, so later calls and a later palette box see that same
         * space.
         */
        ColorSpace getColorSpace(int numComponents) {
            if (colorSpace == null) {
                colorSpace = JPXInputStream.getDefaultColorSpace(numComponents);
            }
            return colorSpace;
        }
        
        /**
         * Records whether a box with approximation accuracy 1 has been seen, so that a second one
         * clears baseline.
         */
        boolean seenapprox = false;
        
        @Override
        public void addNode(final Box node) {
            super.addNode(node);
            if (node instanceof PaletteBox) {
                final PaletteBox palette = (PaletteBox)node;
                final byte[][] lut = palette.getLUT();
                // Interleave the per-channel lookup table
                final int size = lut.length;
                final int compCount = lut[0].length;
                final byte[] ncom = new byte[size * compCount];
                for (int c = 0; c < size; c++) {
                    for (int i = c, j = 0; j < compCount; i += size, j++) {
                        ncom[i] = lut[c][j];
                    }
                }
                // The base space comes from getColorSpace(size), which is a space set by an
                // earlier box or else the default; a colour box that arrives later replaces this
                // indexed space.
                colorSpace = createIndexColorSpace(getColorSpace(size), compCount, ncom);
                return;
            } else if (node instanceof ColorSpecificationBox) {
                final ColorSpecificationBox cspec = (ColorSpecificationBox)node;
                // Method 1 looks up an enumerated space, which may be null and then falls back to
                // the default later; method 2 builds the space from the embedded ICC profile;
                // method 3 keeps the current space; any other method clears baseline.
                switch(cspec.getMethod()) {
                case 1:
                    colorSpace = createColorSpace(cspec.getEnumeratedColorSpace());
                    break;
                case 2:
                    final ICC_Profile iccProfile = cspec.getICCProfile();
                    colorSpace = new ICC_ColorSpace(iccProfile);
                    break;
                case 3:
                    break;
                default:
                    baseline = false;
                }
                if (cspec.getApproximationAccuracy() == 1) {
                    if (!seenapprox) {
                        seenapprox = true;
                    } else {
                        baseline = false;
                    }
                }
            }
        }
    }

}
