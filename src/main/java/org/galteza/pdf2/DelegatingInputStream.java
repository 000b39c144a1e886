package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract super class for InputStreams which read from some
 * other InputStream. Subclasses supply the single byte read().
 */
abstract class DelegatingInputStream extends InputStream {

	protected final InputStream in;

	protected DelegatingInputStream(InputStream in) {
		this.in = in;
	}
	
	public void close() throws IOException {
		in.close();
	}

    /**
     * Fills the buffer one read() at a time. It returns -1 only when nothing was read and len > 0,
     * so len 0 returns 0. Example: 3 bytes left and len 10 returns 3, and the next call returns
     * -1.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int tot=0, k;
        while(tot<len && (k=read())>=0) {
            b[off+(tot++)] = (byte)k;
        }
        return (tot==0 && len>0) ? -1 : tot;
    }
}
