package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * An image that corresponds to a crop of another image.
 */
public class CropBitmap extends FilterBitmap {

    /**
     * rowPos is the byte offset within source row currentRow; together they track how far the
     * source has been read.
     */
    private final int firstByte;
    private final int rowBytes;
    private final int cropHeight;
    private final int cropWidth;
    private final int cropY;
    private int rowPos;
    private int currentRow;

    /**
     * Get a new Bitmap representing a sub-region of the original. If the crop is identical to
     * the parent this method may return the parent Bitmap unmodified for efficiency.
     * @param x The leftmost pixel (0 to parent.getWidth()-1) to include
     * @param y The topmost pixel (0 to parent.getHeight()-1) to include
     * @param w The new width (x+w must be less than or equal to parent.getWidth()) 
     * @param h The new height (y+h must be less than or equal to parent.getHeight()) 
     * @throw IllegalArgumentException if any of the passed-in arguments are illegal
     */
    public static ImageInputStream crop(final ImageInputStream parent, final int x, final int y, final int w, final int h) {
	// A crop covering the whole parent returns the parent itself, not a wrapper.
	if (x==0 && y==0 && w==parent.getWidth() && h==parent.getHeight())
	    return parent;
	else
	    return new CropBitmap(parent, x, y, w, h);
    }

    private CropBitmap(final ImageInputStream in, int x, int y, int w, int h) {
	super(in);
	if (w<0 || h<0) 
	    throw new IllegalArgumentException("Crop wh=["+w+","+h+"] invalid");
	if (x<0 || x+w > in.getWidth() || y<0 || y+h > in.getHeight() || w<=0 || h<=0)
	    throw new IllegalArgumentException("Crop ("+x+","+y+"-"+(x+w)+","+(y+h)+") outside size of "+in.getWidth()+"x"+in.getHeight()+" parent image");

	int skip = x * getBitsPerComponent() * getNumScanComponents();
	int rowlen = w * getBitsPerComponent() * getNumScanComponents();
	// A crop reaching the right edge takes the rest of the source row, padding included. For a
	// 1-bit, 10-pixel-wide source with rowspan 2, x=8 w=2 gives rowlen 16-8 = 8.
	if (x+w == in.getWidth())
	    rowlen = in.getRowSpan() * 8 - skip;
	// Cropping works by skipping whole bytes, so the left edge and row length must fall on byte
	// boundaries.
	if (skip%8 != 0 || rowlen%8 != 0)
	  throw new IllegalArgumentException("x or w not on byte boundary: x="+x+" w="+w+" skip="+skip+" rowlen="+rowlen+" in="+in);

	this.firstByte = skip >> 3;
	this.rowBytes = rowlen >> 3;
	this.cropY = y;
	this.cropWidth = w;
	this.cropHeight = h;
    }

    public String toString() {
	return "[Crop("+firstByte+"/"+rowBytes+","+cropY+"+"+getWidth()+"x"+getHeight()+","+source.toString()+")="+super.toString()+"]";
    }

    public int getWidth() {
	return cropWidth;
    }	

    public int getHeight() {
	return cropHeight;
    }

    /**
     * Moves the source to the next byte inside the crop by skipping rows above cropY, the left
     * margin, or the row remainder plus the next left margin. Returns false if the source ends
     * first.
     */
    private boolean seekToCrop() throws IOException {
	if (currentRow < cropY) {
	    long d = (long)source.getRowSpan() * (cropY - currentRow) - rowPos;
	    while (d>0) {
		long n = source.skip(d);
		if (n<=0)
		    break;
		d -= n;
	    }
	    if (d != 0)
		return false;
	    currentRow = cropY;
	    rowPos = 0;
	}
	if (rowPos < firstByte) {
	    long d = firstByte - rowPos;
	    while (d>0) {
		long n = source.skip(d);
		if (n<=0)
		    break;
		d -= n;
	    }
	    if (d != 0)
		return false;
	    rowPos = firstByte;
	} else if (rowPos >= firstByte+rowBytes) {
	    // With rowspan 10, firstByte 2 and rowPos 6, skip 10-6+2 = 6 to land on byte 2 of the next
	    // row.
	    long d = source.getRowSpan() - rowPos + firstByte;
	    while (d>0) {
		long n = source.skip(d);
		if (n<=0)
		    break;
		d -= n;
	    }
	    if (d != 0)
		return false;
	    rowPos = firstByte;
	    currentRow ++;
	}
	return true;
    }
    
    public int read() throws IOException {
	if (!seekToCrop())
	    return -1;
	if (currentRow >= cropY + cropHeight)
	    return -1;
	int n = source.read();
	if (n >= 0)
	    rowPos++;
	return n;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
	if (len == 0)
	    throw new Error();
	if (!seekToCrop())
	    return -1;
	if (currentRow >= cropY + cropHeight)
	    return -1;
	// A bulk read is limited to what is left of the current crop row, so it never runs into the
	// right margin.
	int c = rowBytes - rowPos + firstByte;
	if (len > c)
	    len = c;
	int n = source.read(buf, off, len);
	rowPos += n;
	return n;
    }
}
