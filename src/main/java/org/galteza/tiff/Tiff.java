/*
 * Reads or writes a TIFF, depending on the constructor used. The reading constructors wrap the
 * input in a BackedInputStream, and the pages are parsed only on first access, by following the
 * chain of IFD offsets into a list of TiffImage objects. The writing constructor writes the
 * big-endian header, and each added page is written one call late, so the last page is written by
 * close. Options set per thread through setOption are looked up with getOption.
 */
package org.galteza.tiff;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.galteza.util.BackedInputStream;
import org.galteza.util.log.BFOLogger;

/**
 * <p>A tiny Tiff decoder. Can read and write tiffs.
 * </p>
 */
public class Tiff {

    static final BFOLogger logger = BFOLogger.getLogger("org.galteza.tiff");

    /**
     * Created on the first setOption call; each thread starts with an empty map, while a child
     * thread shares its parent's map object because childValue is not overridden.
     */
    private static InheritableThreadLocal<Map<String,String>> options;

    final TiffDataOutputStream writer;
    final TiffReader reader;

    /**
     * Holds back the newest page until the next addImage or close, when it is known whether
     * another page follows.
     */
    private TiffImage lastImage;
    private ArrayList<TiffImage> images;
    private boolean multiPage;

    public Tiff(byte[] bytes) throws IOException {
        this.reader = new TiffReader(BackedInputStream.getInstance(bytes));
        this.writer = null;
    }

    public Tiff(InputStream in) throws IOException {
        if (!(in instanceof BackedInputStream)) {
            in = BackedInputStream.getInstance(in, true);
        }
        this.reader = new TiffReader((BackedInputStream)in);
        this.writer = null;
    }

    public Tiff(OutputStream out) throws IOException {
        this.reader = null;
        writer = new TiffDataOutputStream(new BufferedOutputStream(out));
        writer.write('M');
        writer.write('M');
        writer.putShort(42); // magic
        // The 4-byte first-IFD offset follows the big-endian "MM" byte-order mark and the magic 42
        // in the TIFF header; the first IFD is written straight after it, at offset 8.
        writer.putLong(writer.getOffset() + 4);
    }

    public void addImage(TiffImage image) throws IOException {
        if (writer == null) {
            throw new IllegalStateException("Trying to write to TIFF image opened for reading");
        }
        // Writes the previous page with a following page flagged. With three pages, the first is
        // written on the second add, the second on the third add, and the third in close with none
        // following.
        if (lastImage != null) {
            // Set before the write, so every page of a multi-page file gets true, and a
            // single-page file gets false.
            multiPage = true;
            lastImage.writeFile(true, multiPage, writer);
        }
        this.lastImage = image;
    }

    public void close() throws IOException {
        if (writer == null) {
            throw new IllegalStateException("Trying to write to TIFF image opened for reading");
        }
        try {
            if (lastImage != null) {
                lastImage.writeFile(false, multiPage, writer);
            }
            this.lastImage = null;
        } finally {
            writer.close();
        }
    }

    public void parse() throws IOException {
        this.images = new ArrayList<TiffImage>();
        Set<Integer> offsets = new HashSet<Integer>();
        // The first IFD offset is not range-checked; only the offsets that follow are.
        int first = reader.readInt();
        TiffImage image = new TiffImage(this, first);
        offsets.add(first);
        images.add(image);
        int ifd;
        while ((ifd = image.getNextIfdOffset()) != 0) {
            // Stops at an offset outside the stream or one already seen, so a looping IFD chain
            // ends instead of running forever.
            if (ifd > 0 && ifd < reader.getStream().length() && offsets.add(ifd)) {
                image = new TiffImage(this, ifd);
                images.add(image);
            } else {
                break;
            }
        }
    }

    public int getNumImages() {
        if (reader == null) {
            throw new IllegalStateException("Trying to read from TIFF image opened for writing");
        }
        if (images == null) {
            // Wrapped because this getter declares no IOException.
            try { parse(); } catch (IOException e) { throw new RuntimeException(e); }
        }
        return images.size();
    }

    public TiffImage getImage(int number) {
        if (reader == null) {
            throw new IllegalStateException("Trying to read from TIFF image opened for writing");
        }
        if (images == null) {
            try { parse(); } catch (IOException e) { throw new RuntimeException(e); }
        }
        if (number < 0 || number >= images.size()) {
            throw new ArrayIndexOutOfBoundsException("Image must be between 0 and " + (images.size() - 1));
        }
        return images.get(number);
    }

    // -------------------------------------------------------------------------------------------------------------------------

    public static synchronized void setOption(String key, String value) {
        if (options == null) {
            // Created under the class lock so that concurrent first calls build only one
            // thread-local.
            options = new InheritableThreadLocal<Map<String,String>>() {
                @Override
                           protected synchronized Map<String,String> initialValue() {
                    return new HashMap<String,String>();
                }
            };
        }
        // A null value removes the key instead of storing null.
        if (value == null) {
            options.get().remove(key);
        } else {
            options.get().put(key, value);
        }
    }

    static synchronized String getOption(String key) {
        // Returns null without creating the thread-local when no option was ever set.
        if (options == null) {
            return null;
        } else {
            return options.get().get(key);
        }
    }

}
