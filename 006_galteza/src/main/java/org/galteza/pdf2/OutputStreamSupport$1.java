package org.galteza.pdf2;

import java.io.OutputStream;

class OutputStreamSupport$1
  extends OutputStream
{
  final OutputStreamSupport this$0;
  
  OutputStreamSupport$1(OutputStreamSupport outer)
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
