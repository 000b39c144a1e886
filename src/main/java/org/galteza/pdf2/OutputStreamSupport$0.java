package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class OutputStreamSupport$0
  extends FilterOutputStream
{
  final PDFStream this$0;
  
  OutputStreamSupport$0(PDFStream outer, OutputStream out)
  {
    super(out);this$0 = outer;
  }
  
  @Override
  public void close() {}
}
