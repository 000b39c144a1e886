package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Expands packed palette indices into one 8-bit byte per colour component.
 */
public class DeIndexFilter extends FilterStream {

    /**
     * Return a new <code>DeIndexFilter</code>. in DeIndex mode, 
     * {@link #read} will return the <i>indexed</i> value, converted
     * using the lookup table (palette), as a number of component bytes
     */
    public static BitmapStream deIndexIfNeeded(BitmapStream bi) {
        return bi.isIndexed() ? new DeIndexFilter(bi) : bi;
    }

    private final byte[][] expandedRows;
    private final int samplesPerRow,rowLength;
    private byte[] currentRow;
    private int rowOffset;
    private int bytesRead;

    private DeIndexFilter(BitmapStream bi) {
        super(bi);

        if (!bi.isIndexed()) {
            throw new IllegalArgumentException("!indexed");
        }
        int numc = bi.getNumComponents2();
        int bits = bi.getBitsPerComponent();
        samplesPerRow = numc * bi.getWidth();
        // rowLength is the number of output bytes produced by one source byte. For example, 4-bit
        // indices with 3 components give 2 indices per byte and 6 output bytes.
        int numberPerByte = 8/bits;
        rowLength = numc * numberPerByte;
        
        int index = bi.getIndexHigh();
        expandedRows = new byte[256][rowLength];
        for (int i=0;i<256;i++) {
            for (int p=0;p<numberPerByte;p++) {
                // p counts from the low bits, but slots are filled from the end, so the high-order
                // index comes first. With 4 bits, byte 0x3A puts index 3 in slot 0 and index 0xA
                // in slot 1.
                int value = (i>>(p*bits)) & ((1<<bits)-1);
                // Indices at or above getIndexHigh leave their slots as zero bytes.
                if (value < index)
                    for (int c=0;c<numc;c++)
                        expandedRows[i][(numberPerByte-p-1)*numc + c] = (byte)bi.getSample(value,c);
            }
        }

    }

    @Override
    public int getBitsPerComponent() {
        return 8;
    }

    /**
     * Always returns false - we are guaranteed the de-indexed version
     */
    @Override
    public boolean isIndexed() {
        return false;
    }

    @Override
    public int read() throws IOException { 
        if (currentRow == null) {
            int i = source.read();
            if (i < 0) // End of stream
                return i;
            currentRow = expandedRows[i];
        } 
        final int sample = currentRow[rowOffset++] & 0xFF;
        // Once a row's output is complete, the rest of the current source byte is padding and is
        // dropped. The next row then starts on a fresh source byte.
        if (++bytesRead == samplesPerRow) {
            currentRow = null;
            rowOffset = 0;
            bytesRead = 0;
        } else if (rowOffset == rowLength) {
            currentRow = null;
            rowOffset = 0;
        }
        return sample;
    }

    @Override
	public int read(byte buf[], int offset, int length) throws IOException {
        // A zero length reads nothing and returns 0.
        if (length==0) return 0;
        // This path runs when the next source byte is the last one of the row and may be only
        // partly used, or when fewer bytes are asked for than it expands to. It falls back to
        // super.read.
        if (currentRow == null && (bytesRead+rowLength>=samplesPerRow || length < rowLength)) {
            return super.read(buf,offset,length);
        } else if (currentRow == null) {
            // At most one source byte's expansion is copied per call.
            if (length > rowLength)
                length = rowLength;
            int i = source.read();
            if (i < 0) // End of stream
                return i;
            System.arraycopy(expandedRows[i],0,buf,offset,length);
            bytesRead += length;
            return length;
        } else
            return super.read(buf,offset,length);
    }

    @Override
	public long skip(long n) throws IOException { 
        if (n<0) return 0;
        if (rowOffset==0) {
            // This path runs only on a source-byte boundary. Each skipped source byte accounts for
            // rowLength output bytes, and the skip never goes past the end of the row.
            long rows = Math.min(n,(samplesPerRow-bytesRead)) / rowLength;
            if (rows==0)
                return super.skip(n);
            long skipped = source.skip(rows)*rowLength;
            bytesRead += skipped;
            if (bytesRead == samplesPerRow)
                bytesRead = 0;
            return skipped;
        } else
            return super.skip(n);
    }

    @Override
    public String toString() {
        return "[DeIndex("+source.toString()+")="+super.toString()+"]";
    }
}
