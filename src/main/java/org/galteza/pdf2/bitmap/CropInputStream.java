/*
 * Passes through only a rectangle of the input image, skipping the bytes above it and to its left
 * and right. Position is tracked as an input row plus a byte offset within it. advance runs before
 * every read to skip ahead to the next wanted byte, and reads stop once the row passes the crop's
 * bottom. The left edge and the width must fall on byte boundaries.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Crop the incoming image to the extent required
 */
public class CropInputStream extends ImageFilterInputStream {

  private int rowOffset, row, top, leftSkip, rowBytes, cropWidth, cropHeight;

  public static ImageInputStream getInstance(ImageInputStream in, int x, int y, int width, int height) {
    if (x == 0 && y == 0 && width == in.getWidth() && height == in.getHeight()) {
      return in;
    }
    return new CropInputStream(in, x, y, width, height);
  }

  private CropInputStream(ImageInputStream in, int x, int y, int width, int height) {
    super(in);
    if (x < 0 || x+width > in.getWidth() || y < 0 || y+height > in.getHeight() || width<=0 || height <= 0)
      throw new IllegalArgumentException("Crop ("+x+","+y+","+width+","+height+") outside size of parent image");
    // Measured in bits first, so the byte-boundary check can be made. For 1-bit single-component
    // data, x=8 gives 8 bits (1 byte), but x=3 gives 3 bits and is rejected.
    leftSkip = getBitsPerComponent() * x * getNumScanComponents();
    rowBytes = getBitsPerComponent() * width * getNumScanComponents();
    if (x + width == in.getWidth()) {
      // A crop reaching the right edge also takes the row's trailing padding; since rowSpan*8 is a
      // multiple of 8, this width passes the check whenever leftSkip does.
      rowBytes = in.getRowSpan()*8 - leftSkip;
    }
    if (leftSkip % 8 != 0 || rowBytes % 8 != 0) {
      throw new IllegalArgumentException("x or w not on byte boundary: x="+x+" w="+width+" skip="+leftSkip+" rowlen="+rowBytes+" in="+in);
    }
    this.leftSkip >>= 3;
    this.rowBytes >>= 3;
    this.top = y;
    this.cropWidth = width;
    this.cropHeight = height;
  }

  public String toString() {
    return "[Crop("+leftSkip+"/"+rowBytes+","+top+"+"+getWidth()+"x"+getHeight()+","+in.toString()+")="+super.toString()+"]";
  }

  public int getWidth() {
    return cropWidth;
  }

  public int getHeight() {
    return cropHeight;
  }

  private boolean advance() throws IOException {
    if (row < top) {
      // Skips the whole rows above the crop, less any part of the current row already consumed:
      // with top 2 and rowSpan 10, starting from the beginning, this is 20 bytes.
      int n = (top - row) * in.getRowSpan() - rowOffset;
      while (n > 0) {
        long s = in.skip(n);
        if (s <= 0)
          break;
        n -= s;
      }
      // The input ended early, so the stream reports end of data.
      if (n != 0)
        return false;
      row = top;
      rowOffset = 0; 
    }
    if (rowOffset < leftSkip) {
      int n = leftSkip - rowOffset;
      while (n > 0) {
        long s = in.skip(n);
        if (s <= 0)
          break;
        n -= s;
      }
      if (n != 0)
        return false;
      rowOffset = leftSkip;
    }
    else if (rowOffset >= leftSkip + rowBytes) {
      // Past the crop's right edge: skip the rest of this row and the left margin of the next one.
      int n = (in.getRowSpan() - rowOffset) + leftSkip;
      while (n > 0) {
        long s = in.skip(n);
        if (s <= 0)
          break;
        n -= s;
      }
      if (n != 0)
        return false;
      rowOffset = leftSkip;
      row ++;
    }
    return true;
  }

  public int read() throws IOException {
    if (!advance()) {
      return -1;
    }
    if (row >= top + cropHeight) {
      return -1;
    }
    int v = in.read();
    if (v >= 0)
      rowOffset++;
    return v;
  }

  public int read(byte b[], int off, int len) throws IOException {
    if (len == 0) throw new Error();
    if (!advance()) {
      return -1;
    }
    if (row >= top + cropHeight) {
      return -1;
    }
    // Bytes left in the current cropped row, so one call never crosses into the right margin.
    int avail = rowBytes - rowOffset + leftSkip;
    if (len > avail) {
      len = avail;
    }
    int n = in.read(b,off,len);
    rowOffset += n;
    return n;
  }
}
