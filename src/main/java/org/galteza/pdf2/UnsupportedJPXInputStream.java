package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * The JPX stream returned when no JPEG 2000 decoder could be loaded. It has no
 * size and every read fails.
 */
class UnsupportedJPXInputStream extends JPXInputStream {

    public boolean isBaseline() {
        return false;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getNumComponents() {
        return 0;
    }

    public ColorSpace getColorSpace() {
        return null;
    }

    public int read() throws IOException {
        throw new IOException("No JPEG 2000 decoder available");
    }
}
