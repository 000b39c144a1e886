/*
 * Decodes a JPEG 2000 image, either a JP2 file or a bare codestream, into a stream of sample bytes
 * through a J2KReader, and reports the image's properties from that reader. The constructor checks
 * the signature, builds the reader, and sets the baseline, depth and jab flags while boxes are
 * parsed. Any IOException raised there is stored in readError instead of being thrown. read, skip,
 * setTargetSize and the reader's row callback all rethrow it, so a failed open surfaces on first
 * use.
 */
package org.galteza.pdf2;

import com.github.jpeg2000.Box;
import com.github.jpeg2000.CodeStreamBox;
import com.github.jpeg2000.ColorSpecificationBox;
import com.github.jpeg2000.J2KFile;
import com.github.jpeg2000.J2KReader;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;

import jj2000.j2k.io.AbstractRandomAccessIO;
import jj2000.j2k.io.RandomAccessIO;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SoftInterruptibleThread;

/**
 * An extension of {@link JPXInputStream} that decodes the image using a J2KReader.
 */
class JPXInputStreamBFO extends JPXInputStream implements org.galteza.pdf2.bitmap.s {

    /**
     * Set only by the constructor's catch; rethrowing it lazily lets construction succeed even
     * when the input is unreadable.
     */
    private IOException readError;
    /**
     * Cleared by an unsupported colour specification method, by a second approximation-accuracy-1
     * box, or by unequal or overly deep component depths.
     */
    private boolean baseline = true;
    /**
     * Lets the first colour specification box with approximation accuracy 1 pass and marks a
     * second one as non-baseline.
     */
    private boolean approximationSeen = false;
    private boolean depthNot8n = false;
    /**
     * Set when either createColorSpace override is asked for id 19, and reported by isJab.
     */
    private boolean jab = false;

    public JPXInputStreamBFO(InputStream in, int rowsAtOnce) {
        try {
            // Captured so the anonymous reader's isInterrupted can honour a soft interrupt; when
            // null the reader falls back to its default interrupt check.
            SoftInterruptibleThread sthread = (Thread.currentThread() instanceof SoftInterruptibleThread) ? (SoftInterruptibleThread) Thread.currentThread() : null;
            RandomAccessIO io = new BackedRandomAccessIO(BackedInputStream.getInstance(in, false));
            // A JP2 file starts with the signature box; anything else is read as a raw codestream
            if (io.readInt() == 12 && io.readInt() == 0x6a502020 && io.readInt() == 0x0d0a870a) {
                // The signature check consumed up to twelve bytes, so the stream is rewound before
                // J2KFile parses the whole file from its first box.
                io.seek(0);
                this.reader = new J2KReader(new J2KFile().read(io)) {
                    @Override protected boolean isInterrupted() { return sthread == null ? super.isInterrupted() : sthread.isSoftInterrupted(); }
                    protected ColorSpace createColorSpace(int id) { jab |= id == 19; return JPXInputStreamBFO.createColorSpace(id, null); }
                    protected ColorSpace createColorSpace(int id, byte[] data) { jab |= id == 19; return JPXInputStreamBFO.createColorSpace(id, data); }
                    // Called by the reader as rows are decoded, so a stored error also stops
                    // decoding that is already under way.
                    protected void rowCallback() throws java.io.IOException { if (readError != null) throw readError; }
                    @Override protected void addBox(Box box) {
                        super.addBox(box);
                        if (box instanceof ColorSpecificationBox) {
                            ColorSpecificationBox csb = (ColorSpecificationBox)box;
                            // Only methods 1 to 3 count as baseline; any other value clears the
                            // flag.
                            if (csb.getMethod() < 1 || csb.getMethod() > 3)
                                baseline = false;
                            // Only one box with accuracy 1 is tolerated, so the second such box
                            // clears baseline.
                            if (csb.getApproximationAccuracy() == 1) {
                                if (approximationSeen) 
                                    baseline = false;
                                else
                                    approximationSeen = true;
                            }
                        }
                    }
                };
            } else {
                try {
                    io.seek(0);
                    CodeStreamBox sb = new CodeStreamBox();
                    sb.read(io);
                    this.reader = new J2KReader(sb);
                } catch (Error e) {
                    throw new IOException("No JP2 Signature Box (try updating bfopdf-jj2000.jar)");
                }
            }
            // Every component must match component 0 and be under 39 bits. For example, depths
            // 8,8,8 keep baseline, while 8,8,16 clear it.
            int bitsPerComponent = reader.getOriginalBitsPerComponent(0);
            for (int c=0;c<reader.getNumComponents();c++) {
                int bpc = reader.getOriginalBitsPerComponent(c);
                baseline &= bpc < 39 && bpc == bitsPerComponent;
            }
            // Uses component 0's depth only, so a depth of 12 sets the flag and depths of 1, 8 or
            // 16 do not.
            depthNot8n = bitsPerComponent != 1 && bitsPerComponent != 8 && bitsPerComponent != 16;
        } catch (IOException e) {
            readError = e;
        }
    }
    
    /**
     * A RandomAccessIO implementation backed by a BackedInputStream
     */
    private static class BackedRandomAccessIO extends AbstractRandomAccessIO {
        private final BackedInputStream stream;
        BackedRandomAccessIO(BackedInputStream stream) {
            this.stream = stream;
        }

        public void close() throws IOException {
            stream.close();
        }

        public int getPos() throws IOException {
            return (int)stream.tell();
        }

        public int length() throws IOException {
            return (int)stream.length();
        }

        public void seek(int pos) throws IOException {
            stream.seek(pos);
        }

        public int read() throws IOException {
            return stream.readeof();
        }

        public void readFully(byte[] buf, int off, int len) throws IOException {
            stream.readFully(buf, off, len);
        }

        public void write(int b) {
            throw new UnsupportedOperationException();
        }

        public void write(byte[] buf, int off, int len) {
            throw new UnsupportedOperationException();
        }

        public void flush() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean isBaseline(by cs) {
        // Both this decoder's box and depth checks and the superclass's own test for the colour
        // space must pass.
        return baseline && super.isBaseline(cs);
    }

    @Override
    public boolean isDepthNot8n() {
        return depthNot8n;
    }

    private J2KReader reader;

    public void setTargetSize(int width, int height) throws IOException {
        if (readError != null)
            throw readError;
        if (!isIndexed()) // we can't downscale an indexed image, as we'd have to downscale the indexes too
            reader.setTargetSize(width, height);
    }

    public int read() throws IOException {
        if (readError != null)
            throw readError;
        return reader.read();
    }

    public int read(byte[] b) throws IOException {
        // Delegates to the three-argument form so the stored-error check still applies.
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (readError != null)
            throw readError;
        return reader.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        if (readError != null)
            throw readError;
        return reader.skip(n);
    }

    public int available() {
        return reader.available();
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    public int getWidth() {
        return reader==null ? 0 : reader.getWidth();
    }

    public int getHeight() {
        return reader==null ? 0 : reader.getHeight();
    }

    public int getNumComponents() {
        // An indexed image reports the component count of the colour space its palette expands
        // into, and any other image reports the components stored per pixel.
        return (reader==null) ? 0 : (reader.isIndexed() ? getColorSpace().getNumComponents() : getNumScanComponents());
    }

    public DataBuffer getDataBuffer() { return null; }
    public BufferedImage getBufferedImage() { return null; }
    public BufferedImage getBufferedImage(ColorSpace cs) { return null; }
    public int getNumScanComponents() { return reader==null ? 0 : reader.getNumComponents(); }
    /**
     * Counts one unit per component per pixel, so width 100 with 3 components gives 300 whatever
     * the bit depth.
     */
    public int getRowSpan() { return getNumScanComponents() * getWidth(); }
    public boolean isAlpha() { return false; }
    public boolean isDamaged() { return false; }
    public boolean isJab() { return jab; }
    public boolean isAlphaPremultiplied() { return false; }
    public int getBitsPerComponent() { return reader==null ? 0 : reader.getBitsPerComponent(); }
    
    /**
     * Flattens the palette so that entry i, component c sits at i*en+c. With en=3, entry 2's
     * second component lands at 7, and each value keeps only its low 8 bits.
     */
    public byte[] getIndex() { 
        if (reader.isIndexed()) {
            int en = reader.getColorSpace().getNumComponents();
            byte[] indx = new byte[reader.getIndexSize() * en];
            for (int i=0;i<reader.getIndexSize();i++)
                for (int c=0;c<en;c++)
                    indx[(i * en) + c] = (byte)getIndexComponent(i, c);
            return indx;
        }
        return null;
    }
    
    public ColorSpace getColorSpace() { 
        if( reader == null ) {
            return  null;
        }
        return reader.getColorSpace();
    }

    public boolean isIndexed() { return reader == null ? false : reader.isIndexed(); }
    public int getIndexSize() { return reader == null ? 0 : reader.getIndexSize(); }
    public int getIndexComponent(int index, int c) { return reader==null ? 0 : reader.getIndexComponent(index, c); }
    /**
     * Summarises size, depth, index size, alpha and colour space kind, plus an identity hash to
     * tell instances apart.
     */
    public String toString() { return "{JPX: w="+getWidth()+" h="+getHeight()+" numc="+getNumComponents()+" bpc="+getBitsPerComponent()+(isIndexed() ? " ix"+getIndexSize() : "")+(isAlpha() ? isAlphaPremultiplied() ? " prealpha" : " stdalpha" : "")+" "+(getColorSpace()==null ? "nocolor" : getColorSpace().isCS_sRGB() ? "sRGB" : getColorSpace()==CMYKColorSpace.getInstance() ? "devCMYK" : getColorSpace().getNumComponents()+"color")+" rs="+getRowSpan()+" hash=0x"+Integer.toHexString(System.identityHashCode(this))+"}"; }
}
