/*
 * Writes straight into the buf and count fields inherited from ByteArrayOutputStream, with no
 * synchronization, and the other inherited methods read that same state.
 */
package org.galteza.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose write methods are not synchronized, for
 * buffers used by a single thread.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    public FastByteArrayOutputStream() {
        super();
    }

    public FastByteArrayOutputStream(int size) {
        super(size);
    }

    public void write(int b) {
        if (count == buf.length) {
            grow(count + 1);
        }
        buf[count++] = (byte)b;
    }

    public void write(byte[] b, int off, int len) {
        if (count + len > buf.length) {
            grow(count + len);
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void grow(int min) {
        // Capacity at least doubles, or jumps to the needed size if that is larger. For example,
        // count 30 with len 100 needs 130, and max(64, 130) gives 130.
        byte[] newbuf = new byte[Math.max(buf.length << 1, min)];
        System.arraycopy(buf, 0, newbuf, 0, count);
        buf = newbuf;
    }
}
