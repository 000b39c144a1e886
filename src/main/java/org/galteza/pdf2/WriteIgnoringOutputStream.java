/*
 * Discards every byte written to it through all three write overloads, while keeping the PDFStream
 * it was given.
 */
package org.galteza.pdf2;

import java.io.OutputStream;

class WriteIgnoringOutputStream
  extends OutputStream
{
  final PDFStream pdfStream;
  
  WriteIgnoringOutputStream(PDFStream outer)
  {
    pdfStream = outer;
  }
  
  @Override
  public void write(byte[] buf, int off, int len) {}
  
  @Override
  public void write(byte[] buf) {}
  
  @Override
  public void write(int b) {}
}
