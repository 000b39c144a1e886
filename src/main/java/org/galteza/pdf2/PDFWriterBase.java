/*
 * Holds the state a PDF writer works from: the input stream, cross-reference table, encryption
 * handler, output profile and a progress tracker. Subclasses read this state through the getters
 * after init and supply processNext, the entry writing and finish.
 */
package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.util.BackedInputStream;
import org.galteza.util.Progress;

/**
 * Base class for writers, holding the input stream, cross-reference table,
 * encryption handler and output profile they work from.
 */
abstract class PDFWriterBase {
    private BackedInputStream input;
    private XRefTable xref;
    
    private EncryptionHandler encryption;
    private OutputProfile outputProfile;
    
    protected final Progress progress = new Progress();
    
    void init(BackedInputStream input, XRefTable xref, EncryptionHandler encryption, OutputProfile outputprofile) {
        this.input = input;
        this.xref = xref;
        this.encryption = encryption;
        this.outputProfile = outputprofile;
        // Progress is reset on each init, so a reused writer starts its tracking over; the getters
        // return null until init runs.
        this.progress.reset();
    }
    
    BackedInputStream getInput() {
        return input;
    }
    
    XRefTable getXref() {
        return xref;
    }
    
    EncryptionHandler getEncryption() {
        return encryption;
    }
    
    OutputProfile getOutputProfile() {
        return outputProfile;
    }
    
    abstract boolean processNext() throws IOException;
    
    final Progress getProgress() {
        return progress;
    }
    
    abstract XRefTable createWriter();
    abstract void writeEntry(XRefTable.XRefEntry xr);
    
    abstract void finish() throws IOException;
}
