package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;
import org.galteza.util.BackedInputStream;

/**
 * <p>
 * PDFImageSet provides an interface to a TIFF or other multiple-image file.
 * </p>
 *
 * @see PDFImage
 */
public final class PDFImageSet {

    private final Tiff tiff;
    private final PDFImage[] images;
    private boolean closed;

    /**
     * Create a new PDFImageSet from the image data read from the
     * specified <code>java.io.InputStream</code>.
     */
    public PDFImageSet(InputStream in) throws IOException {
        BackedInputStream data = BackedInputStream.getInstance(in, true);
        // These are the two TIFF byte-order headers, little-endian and big-endian; any other data
        // is treated as a single image.
        if (data.matches(PDFObject.asBytes("II*\0")) || data.matches(PDFObject.asBytes("MM\0*"))) {
            tiff = new Tiff(data);
            // With TolerateTIFFErrors set, a parse failure is only logged, and the set holds
            // however many images the partly parsed file reports.
            if (PDF.getPropertyManager().getProperty("TolerateTIFFErrors") != null) {
                try {
                    tiff.parse();
                } catch (Throwable e) {
                    PDF.logger.warning("IS1", "TIFF failed", e);
                }
            } else {
                tiff.parse();
            }
            // TIFF images are built lazily in getImage; the array starts with every slot null.
            images = new PDFImage[tiff.getNumImages()];
       }else{
            tiff = null;
            // A non-TIFF image is built straight away, so getImage never needs the null tiff for
            // it.
            images = new PDFImage[] { new PDFImage(data) };
       }
    }

    /**
     * Get the number of images in this PDFImageSet
     *
     */
    public int getNumImages() {
        return images.length;
    }

    /**
     * Get the image at the corresponding index.
     *
     */
    public synchronized PDFImage getImage(int index) throws IOException {
        if (!(index >= 0 && index < images.length))
            throw new ArrayIndexOutOfBoundsException("!(0<="+index+"<"+images.length+")"); 
        if (images[index] == null) {
            images[index] = new PDFImage(tiff.getImage(index));
            // An image first built after close() is closed as well, so it matches the state of the
            // others.
            if (closed) images[index].close();
        }
        return images[index];
    }

    /**
     * Close all of the images. This may be called when regular access to the
     * image is no longer required.
     *
     */
    public synchronized void close() {
        // Only images already built are closed; later ones are closed by getImage through this
        // flag.
        closed = true;
        for (int i=0;i<images.length;i++)
            if (images[i] != null)
                images[i].close();
    }

}
