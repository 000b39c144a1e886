package org.galteza.pdf2.bitmap;

import java.awt.geom.Area;
import java.io.IOException;

import org.galteza.util.SimplePath;

/**
 * A wrapper for an image that writes it back with the pixels inside
 * a filled {@link Area} replaced by fixed sample values (the image
 * is not cropped).
 */
public class RedactedImage extends DelegatingBitmap {

    private final int sampleCount;
    private final int width;
    private final int totalBits;
    private final int[] samples;
    private final Area clip;

    private int sampleIndex;
    private int x, y;

    /**
     * Return a new RedactedImage wrapping the supplied Bitmap, replacing
     * the pixels inside the area with the supplied sample values.
     */
    public static Bitmap create(Bitmap source, Area clip, byte[] white) {
        return new RedactedImage(source, clip, white);
    }

    private RedactedImage(Bitmap source, Area clip, byte[] writeout) {
        super(source);
        // One replacement value is needed per component.
        if(writeout.length != source.getNumComponents())
            throw new IllegalArgumentException(writeout.length + " != " + source.getNumComponents());
        this.clip = clip;
        samples = new int[writeout.length];
        sampleCount = samples.length;
        width = source.getWidth();
        totalBits = sampleCount * source.getBitsPerSample();
        for(int i=0;i<sampleCount;i++) {
            // Masked so a byte of 0xff is stored as 255, not -1.
            samples[i] = writeout[i] & 0xff;
        }
    }

    public int read() throws IOException {
        int raw = super.read();
        if(raw < 0)
            return raw;

        int rv;
        // Up to 8 bits per pixel: several pixels are packed into each byte, highest bits first.
        // With 2 bits per pixel the shifts are 6, 4, 2, 0, and x advances once per pixel.
        if(totalBits <= 8) {
            rv = 0; 
            for(int shift=8-totalBits;shift>=0;shift-=totalBits) {
                int v;
                // Each pixel is tested at its integer corner (x, y), with row 0 first.
                if(clip.contains(x, y)) {
                    // The replacement value is shifted in without masking, so it must fit in
                    // totalBits bits.
                    v = samples[sampleIndex];
                } 
                else {
                    v = raw >> shift;
                    if(totalBits < 8)
                        v &= 0xff >> (8 - totalBits);
                }
                rv |= v << shift;
                x++;
            }
        } else {
            // Here each byte read is one sample. sampleIndex tracks the component within the
            // pixel, and x only advances once all sampleCount bytes are seen.
            rv = clip.contains(x, y) ? samples[sampleIndex] : raw;
            if(++sampleIndex == sampleCount) {
                x++;
                sampleIndex = 0;
            }
        }
        // The row end is only checked after a whole byte. Padding pixels at the end of a
        // byte-aligned row are therefore tested at x >= width before x resets.
        if(x >= width) {
            x = 0;
            y++;
        }
        return rv;
    }

    public String toString() {
        return "[Redact(" + source.toString() + "/" + new SimplePath(clip) + "]";
    }
}
