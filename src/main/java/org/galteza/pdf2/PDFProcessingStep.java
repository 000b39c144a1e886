/*
 * Abstract base for a processing step that keeps the input stream, cross-reference table,
 * encryption handler and output profile passed to init, and hands them to subclasses through
 * package-private getters. The getters return null until init has run. Each init call also resets
 * the step's own Progress. Subclasses supply processNext, execute, createOutput and setListener.
 */
package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.util.BackedInputStream;
import org.galteza.util.Progress;

abstract class PDFProcessingStep  {
  private BackedInputStream inputStream;
  private XRefTable objectStore;
  private EncryptionHandler encryption;
  private OutputProfile profile;
  protected final Progress progress=new Progress();

  void init(BackedInputStream inputStream, XRefTable objectStore, EncryptionHandler encryption, OutputProfile profile) {
    this.inputStream = inputStream;
    this.objectStore = objectStore;
    this.encryption = encryption;
    this.profile = profile;
    this.progress.reset();
  }
  BackedInputStream getInputStream() {
    return inputStream;
  }
  XRefTable getObjectStore() {
    return objectStore;
  }
  EncryptionHandler getEncryption() {
    return encryption;
  }
  OutputProfile getProfile() {
    return profile;
  }
  abstract boolean processNext() throws IOException;
  final Progress getProgress() { return progress; }
  abstract PDFStreamWriter createOutput();
  abstract void setListener(XRefTable.XRefEntry l);
  abstract void execute() throws IOException;
}
