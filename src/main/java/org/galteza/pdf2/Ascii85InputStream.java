/*
 * Decodes ASCII-85 text: each fillQueue call reads one group of up to five digits, skipping
 * whitespace, and pushes the decoded bytes onto the inherited queue.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteQueueInputStream;

/**
 * <p>ASCII-85 Decoding InputStream.</p>
 */
 
class Ascii85InputStream extends ByteQueueInputStream {

    Ascii85InputStream(InputStream in) {
        super(in,4);
    }

    /**
     * Pushes nothing if "~>" or end of input comes before a group's first digit; end of input
     * inside a group throws EOFException instead.
     */
    public void fillQueue(int min) throws IOException {
        int zs = 0, ch = 0;
        int[] r = new int[] { 117, 117, 117, 117, 117 };
        for (zs=0; zs < 5; zs++) {
            do {
                ch=in.read();
            } while (ch == 32 || ch == 10 || ch == 13 || ch == 9); /* ' ' or '\n' or '\r' or '\t' */

            if (ch== 122) { /* 'z' */
                if (zs == 0) {
                    // Setting all slots to 33 makes every digit zero, so b1 is 0 and four zero
                    // bytes are pushed.
                    r[4] = r[3] = r[2] = r[1] = r[0] = 33;
                    break;
                } else {
                    throw new IOException("Unexpected 'z' in ASCII85 Stream");
                }
            } else if (ch == 126) { /* '~' */
                ch = in.read();
                if (ch== 62) { /* '>' */
                    if (zs == 0) {
                        return;
                    }
                    break;
                }
                throw new IOException("Unexpected '~' in ASCII85 Stream");
            } else if (ch == -1) {
                if (zs == 0) {
                    return;
                } else {
                    throw new EOFException("Unexpected EOF in ASCII85 Stream");
                }
            }
            r[zs] = ch ;
       }
       int b1 = 0;
       for (int j=0; j < 5; j++) {
           // Reads the slots as base-85 digits, most significant first; digits 0,0,0,1,0 give 85,
           // pushed as the bytes 0,0,0,85.
           b1 = (b1 * 85) + (r[j]  - 33);
       }
       // A 'z' or a full group gives four bytes; a group of n digits cut short by "~>" gives n-1.
       int n = (zs == 0 || zs == 5) ? 4 : zs - 1;
       for (int j=0; j < n; j++) {
           push((byte)((b1 >> (24 - 8*j)) & 0xff));
       }
    }
}
