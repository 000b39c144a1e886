/*
 * Decodes ASCII85 text from the wrapped stream, one five-character group per fillQueue call,
 * pushing the decoded bytes onto the base class queue.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteQueueInputStream;

class Ascii85InputStream extends ByteQueueInputStream {
		
	Ascii85InputStream(InputStream in) {
		super(in, 4);
	}
		
	public void fillQueue(int maxLength) throws IOException {
		// Unfilled digits stay 'u', the largest digit (84), so a short final group is padded
		// upward before its extra bytes are dropped.
		int b, i=0, c[] = new int[] {117,117,117,117,117};
		int n = 4; // number of bytes this group decodes to
		while (i < 5) {
			b = in.read();
			if (b != ' ' && b != '\n' && b != '\r' && b != '\t') {
				if (b == 'z') {
					if (i != 0)
						throw new IOException("Unexpected 'z' in ASCII85 Stream");
					// A 'z' group stands for four zero bytes, as every digit '!' has value zero.
					c[0] = c[1] = c[2] = c[3] = c[4] = '!';
					break;
				} else if (b == '~') {
					if (in.read() == '>') {
						// a final partial group of i characters decodes to i-1 bytes
						n = i - 1;
						break;
					}
					throw new IOException("Unexpected '~' in ASCII85 Stream");
				} else if (b == -1) {
					if (i == 0)
						return;
					throw new EOFException("Unexpected EOF in ASCII85 Stream");
				} else
					c[i++] = b;
			}
		}
		
		int datum = 0;
		for (i=0;i<5;i++)
			datum = datum * 85 + (c[i]-'!');
		if (n > 0)
			push((byte)((datum >> 24) & 0xff));
		if (n > 1)
			push((byte)((datum >> 16) & 0xff));
		if (n > 2)
			push((byte)((datum >> 8) & 0xff));
		if (n > 3)
			push((byte)(datum & 0xff));
	}
}
