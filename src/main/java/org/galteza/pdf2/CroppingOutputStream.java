package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
* Crop the stream to the specified rectangle.
* Data is not cropped, it is just truncated. I.e. if data goes over the right edge
* of the cropped rect, it is not "down-sampled", it is just discarded entirely.
*/
class CroppingOutputStream extends ChainedOutputStream {

  /**
   * Values are byte offsets within a row and row numbers. Start values are inclusive and end
   * values are exclusive.
   */
  private final int startColumn, startRow,endColumn,endRow;
  private final int rowLength; // Number of bytes in each row

  private int column, row;

  CroppingOutputStream(OutputStream out,int x1,int y1,int x2,int y2,int rowLength) {
    super(out);
    this.startColumn = x1;
    this.endColumn = x2;
    this.rowLength = rowLength;
    this.startRow = y1;
    this.endRow = y2;
  }

  public void write(byte[] buffer,int offset,int length) throws IOException {
    // Once past the last cropped row, all further input is ignored.
    if (row >= endRow)
      return;

    // Each step covers a run that stops at the row end or a crop edge. With rowLength 10 and
    // columns 2 to 5, one row is split into 2 bytes skipped, 3 bytes written and 5 bytes skipped.
    while (length > 0 && row < endRow) {
      int rowlen;
      if (row < startRow || column >= endColumn) {
        // Row before or completely outside of crop
        rowlen = length <= rowLength-column ? length : rowLength-column;
      } else if (column < startColumn) {
        // Crossing the start of the crop
        rowlen = length <= startColumn-column ? length : startColumn-column;
      } else {
        // Crossing the end of the crop
        rowlen = length <= endColumn-column ? length : endColumn-column;
        out.write(buffer,offset,rowlen);
      }
      offset += rowlen;
      column += rowlen;
      length -= rowlen;
      if (column == rowLength) {
        column = 0;
        row++;
      }
    }
  }

  public void write(int i) throws IOException {
    // Applies the same per-byte rule as the array form of write, so column and row stay in step
    // whichever form is called.
    if (row >= startRow && row < endRow && column >= startColumn && column < endColumn)
      out.write(i);
    column++;
    if (column == rowLength) {
      column = 0;
      row++;
    }
  }
}
