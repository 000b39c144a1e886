/*
 * Forwards writes to the wrapped stream, but close does nothing, so the wrapped stream stays open
 * for further use.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class CloseIgnoringOutputStream
  extends FilterOutputStream
{
  final PDFStream pdfStream;
  
  CloseIgnoringOutputStream(PDFStream outer, OutputStream out)
  {
    super(out);pdfStream = outer;
  }
  
  @Override
  public void close() {}
}
