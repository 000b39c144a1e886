package org.galteza.pdf2;

import java.io.OutputStream;

class OutputStreamSupport$1
  extends OutputStream
{
  final PDFStream this$0;
  
  OutputStreamSupport$1(PDFStream outer)
  {
    this$0 = outer;
  }
  
  @Override
  public void write(byte[] buf, int off, int len) {}
  
  @Override
  public void write(byte[] buf) {}
  
  @Override
  public void write(int b) {}
}
