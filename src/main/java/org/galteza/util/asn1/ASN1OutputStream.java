package org.galteza.util.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASN1 objects to an output stream.
 */
public class ASN1OutputStream extends FilterOutputStream {
	
	private int count;
	
	/**
	 * Create an ASN1OutputStream wrapping the given OutputStream.
	 * If the stream is null, the data is collected in memory and can be retrieved with {@link #toByteArray}.
	 * @param out the outputstream
	 */
	public ASN1OutputStream(OutputStream out) {
		// A null stream selects an in-memory buffer. toByteArray works only in that case and
		// otherwise throws IllegalStateException.
		super(out==null ? new ByteBufferStream(): out);
	}
	
	/**
	 * Return the current size of this source in bytes. This returns the number of bytes that have been
	 * written to the OutputStream
	 */
	public int tell() {
		return count;
	}
	
	/**
	 * Each byte written through this method adds one to the count that tell() returns.
	 */
	public void write(int datum) throws IOException {
		super.write(datum);
		count++;
	}
	
	public void write(byte[] datum, int start, int len) throws IOException {
		out.write(datum,start,len);
		count+=len;
	}
	
	/**
	 * Write an ASN.1 objects to this datastream
	 * @param obj the object to write
	 */
	public void write(ASN1Object obj) throws IOException {
		obj.write(this);
	}
	
	public void close() throws IOException {
		super.close();
	}
	
	public byte[] toByteArray() {
		if (out instanceof ByteBufferStream) {
			return ((ByteBufferStream)out).toByteArray();
		}
		throw new IllegalStateException();
	}
	
	private static final class ByteBufferStream extends OutputStream {
		
		private byte[] buf = new byte[512];
		private int count;

		/**
		 * The buffer grows by half when full, so 512 bytes become 768.
		 */
		public void write(int datum) {
			if (count == buf.length) {
				byte[] tmp = new byte[count+(count>>1)];
				System.arraycopy(buf,0,tmp,0,count);
				buf = tmp;
			}
			buf[count++] = (byte)datum;
		}
		public void write(byte[] datum) {
			write(datum,0,datum.length);
		}
		public void write(byte[] datum, int start, int len) {
			if (count + len > buf.length) {
				byte[] tmp = new byte[count+len+(count>>1)];
				System.arraycopy(buf,0,tmp,0,count);
				buf = tmp;
			}
			System.arraycopy(datum,start,buf,count,len);
			count+=len;
		}
		/**
		 * Copies only the bytes written so far, not the whole buffer.
		 */
		byte[] toByteArray() {
			byte[] datum = new byte[count];
			System.arraycopy(buf,0,datum,0,count);
			return datum;
		}
	}
}
