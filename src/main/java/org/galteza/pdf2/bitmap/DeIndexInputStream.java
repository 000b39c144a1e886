/*
 * Expands packed palette indices into the palette's component values, one byte per component. Each
 * input byte is translated once, through a 256-entry lookup, into chunk output bytes, and read
 * walks through that chunk. rowPos makes each row end on a fresh input byte, so the padding bits
 * at the end of a row are dropped.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Set the index on input data (eg 1 bit per pixel, 1 component wide)
 * into scan-data applicable for the color space and bit-depth
 */
public class DeIndexInputStream extends ImageFilterInputStream {

  public static ImageInputStream getInstance(ImageInputStream in) {
    if (!in.isIndexed()) {
      return in;
    }
    return new DeIndexInputStream(in);
  }

  private final byte[][] lookup;
  private final int chunk, rowLen;
  private int chunkPos, rowPos;
  private byte[] cur;

  private DeIndexInputStream(ImageInputStream in) {
    super(in);
    if (!in.isIndexed())
      throw new IllegalArgumentException("!indexed");
    int componentWidth = in.getNumComponents();
    int bitWidth = in.getBitsPerComponent();
    this.rowLen = componentWidth * in.getWidth();
    // This is the number of indices per input byte; chunk is the number of output bytes they
    // expand to.
    int numByteChunksPerByte = (8 / bitWidth);
    this.chunk = componentWidth * numByteChunksPerByte;
    int maxIndex = in.getIndexSize();
    lookup = new byte[256][chunk];
    int mask = (1<<bitWidth)-1;
    for (int i=0;i<256;i++) {
      for (int j=0;j<numByteChunksPerByte;j++) {
        // j=0 takes the lowest bits but fills the end of the chunk, so the highest bits come out
        // first. With 4-bit indices and 3 components, byte 0x21 yields the entry for 2, then the
        // entry for 1.
        int v = (i>>(j*bitWidth))&mask;
        // Values beyond the palette size leave zeros.
        if (v < maxIndex)
          for (int k=0;k<componentWidth;k++) {
            lookup[i][chunk-((j+1)*componentWidth)+k] = (byte)in.getIndexComponent(v,k);
          }
      }
    }
  }

  public int getBitsPerComponent() {
    return 8;
  }

  public boolean isIndexed() {
    return false;
  }

  public int read() throws IOException {
    if (cur == null) {
      int v = in.read();
      if (v < 0) {
        return v;
      }
      this.cur = lookup[v];
    }
    int k = cur[chunkPos++]&0xFF;
    // Example: 1-bit indices, 3 components and width 10 give rowLen 30 and chunk 24. A row uses
    // all of one input byte and 6 outputs from the next, and the rest of that byte is discarded.
    if (++rowPos == rowLen) {
      cur = null; chunkPos = 0; rowPos = 0;
    }
    else if (chunkPos == chunk) {
      cur = null; chunkPos = 0;
    }
    return k;
  }

  public int read(byte b[], int off, int len) throws IOException {
    if (len == 0) return 0;
    // The whole-byte fast path applies only at a chunk boundary, with the chunk lying inside the
    // row and room for all of it in b.
    if (cur == null && len >= chunk && rowPos+chunk < rowLen) {
      if (len > chunk)
        len = chunk;
      int v = in.read();
      if (v < 0) {
        return v;
      }
      System.arraycopy(lookup[v],0,b,off,len);
      rowPos += len;
      return len;
    }
    return super.read(b,off,len);
  }

  public long skip(long n) throws IOException {
    if (n < 0)
      return 0;
    if (chunkPos == 0) {
      // Whole input bytes are skipped only inside the current row; with fewer than chunk bytes
      // left, super.skip is used instead.
      long chunks = Math.min(n,(rowLen-rowPos))/chunk;
      if (chunks == 0)
        return super.skip(n);
      long d = in.skip(chunks)*chunk;
      rowPos += d;
      if (rowPos == rowLen) {
        rowPos = 0;
      }
      return d;
    }
    else {
      return super.skip(n);
    }
  }

  public String toString() {
    return "[DeIndex("+in.toString()+")="+super.toString()+"]";
  }
}
