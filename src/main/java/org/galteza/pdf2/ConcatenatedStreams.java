/*
 * Presents the items of an iterator as one continuous byte stream, where each item is either an
 * InputStream or a PDFStream whose decoded stream is used. The constructor opens the first item.
 * Whenever a read reaches the end of the current stream, that stream is closed and the next item
 * is opened, until the iterator runs out and current becomes null.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads sequential InputStreams as if they were a single stream.
 * In addition to what a traditional SequenceInputStream does, this
 * class also resolves PDFStream objects to inputstreams.
 */
class ConcatenatedStreams extends InputStream {

	private Iterator<?> iterator;
	/**
	 * A null value means every item has been consumed, so all reads return -1.
	 */
	private InputStream current;
	
	ConcatenatedStreams(Iterator<?> iterator) {
		this.iterator=iterator;
		try {
			advance();
		} catch(IOException e) {
			throw PDFObject.wrapException(e);
		}
	}
	
	private final void advance() throws IOException {
		if(current!=null)
			current.close();
		if(iterator.hasNext()) {
			Object next=iterator.next();
			if(next instanceof InputStream)
				current=(InputStream) next;
			else
				current=((PDFStream)next).getDecodedStream();
            // A PDFStream that yields no decoded stream is rejected here, because a null current
            // would otherwise look like the end of all input.
            if(current==null)
                throw new NullPointerException();
		} else {
			current=null;
		}
	}
	
	public int available() throws IOException {
		return (current==null) ? 0 : current.available();
	}

	public int read() throws IOException {
		if(current==null)
			return -1;
		int w=current.read();
		if(w==-1) {
			advance();
			return read();
		}
		return w;
	}
	
	public int read(byte[] buf,int off, int len) throws IOException {
		if(current==null)
			return -1;
        if(buf==null)
            throw new NullPointerException();
        else if (off<0 || off>buf.length || len<0 || off+len>buf.length || off+len<0)
            throw new IndexOutOfBoundsException();
        if(len==0)
            return 0;
		int w=current.read(buf,off,len);
		// A count of zero is treated like end of stream, and the recursion retries the same buffer
		// region on the next item.
		if(w<=0) {
			advance();
			return read(buf,off,len);
		}
		return w;
	}
	
	/**
	 * Each advance closes the open stream and opens the next, so every remaining item is opened
	 * once and closed before close returns.
	 */
	public void close() throws IOException {
		do {
			advance();
		} while(current!=null);
	}
}
