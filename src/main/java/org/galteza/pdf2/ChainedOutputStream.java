/*
 * Base for filtering streams: multi-byte writes go one byte at a time through write(int), and
 * close flushes before closing the wrapped stream.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

abstract class ChainedOutputStream extends OutputStream {
  protected OutputStream out;

  ChainedOutputStream(OutputStream out) {
    this.out = out;
  }

  public void write(byte[] buffer,int offset,int length) throws IOException {
    for (int i=0;i<length;i++) {
      write(buffer[offset+i]);
    }
  }

  public void close() throws IOException {
    flush();
    out.close();
  }
}
