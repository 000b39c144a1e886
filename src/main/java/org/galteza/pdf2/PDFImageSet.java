package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;
import org.galteza.util.BackedInputStream;

/**
 * A collection of images. TIFF data may contain several images;
 * any other data is read as a single image.
 * <p>
 * Call {@link #close} on the <code>PDFImageSet</code>
 * once you've finished with it, which also closes the
 * <code>PDFImage</code> objects it created.
 */
public final class PDFImageSet {

    private final Tiff tiff;
    private final PDFImage[] images;
    private boolean closed;

    /**
     * Read the images in the stream. If the data is
     * not a TIFF image, it is read as a single image.
     * @param in the InputStream to read
     */
    public PDFImageSet(InputStream in) throws IOException {
        BackedInputStream bin = BackedInputStream.getInstance(in, true);
        // These are the two TIFF byte-order signatures. Any other data is read as a single image.
        if (bin.matches(PDFObject.toBytes("II*\0")) || bin.matches(PDFObject.toBytes("MM\0*"))) {
            tiff = new Tiff(bin);
            // Any value for this property, when present, makes parse failures print and be
            // ignored. The image count then comes from whatever was parsed.
            if (PDF.getPropertyManager().getProperty("TolerateTIFFErrors")!=null) {
                try {
                    tiff.parse();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                tiff.parse();
            }
            // TIFF images are created on first getImage.
            images = new PDFImage[tiff.getNumImages()];
        } else {
            tiff = null;
            (images = new PDFImage[1])[0] = new PDFImage(bin);
            images[0].imageSet = this;
        }
    }

    /**
     * Return the number of images in this image set
     */
    public int getNumImages() {
        return images.length;
    }

    /**
     * Return the image indexed at <code>index</code>.
     */
    public synchronized PDFImage getImage(int index) throws IOException {
        if (index<0 || index>=images.length) {
            throw new ArrayIndexOutOfBoundsException("!(0<="+index+"<"+images.length+")");
        }
        if (images[index]==null) {
            images[index] = new PDFImage(tiff.getImage(index));
            images[index].imageSet = this;
            // An image first requested after close is closed before it is returned.
            if (closed) {
                images[index].close();
            }
        }
        return images[index];
    }

    /**
     * Close this image set, and all {@link PDFImage} objects created
     * using {@link #getImage}.
     */
    public synchronized void close() {
        // Set first, so images created by later getImage calls are also closed.
        closed = true;
        for (int i=0;i<images.length;i++) {
            if (images[i]!=null) {
                images[i].close();
            }
        }
    }

}
