package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;
import org.galteza.util.BackedInputStream;

/**
 * Represents a list of PDFImages, read either from a TIFF or from a single image.
 */
public final class PDFImageSet {

    private final Tiff tiff;
    private final PDFImage[] images;
    private boolean closed;
    
    /**
     * Create a PDFImageSet from the stream.
     */
    public PDFImageSet(InputStream in) throws IOException{
        BackedInputStream bin = BackedInputStream.getInstance(in, true);
        if (bin.matches(PDFObject.asciiBytes("II*\u0000")) || bin.matches(PDFObject.asciiBytes("MM\u0000*"))) {
            tiff = new Tiff(bin);
            if (PDF.getPropertyManager().getProperty("TolerateTIFFErrors") != null) {
                try {
                    tiff.parse();
                } catch (Throwable th) {
                    PDF.logger.warning("IS1", "TIFF failed", th);
                }
            } else {
                tiff.parse();
            }
            images = new PDFImage[tiff.getNumImages()];
        } else {
            tiff = null;
            images = new PDFImage[] { new PDFImage(bin) };
        }
    }
    
    /**
     * Return the number of {@code PDFImage}s available.
     */
    public int getNumImages(){
        return images.length;
    }

    /**
     * Get a PDFImage by index.
     *
     * @throws ArrayIndexOutOfBoundsException if the index is out of range
     */
    public synchronized PDFImage getImage(int index) throws IOException{
        if(index<0 || index>= images.length){
            throw new ArrayIndexOutOfBoundsException("!(0<="+index+"<"+images.length+")");
        }
        if(images[index]==null){
            images[index] = new PDFImage(tiff.getImage(index));
            if(closed){
                images[index].close();
            }
        }
        return images[index];
    }
    
    /**
     * Close all images loaded from this {@code PDFImageSet}.
     */
    public synchronized void close(){
        closed = true;
        for(int a=0;a<images.length;a++){
            if(images[a]!=null){
                images[a].close();
            }
        }
    }
}
