/*
 * Halves an image in each dimension by averaging each 2x2 block of 8-bit pixels into one output
 * pixel. getInstance first expands indexed or non-8-bit input, so the arithmetic only ever sees
 * plain 8-bit components. fill reads two input rows into inBuf and writes one output row to
 * outBuf. read, read(byte[]) and skip drain that row, and call fill again only when outPos reaches
 * outRowSpan.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Aggregate every 4 pixels into one.
 */
public class BilinearInputStream extends ImageFilterInputStream {

  public static ImageInputStream getInstance(ImageInputStream in) {
    if (in.isIndexed())
      in = DeIndexInputStream.getInstance(in);
    if (in.getBitsPerComponent() != 8)
      in = EightBitInputStream.getInstance(in);
    return new BilinearInputStream(in);
  }

  private final byte[] inBuf, outBuf;
  private final int numComponents, rowSpan, lastPixelOffset, outRowSpan;
  private final boolean oddWidth;
  private int outPos;

  private BilinearInputStream(ImageInputStream in) {
    super(in);
    numComponents = in.getNumScanComponents();
    oddWidth = (in.getWidth()&1)==1;
    rowSpan = in.getRowSpan();
    // The output row holds half the pixels, rounded up: with 3 components and 5 pixels (rowSpan
    // 15) this gives 3*3 = 9 bytes.
    outRowSpan = numComponents * ((rowSpan / numComponents + 1)/2);
    // Offset of the last pixel in the last complete horizontal pair: for width 5 and 3 components
    // it is 3*(4-1) = 9, so pair averaging stops before the odd fifth pixel at offset 12.
    lastPixelOffset = numComponents*(((in.getWidth()&0xFFFFFFFE)-1));
    inBuf = new byte[rowSpan*2];
    outBuf = new byte[outRowSpan];
    // Starting at the end of the buffer forces the first read to call fill.
    this.outPos = outBuf.length;
  }

  public int getWidth() {
    return (in.getWidth() + 1) / 2;
  }

  public int getHeight() {
    return (in.getHeight() + 1)/2;
  }

  private boolean fill() throws IOException {
    int q, n;
    // Loops until both rows are read or the input ends; q is the number of bytes actually
    // gathered.
    for (q=0; q < inBuf.length && (n = in.read(inBuf,q,inBuf.length-q)) >= 0; q += n);
    if (q < rowSpan) {
      return false;
    }
    else if (q < rowSpan*2) {
      // Last line of odd-height image, handle with partial bilinear
      int z = 0, k = 0;
      while (k < lastPixelOffset) {
        outBuf[z++] = (byte)(((inBuf[k]&0xFF)+(inBuf[k+numComponents]&0xFF)) >> 1);
        // After the last component of a pixel, k jumps over its right neighbour, which was already
        // averaged in, so k visits pixels 0, 2, 4 and so on.
        if ((++k)%numComponents == 0) {
          k += numComponents;
        }
      }
      if (oddWidth) {
        while (k < rowSpan) {
          outBuf[z++] = inBuf[k++];
        }
      }
    }
    else {
      // Offset from a component to the same component of the pixel below and to the right.
      int j = rowSpan+numComponents;
      int z = 0, k = 0;
      while (k < lastPixelOffset) {
        outBuf[z++] = (byte)((
          (inBuf[k]&0xFF)
          +(inBuf[k+numComponents]&0xFF)
          +(inBuf[k+rowSpan]&0xFF)
          +(inBuf[k+j]&0xFF)) >> 2);
        if ((++k)%numComponents == 0) {
          k += numComponents;
        }
      }
      if (oddWidth) {
        while (k < rowSpan) {
          // The leftover column of an odd-width image has no right neighbour, so only the two rows
          // are averaged.
          outBuf[z++] = (byte)(((inBuf[k]&0xFF)+(inBuf[k++ + rowSpan]&0xFF)) >> 1);
        }
      }
    }
    outPos = 0;
    return true;
  }

  public int read() throws IOException {
    if (outPos == outRowSpan && !fill()) {
      return -1;
    }
    int v = outBuf[outPos++] & 0xFF;
    return v;
  }

  public int read(byte b[], int off, int len) throws IOException {
    if (len == 0) throw new Error();
    if (outPos == outRowSpan && !fill()) {
      return -1;
    }
    int n = Math.min(len,outRowSpan-outPos);
    System.arraycopy(outBuf,outPos,b,off,n);
    outPos += n;
    return n;
  }

  /**
   * Skip n bytes
   * @param n the number of bytes to be skipped
   * @return the actual number of bytes skipped
   * @exception IOException if an I/O error occurs.
   */
  public long skip(long n) throws IOException {
    if (n < 0)
      return 0;
    if (outPos != outRowSpan) {
      long delta = Math.min(n, (outRowSpan-outPos));
      outPos += delta;
      return delta;
    }
    else if (n > outRowSpan) {
      // Span at least one output row, skip the two
      // matching input rows straight from input
      long k = rowSpan*2;
      while (k > 0) {
        long v = in.skip(k);
        if (v <= 0)
          break;
        k -= v;
      }
      return (k <= rowSpan) ? outRowSpan : 0;
    }
    else {
      return super.skip(n);
    }
  }

  public String toString() {
    return "[BiLinear("+in.toString()+")="+super.toString()+"]";
  }
}
