package org.galteza.tiff;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.galteza.util.BackedInputStream;
import org.galteza.util.log.BFOLogger;

/**
 * Class encapsulating a TIFF file. This may contain one or more {@link TiffImage}s.
 * <p>
 * To read a file from disk, simply pass the constructor a File object:
 * <blockquote><pre>
 *  TiffImage image = new Tiff(new File("test.tif")).getImage(0);</pre></blockquote>
 * Other constructors accept a URL, a byte array or an InputStream.
 * <p>
 * To write a TIFF, create a Tiff object on an OutputStream, then add TiffImages
 * to it and close it. Written files are big-endian.
 */
public class Tiff {

    static final BFOLogger log = BFOLogger.getLogger("org.galteza.tiff");

    final TiffOutputStream writer;
    final TiffStreamReader reader;
    private final ArrayList<TiffImage> images;
    private TiffImage currentImage;
    private int nextOffset = -1;
    private boolean appending;

    /**
     * Open a Tiff from data in a byte array. 
     * @param data the data for the TIFF file
     * @throws IOException if the data can not be read
     */
    public Tiff(byte[] data) throws IOException {
        this(BackedInputStream.getInstance(data));
    }

    /**
     * Open a Tiff from a File.
     * @param file the File with the TIFF data
     * @throws IOException if the File can not be read
     */
    public Tiff(File file) throws IOException {
        this(BackedInputStream.getInstance(file));
    }

    /**
     * Open a Tiff from a URL. The URL is opened for partial loading.
     * @param url the url from which the TIFF is loaded
     * @throws IOException if the URL can not be read
     */
    public Tiff(URL url) throws IOException {
        this(BackedInputStream.getInstance(url, null, Collections.singletonMap("partial", "true")));
    }

    /**
     * Open a Tiff from an InputStream. Use with caution, because TIFF files are not
     * inherently streamable, so the data may be cached in memory.
     * @param  in an InputStream from which the TIFF is read
     * @throws IOException if the InputStream can not be read
     */
    public Tiff(InputStream in) throws IOException {
        BackedInputStream bin;
        if (in instanceof BackedInputStream) {
            bin = (BackedInputStream)in;
        } else {
            bin = BackedInputStream.getInstance(in, false);
        }
        reader = new TiffStreamReader(bin);
        images = new ArrayList<TiffImage>();
        writer = null;
    }

    /**
     * Create a Tiff and write it to the supplied OutputStream. Will close
     * the stream once {@link #close} is called.
     * @param out the OutputStream to write to
     * @throws IOException if writing the header fails
     */
    public Tiff(OutputStream out) throws IOException {
        reader = null;
        // Only the reading side keeps a list of images. Every reading method checks reader before
        // touching it.
        images = null;
        writer = new TiffOutputStream(new BufferedOutputStream(out));
        writer.write('M');
        writer.write('M');
        writer.writeShort(42); // TIFF version #
        // The offset of the first image directory follows the 8-byte header directly. position()
        // is 4 here (two order bytes plus the version short), so 8 is written.
        writer.writeInt(writer.position() + 4);
    }

    /**
     * Add an image to this TIFF.
     * @param image the TiffImage to add to the file
     * @throws IOException if writing the previously added image fails
     */
    public void addImage(TiffImage image) throws IOException {
        if (writer == null) {
            throw new IllegalStateException("Trying to write to TIFF image opened for reading");
        }
        // Images are written one step late. Adding an image writes the previous one, with true
        // meaning another image follows. The last image is written by close with false.
        if (currentImage != null) {
            // Once a second image is added this stays true, so every write after that is flagged
            // as appending, including the final one.
            appending = true;
            currentImage.writeTo(true, appending, writer);
        }
        currentImage = image;
    }

    /**
     * Signal that we are finished writing to this TIFF, and that the
     * underlying OutputStream should be closed.
     * @throws IOException if writing the last image fails, or if the
     * underlying OutputStream throws an Exception
     */
    public void close() throws IOException {
        // Calling this on a Tiff opened for reading is a usage error, not an I/O failure.
        if (writer == null) {
            throw new IllegalStateException("Trying to write to TIFF image opened for reading");
        }
        // This is null if no image was ever added, in which case only the header is written.
        try {
            if (currentImage != null) {
                currentImage.writeTo(false, appending, writer);
            }
            currentImage = null;
        } finally {
            writer.close();
        }
    }

    /**
     * Return the next <code>TiffImage</code> in this TIFF file. If it's the end of the file, or
     * there are no more TIFF images in the file, returns <code>null</code>. 
     * @return the next image, or <code>null</code> if it's the end of the file
     * @throws IOException if reading the TIFF headers fails
     */
    public TiffImage getNext() throws IOException {
        if (reader == null) {
            throw new IllegalStateException("Trying to read from TIFF image opened for writing");
        }
        // nextOffset is -1 before the first call and 0 once the chain has ended. The first call
        // reads the first directory offset from the header.
        if (nextOffset == 0) {
            return null;
        } else if (nextOffset < 0) {
            nextOffset = reader.readInt();
        }
        // Each image is recorded as soon as it is reached, so getImage can return it by index
        // without reading it again.
        TiffImage image = new TiffImage(this, nextOffset);
        images.add(image);
        nextOffset = image.getNextOffset();
        // A next offset at or past the end of the data ends the chain rather than reading beyond
        // the data.
        if (nextOffset >= reader.length()) {
            nextOffset = 0;
        }
        return image;
    }

    /**
     * Return the number of images in this <code>Tiff</code>. This reads the headers of
     * all images not yet read, so it may not be instantaneous.
     * @return the number of images in this <code>Tiff</code>
     * @throws IOException if reading the TIFF headers fails
     */
    public int getNumImages() throws IOException {
        // Walks the rest of the chain so that the size covers every image.
        while (getNext() != null) {}
        return images.size();
    }    

    /**
     * Return the n'th TiffImage in this TIFF file. If the n'th image is not present,
     * returns <code>null</code>. 
     * <p>
     * If the TIFF file contains many images, this may take a long time to return.
     * Headers are only read until the specified image is found.
     * @param n the required image number, with the first image in the file being 0
     * @return the specified image, or <code>null</code> if there are no more than
     * <code>n</code> TIFF images in the file.
     * @throws IOException if reading the TIFF headers fails
     * @throws IllegalArgumentException if the supplied <code>n</code> is less than 0
     */
    public TiffImage getImage(int n) throws IOException {
        if (n < 0) {
            throw new IllegalArgumentException(String.valueOf(n));
        }
        // nextOffset starts at -1, so the first call always enters the loop. Reading stops as soon
        // as image n exists or the chain ends.
        while (this.images.size() <= n && nextOffset != 0) {
            getNext();
        }
        return this.images.size() > n ? this.images.get(n) : null;
    }
}
