/*
 * Enlarges an image stream by nearest-neighbour sampling, with one 8-bit component per byte. The
 * constructor precomputes two BitSets. A set bit in horizontal marks the output column where the
 * next source pixel starts, and a set bit in vertical marks the output row at which a fresh source
 * row is read into row. read emits the components of the current source pixel until the next
 * column mark advances rowPos, and it repeats the buffered row for output rows whose bit is clear.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;
import java.util.BitSet;

/**
 * An ImageInputStream that scales an image up, using nearest pixel. Note
 * that this does NOT support scaling DOWN
 */
public class ScaleUpInputStream extends ImageFilterInputStream {

    private BitSet horizontal,vertical;
    private byte row[];
    private int rowPos, rowSpan;
    private int outX,outY,comp,numComps;
    private int outWidth,outHeight;

    /** 
     * Create a scaled-up version of an image. Scaling down is rejected with
     * an IllegalArgumentException.
     */
    public static ImageInputStream getInstance(ImageInputStream in, int width, int height) {
        // Converting to 8 bits first makes each component exactly one byte, which the rowPos
        // arithmetic in read relies on.
        if (in.getBitsPerComponent()!=8)
            in = EightBitInputStream.getInstance(in);
        return new ScaleUpInputStream(in,width,height);
    }

    private ScaleUpInputStream(ImageInputStream in, int w,int h) {
        super(in);
        if (h<in.getHeight() || w<in.getWidth())
            throw new IllegalArgumentException("scalex or scaley < 1");

        horizontal = new BitSet(w);
        vertical = new BitSet(w);

        double scalex = (double)w / in.getWidth();
        // For a width of 2 scaled to 5, scalex is 2.5 and bits 0 and 2 are set, so output columns
        // 0-1 come from source pixel 0 and columns 2-4 from pixel 1.
        for (double x=0.0;x<w;x+=scalex)
            horizontal.set((int)x);
            
        double scaley = (double)h / in.getHeight();
        for (double y=0.0;y<h;y+=scaley)
            vertical.set((int)y);

        // The extra bit at w moves rowPos past the last pixel when a row ends, and that is what
        // makes read load the next row.
        horizontal.set(w);
        outWidth = w;
        outHeight = h;
        numComps = in.getNumScanComponents();
        rowSpan = in.getRowSpan();
        row = new byte[rowSpan];
        // Starting with rowPos at the end of a row and outY at -1 makes the first read load row 0.
        rowPos = rowSpan;
        outY = -1;
    }

    public int getWidth() {
        return outWidth;
    }

    public int getHeight() {
        return outHeight;
    }

    public int read() throws IOException {
        if (outY==outHeight)
            return -1;
        if (rowPos==rowSpan) {
            outY++;
            if (outY == outHeight)
                return -1;

            outX = 0;
            rowPos = 0;
            // Rows whose bit is clear keep the old contents of row, so the previous source row is
            // repeated; a height of 2 scaled to 3 sets bits 0 and 1, so output row 2 repeats
            // source row 1.
            if (vertical.get(outY)) {
                int pos=0;
                while (pos<rowSpan) {
                    int num = in.read(row,pos,rowSpan-pos);
                    if (num<0)
                        break;
                    pos += num;
                }
                if (pos<rowSpan) { // End of input.. simulate off end
                    // A short row ends the whole stream, and setting outY to outHeight makes every
                    // later call return -1 at once.
                    rowPos = rowSpan;
                    outY = outHeight;
                    return -1;
                }
            }
        } else if (rowPos>rowSpan) {
            throw new Error("ix="+rowPos+" rowspan="+rowSpan+" comp="+comp+" numc="+numComps+" y="+outY+" outheight="+outHeight+" horizontal="+horizontal);
        }
        int ret = row[rowPos+comp] & 0xff;
        if (++comp==numComps) {
            comp = 0;
            if (horizontal.get(++outX)) {
                rowPos += numComps;
            }
            if (outX>outWidth)
                throw new Error("ix="+rowPos+" rowspan="+rowSpan+" comp="+comp+" numc="+numComps+" ox="+outX+" y="+outY+" outwidth="+outWidth+" outheight="+outHeight+" horizontal="+horizontal);
        }
        return ret;
    }

    public String toString() { return "[ScaleUp("+in.toString()+")="+super.toString()+"]"; }
}
