/*
 * Decodes a JPEG 2000 image through the JJ2000 pipeline and serves its pixels as a byte stream,
 * one byte per component per pixel, scaled to 8 bits. The constructor reads the file-format boxes
 * and codestream header, chains the decoding stages and allocates a buffer for one row of tiles;
 * any IOException is stored and rethrown by the first read. read and skip consume that buffer and
 * refill it one tile row at a time through nextBuf and setBuf, sharing ty, off and len as the
 * position. Metadata gathers the colour space and baseline flag while discarding log messages, and
 * BackedRandomAccessIO lets a BackedInputStream feed the reader directly.
 */
package org.galteza.pdf2;

import com.sun.media.imageioimpl.plugins.jpeg2000.Box;
import com.sun.media.imageioimpl.plugins.jpeg2000.ColorSpecificationBox;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReadParamJava;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KMetadata;
import com.sun.media.imageioimpl.plugins.jpeg2000.PaletteBox;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.FacilityManager;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.MsgLogger;
import jj2000.j2k.wavelet.synthesis.InverseWT;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SoftInterruptibleThread;

/**
 * Adapts the <i>JJ2000</i> JPEG 2000 parser as a JPXInputStream
 */
class JPXInputStreamSun extends JPXInputStream {

    /**
     * Source stream, closed by close.
     */
    private InputStream is;
    /**
     * Last stage of the decoding chain; setBuf pulls tile data from it.
     */
    private BlkImgDataSrc src;
    /**
     * Tile counts across (x) and down (y).
     */
    private Point nT;
    /**
     * ty is the index of the tile row currently in buf, or -1 before any row has been loaded.
     */
    private int nC, w, h, tw, th, ty;
    /**
     * One packed int per pixel for a whole row of tiles, with a row stride of the image width w.
     */
    private int[] buf;
    /**
     * off counts bytes already handed out from buf; len counts pixels filled, so a row holds len *
     * nC bytes.
     */
    private int off, len;
    /**
     * Set when construction or a skip fails; read rethrows it on every call.
     */
    private IOException readexception;
    private Metadata metadata;

    public JPXInputStreamSun(InputStream is) {
        super();
        this.is = is;
        // Starting at -1 makes the first read call nextBuf, which loads tile row 0.
        this.ty = -1;
        Thread currentThread = Thread.currentThread();
        // When the thread supports soft interrupts, the constructor checks between decoding stages
        // and aborts with InterruptedIOException.
        SoftInterruptibleThread sit = currentThread instanceof SoftInterruptibleThread ? (SoftInterruptibleThread) currentThread : null;
        try {
            metadata = new Metadata();
            // Metadata is the logger for this thread, so JJ2000 messages are dropped.
            FacilityManager.registerMsgLogger(currentThread, metadata);
 
            J2KImageReadParamJava param = new J2KImageReadParamJava();
            param.setParsingEnabled(true);

            RandomAccessIO in;
            // A BackedInputStream is adapted directly for seeking; any other stream goes through
            // ISRandomAccessIO.
            if (is instanceof BackedInputStream) {
                in = new BackedRandomAccessIO((BackedInputStream)is);
            } else {
                in = new ISRandomAccessIO(is);
            }
            // Read the file format information
            FileFormatReader ff = new FileFormatReader(in, metadata);
            ff.readFileFormat();
            // The header decoder must start at the first codestream, after the file-format boxes.
            in.seek(ff.getFirstCodeStreamPos());
            HeaderInfo hi = new HeaderInfo();
            HeaderDecoder hd = new HeaderDecoder(in, param, hi);
            this.w = hd.getImgWidth();
            this.h = hd.getImgHeight();
            this.tw = hd.getNomTileWidth(); 
            this.th = hd.getNomTileHeight();
            this.nC = hd.getNumComps();
            DecoderSpecs decSpec = hd.getDecoderSpecs();
            int[] bitDepths = new int[this.nC];
            for (int i = 0; i < nC; i++) {
                bitDepths[i] = hd.getOriginalBitDepth(i);
                // Baseline holds only while every depth is below 39 and equals the previous one;
                // depths 8, 8, 16 clear it at the third component.
                metadata.baseline = metadata.baseline && bitDepths[i] < 39;
                metadata.baseline = metadata.baseline && (i == 0 || bitDepths[i] == bitDepths[i-1]);
            }

            BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, param, decSpec, false, hi);
            ROIDeScaler roids = hd.createROIDeScaler(hd.createEntropyDecoder(breader, param), param, decSpec);
            // Each check lets a soft interrupt stop construction; the exception is caught below
            // and stored like any other read failure.
            if (sit != null && sit.isSoftInterrupted()) {
                throw new InterruptedIOException();
            }
            Dequantizer deq = hd.createDequantizer(roids, bitDepths, decSpec);
            if (sit != null && sit.isSoftInterrupted()) {
                throw new InterruptedIOException();
            }
            InverseWT invWT = InverseWT.createInstance(deq, decSpec);
            if (sit != null && sit.isSoftInterrupted()) {
                throw new InterruptedIOException();
            }
            invWT.setImgResLevel(breader.getImgRes());
            if (sit != null && sit.isSoftInterrupted()) {
                throw new InterruptedIOException();
            }
            ImgDataConverter converter = new ImgDataConverter(invWT, 0);
            if (sit != null && sit.isSoftInterrupted()) {
                throw new InterruptedIOException();
            }
            src = new InvCompTransf(converter, decSpec, bitDepths);
            this.nT = src.getNumTiles(null);
            // One tile row of ints; tiles of 256x256 with 4 across give 262144.
            long bufsize = (long)this.tw * this.th * this.nT.x;
            // Besides positive sizes, a full-width row of th lines must fit: w=1000, th=256 needs
            // 256000 ints, within 262144.
            if (this.tw <= 0 || this.th <= 0 || this.nT.x <= 0 || this.nT.y < 0 || this.w <= 0 || bufsize > Integer.MAX_VALUE || (long)this.w * this.th > bufsize) {
                throw new IOException("Invalid JPEG2000 tile dimensions");
            }
            this.buf = new int[(int)bufsize];
        } catch (IOException ioe) {
            // Deferred so the constructor never throws; read rethrows it and skip returns 0.
            this.readexception = ioe;
        }
    }

    private boolean nextBuf() throws IOException {
        this.ty++;
        // Past the last tile row there is nothing left to decode.
        if (ty >= this.nT.y) {
            return false;
        } else {
            setBuf();
            return true;
        }
    }

    // Fill in buf, setting len and off accordingly.
    private void setBuf() throws IOException {
        Thread t = Thread.currentThread();
        SoftInterruptibleThread sit = t instanceof SoftInterruptibleThread ? (SoftInterruptibleThread)t : null;
        // len restarts at zero and is rebuilt as the sum of tile areas in this row.
        len = 0;
        // i is the buf index of the current tile's top-left pixel; tiles of a row sit side by side
        // in each scanline.
        for (int i = 0, tx = 0; tx < this.nT.x; tx++) {
            try {
                src.setTile(tx, ty);
            } catch (Error e) {
                // JJ2 likes to throw Errors.
                throw (IOException)new IOException().initCause(e);
            }
            if (sit != null && sit.isSoftInterrupted()) {
                throw new InterruptedIOException();
            }
            int tw = src.getTileWidth(), th = src.getTileHeight();
            // Rejects a tile whose last pixel, at i + (th-1)*w + tw - 1, would fall outside buf.
            if (tw < 0 || th < 0 || (tw > 0 && th > 0 && (long)i + (long)(th - 1) * this.w + tw > buf.length)) {
                throw new IOException("Invalid JPEG2000 tile dimensions");
            }
            len += tw * th;
            DataBlkInt db = new DataBlkInt(0, 0, tw, th);
            for (int c = 0; c < nC; c++) {
                // A subsampled component is read at (x/sx, y/sy), so each sample is repeated over
                // sx by sy pixels.
                int sx = src.getCompSubsX(c), sy = src.getCompSubsY(c);
                int bits = src.getNomRangeBits(c);
                // Adding half the range turns the signed samples back to unsigned; with 8 bits,
                // -128..127 becomes 0..255.
                int halfbit = 1<<(bits-1);
                int max = (1 << bits) - 1 ;
                // Fixed-point fraction bits are dropped by the right shift below.
                int fp = src.getFixedPoint(c);
                src.getInternCompData(db, c);
                // Component 0 lands in the highest used byte: with nC=3 the shifts are 16, 8 and
                // 0, matching the order read extracts them in.
                int shift = ((nC - 1) - c) * 8;
                int n=0;
                int toff = i;
                for (int y = 0; y < th; y++) {
                    if (sit != null && sit.isSoftInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    for (int x = 0; x < tw; x++) {
                        int xx = toff + x;
                        if (c == 0) {
                            // The first component starts each pixel fresh, so later components can
                            // be ORed in.
                            buf[xx] = nC < 4 ? 0xff<<24 : 0;
                        }
                        int val = db.data[db.offset + (y/sy)*db.scanw + x/sx] >> fp;
                        val += halfbit;
                        if (val < 0)
                            val = 0;
                        if (val > max)
                            val = max;

                        // Scale the value to 8 bits
                        if (max != 255 && val > 0) {
                            // This rescales to 0..255 by proportion: with bits=12, 4095*255/4095 =
                            // 255; with bits=1, the value 1 becomes 255.
                            val = (int)(((long)val*255)/max);
                        }
                        buf[xx] |= val << shift;
                        n++;
                    }
                    // Rows advance by the image width, not the tile width, because buf holds the
                    // whole tile row.
                    toff += this.w;
                }
            }
            i += tw;
        }
        // A freshly filled row is read from its first byte.
        off = 0;
    }

    private int remaining() {
        // Zero exactly when all len * nC bytes of the row have been handed out; negative while
        // bytes remain.
        return off - len * this.nC;
    }

    /**
     * Read the next byte of pixel data.
     * @return the next byte, or -1 at the end of the image
     * @throws IOException if there's an error reading the file
     */
    public int read() throws IOException {
        if (readexception != null) {
            throw readexception;
        }
        // Loads the first row on the first call and the next row once the current one is used up.
        if (ty < 0 || remaining() == 0) {
            if (!nextBuf()) {
                return -1;
            }
        }
        int loff = off++;
        // Byte index loff maps to pixel loff / nC and component loff % nC; with nC=3, loff=7 gives
        // pixel 2, component 1, shift 8.
        int b = buf[loff / this.nC];
        int shift = (nC-1-(loff%this.nC))*8;
        return (b >> shift) & 255;
    }
    
    /**
     * Read pixel data into the array, like {@link InputStream#read}.
     */
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Read pixel data into the array, like {@link InputStream#read}.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        int i, b = 0;
        for (i = 0; i < len && ((b = read()) >= 0); i++) {
            buf[off + i] = (byte)b;
        }
        // Reports end of stream only when nothing was copied and bytes were requested; a
        // zero-length request returns 0.
        return i == 0 && len > 0 ? -1 : i;
    }

    /**
     * Skip over bytes of pixel data.
     */
    public long skip(long len) {
        long ret = 0;
        if (readexception != null) {
            return 0;
        }
        boolean updatebuf = false;
        // Nothing loaded yet, so skipping starts from row 0, which must then be decoded.
        if (ty < 0) {
            ty = 0;
            updatebuf = true;
        }
        // Bytes in a full tile row; whole rows are skipped without decoding them.
        int bsize = w * th * nC;
        while (len > bsize) {
            len -= bsize;
            ret += bsize;
            ty++;
            updatebuf=true;
        }
        // Bytes left in the current row, or a full row when a new row will be loaded.
        int rem = (updatebuf ? bsize : this.len * nC) - off;
        // Spills into the next row: bsize=3000, off=2500, len=1000 leaves rem=500, so ty advances,
        // off becomes 500 and ret is 1000.
        if (len > rem) {
            len -= rem;
            ret += rem + len;
            ty++;
            updatebuf = true;
            off = (int)len;
        } else {
            off += (int)len;
            ret += len;
        }
        if (updatebuf) {
            // Past the last row the buffer is emptied so remaining() is zero and the next read
            // finds the end.
            if (ty >= nT.y) {
                this.len=0;
                off=0;
            } else {
                try {
                    // setBuf resets off to zero, so the skip position is saved and then clamped to
                    // the bytes the row actually holds.
                    int skipoff = off;
                    setBuf();
                    off = Math.min(skipoff, this.len * nC);
                } catch (IOException e) {
                    // A decode failure is stored and surfaces on the next read rather than from
                    // skip.
                    this.readexception = e;
                }
            }
        }
        return ret;
    }

    /**
     * Close the input stream
     */
    public void close() throws IOException {
        is.close();
    }

    public boolean isBaseline() {
        return metadata.baseline;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public int getNumComponents() {
        return nC;
    }

    public ColorSpace getColorSpace() {
        return metadata.getColorSpace(nC);
    }


    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(super.toString());
        s.append('[');
        s.append(w).append('x').append(h);
        s.append(",nC=").append(nC);
        s.append(",tiles=").append(nT.x).append('x').append(nT.y);
        s.append(';').append(tw).append('x').append(th);
        s.append(",colorspace=").append(getColorSpace());
        s.append(']');
        return s.toString();        
    }

    // Presents a BackedInputStream as a RandomAccessIO
    private static class BackedRandomAccessIO implements jj2000.j2k.io.RandomAccessIO {
        private final BackedInputStream in;
        BackedRandomAccessIO(BackedInputStream in) {
            this.in = in;
        }
        public void close() throws IOException {
            in.close();
        }
        public int getPos() throws IOException {
            // Positions and lengths are narrowed to int, as RandomAccessIO requires.
            return (int)in.tell();
        }
        public int length() throws IOException {
            return (int)in.length();
        }
        public void seek(int pos) throws IOException {
            in.seek(pos);
        }
        public int read() throws IOException {
            return in.read();
        }
        public void readFully(byte[] buf, int off, int len) throws IOException {
            in.readFully(buf, off, len);
        }
        public void write(int b) {
            throw new UnsupportedOperationException();
        }
        public byte readByte() throws IOException {
            return (byte)in.readeof();
        }
        public int readUnsignedByte() throws IOException {
            return in.readeof() & 0xff;
        }
        public short readShort() throws IOException {
            return (short)in.readShort();
        }
        public int readUnsignedShort() throws IOException {
            return (int)in.readUShort();
        }
        public int readInt() throws IOException {
            return in.readInt();
        }
        public long readUnsignedInt() throws IOException {
            // Masking keeps the 32 bits as a non-negative long.
            return ((long)in.readInt()) & 0xffffffffL;
        }
        public long readLong() throws IOException {
            return in.readLong();
        }
        public float readFloat() throws IOException {
            return (float)in.readIEEEFloat();
        }
        public double readDouble() throws IOException {
            return in.readIEEEDouble();
        }
        public int getByteOrdering() {
            // big-endian
            return 0;
        }
        public int skipBytes(int num) throws IOException {
            return (int)in.skip(num);
        }
        public void writeByte(int v) {
            throw new UnsupportedOperationException();
        }
        public void writeShort(int v) {
            throw new UnsupportedOperationException();     
        }
        public void writeInt(int v) {
            throw new UnsupportedOperationException();       
        }
        public void writeLong(long v) {
            throw new UnsupportedOperationException();     
        }
        public void writeFloat(float v) {
            throw new UnsupportedOperationException();      
        }
        public void writeDouble(double v) {
            throw new UnsupportedOperationException();       
        }
        public void flush() {
            throw new UnsupportedOperationException();          
        }
    }

    // This doesn't do the decoding, it just works out the colorspace from the
    // JP2 header boxes and whether the image is baseline. It also serves as
    // a message logger that discards all messages.
    private static class Metadata extends J2KMetadata implements MsgLogger {

        private boolean baseline = true;
        /**
         * Whether a colour specification with approximation accuracy 1 has already appeared; a
         * second one clears baseline.
         */
        private boolean seenapprox;
        private ColorSpace colorspace;

        /**
         * Messages are discarded.
         */
        public void printmsg(int level, String msg) {}
        public void println(String msg, int lineLen, int indent) {}
        public void flush() {}

        public void addNode(Box box) {
            super.addNode(box);
            if (box instanceof PaletteBox) {
                // Create an indexed colorspace from the palette
                byte[][] lut2d = ((PaletteBox)box).getLUT();
                // lut2d is indexed by component, then entry; it is interleaved per entry, so with
                // 3 rows lut reads c0e0, c1e0, c2e0, c0e1 and so on.
                int rows = lut2d.length;
                int cols = lut2d[0].length;
                byte[] lut = new byte[rows * cols];
                for (int r = 0; r < rows; r++) {
                    for (int col = 0, i = r; i < lut.length; i += rows) {
                        lut[i] = lut2d[r][col++];
                    }
                }
                // getColorSpace(rows) yields an earlier specification or the default for that many
                // components, which then becomes the base of the indexed space.
                colorspace = JPXInputStream.createIndexColorSpace(getColorSpace(rows), cols, lut);
            } else if (box instanceof ColorSpecificationBox) {
                ColorSpecificationBox csb = (ColorSpecificationBox)box;
                // Method 1 names an enumerated space, 2 carries an ICC profile, 3 leaves the
                // colour space as is; any other value clears baseline.
                switch (csb.getMethod()) {
                    case 1:
                        // Enumerated colorspace
                        colorspace = JPXInputStream.createColorSpace(csb.getEnumeratedColorSpace());
                        break;
                    case 2:
                        // ICC profile
                        ICC_Profile profile = csb.getICCProfile();
                        colorspace = new ICC_ColorSpace(profile);
                        break;
                    case 3:
                        // NOOP
                        break;
                    default:
                        baseline = false;
                        break;
                }
                if (csb.getApproximationAccuracy() == 0x01) {
                    if (seenapprox) {
                        baseline = false;
                    } else {
                        seenapprox = true;
                    }
                }
            }
        }

        /**
         * The default is cached, so later calls return it whatever nc they pass.
         */
        ColorSpace getColorSpace(int nc) {
            if (colorspace == null) {
                colorspace = JPXInputStream.getDefaultColorSpace(nc);
            }
            return colorspace;
        }
    }
}
