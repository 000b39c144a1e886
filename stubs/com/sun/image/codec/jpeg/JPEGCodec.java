/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JPEG codec factory of JDK 6 and
 * earlier, which later JDKs dropped and no Maven registry serves. Only the member the
 * project calls (008 JpegImageStream) is here; the work is handed on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.InputStream;

public class JPEGCodec {

    private JPEGCodec() {
    }

    /** Return a decoder reading JPEG data from the given stream */
    public static JPEGImageDecoder createJPEGDecoder(InputStream src) {
        return new JPEGImageDecoder(src);
    }
}
