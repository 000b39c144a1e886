/*
 * Widens 1, 2, 4 or 16-bit components to one byte each. Packed depths expand each input byte
 * through a 256-entry table into perByte values, while 16-bit input keeps only the high byte.
 * rowPos counts output bytes, so every row starts on a new input byte and the row's padding bits
 * are dropped.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Convert to 8 bits per component
 */
public class EightBitInputStream extends ImageFilterInputStream {

  public static ImageInputStream getInstance(ImageInputStream in) {
    if (in.getBitsPerComponent() == 8) {
      return in;
    }
    return new EightBitInputStream(in);
  }

  private final byte[][] table;
  private final int rowLen, perByte;
  private final boolean scale;
  private int tabPos, rowPos;
  private byte[] cur;

  private EightBitInputStream(ImageInputStream in) {
    super(in);
    // Indexed values are kept as indices; other data is stretched to the range 0..255.
    this.scale = !in.isIndexed();
    this.rowLen = in.getWidth()*in.getNumScanComponents();
    int bits = in.getBitsPerComponent();
    switch (bits) {
    case 16:
      table = null; perByte = 0;
      break;
    case 1:case 2:case 4:
      // tabPos starting at perByte makes the first read load an input byte.
      perByte = tabPos = 8/bits;
      int mask = (1<<bits)-1;
      table = new byte[256][perByte];
      for (int i=0;i<256;i++) {
        for (int j=0;j<perByte;j++) {
          int v = (i>>(8-bits-(j*bits)))&mask;
          if (scale) {
            // Example: a 2-bit value of 2 becomes round(2*255/3) = 170.
            v = Math.round(v*255f/mask);
          }
          table[i][j] = (byte)v;
        }
      }
      break;
    default:
      throw new IllegalArgumentException("Can't convert "+bits+" to 8-bit");
    }
  }

  public int getBitsPerComponent() {
    return 8;
  }

  public int read() throws IOException {
    if (table == null) {
      int v = in.read();
      in.read(); // Drop the low bits
      return v;
    }
    // At the end of a row, the rest of the current input byte is padding, so a fresh byte is
    // forced.
    if (rowPos ++ == rowLen) {
      rowPos = 1;
      tabPos = perByte;
    }
    if (tabPos == perByte) {
      int v = in.read();
      cur = v < 0 ? null : table[v];
      tabPos = 0;
    }
    return cur == null ? -1 : cur[tabPos++]&0xFF;
  }

  public int read(byte b[], int off, int len) throws IOException {
    if (perByte == 0) return super.read(b,off,len);
    // The bulk path needs a byte boundary, a whole byte's outputs left in the row and room in b.
    // Otherwise at most perByte values go through the single-byte route.
    if (table == null || tabPos != perByte || rowLen - rowPos < perByte || len < perByte) {
      return super.read(b,off,Math.min(len,perByte));
    }
    else {
      int v = in.read();
      if (v < 0)
        return -1;
      System.arraycopy(table[v],0,b,off,perByte);
      rowPos += perByte;
      return perByte;
    }
  }

  public long skip(long n) throws IOException {
    if (n < 0)
      return 0;
    if (table==null)
      return in.skip(n*2)/2;
    if (tabPos == perByte && rowLen - rowPos >= perByte && n >= perByte) {
      // Example with 4-bit data: n=10, with enough room left in the row, skips 5 input bytes and
      // reports 10.
      n = Math.min(n,(rowLen-rowPos)) / perByte;
      n = in.skip(n)*perByte;
      rowPos += n;
      if (rowPos == rowLen) {
        rowPos = 0;
      }
      return n;
    }
    else {
      return super.skip(n);
    }
  }

  public String toString() {
    return "[EightBit("+in.toString()+")="+super.toString()+"]";
  }
}
