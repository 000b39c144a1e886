/*
 * Turns images into PDF image XObjects and renders them back. Constructors take an AWT image,
 * separate colour planes, an encoded file (JPEG, PNG, GIF, TIFF, PNM, JPEG 2000 or BMP) or
 * already-encoded PDF data, and fill the image dictionary with Width, Height, BitsPerComponent,
 * ColorSpace, a filter or filter hint and DPI hints. They then write either still-compressed bytes
 * to the raw stream or decoded samples to the encoded stream of a PDFStreamWriter. Alpha data goes
 * to a second PDFImage linked as SMask, and colour-key transparency goes to a Mask array. Each
 * public constructor ends in validate, which checks the dictionary. For display, createBitmap
 * stacks Bitmap wrappers for palette, mask, decode and soft mask, and render reduces, recolours
 * and copies that chain into a BufferedImage.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.BitSet;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.galteza.pdf2.bitmap.AlphaCombinedBitmap;
import org.galteza.pdf2.bitmap.Bitmap;
import org.galteza.pdf2.bitmap.BitmapConverter;
import org.galteza.pdf2.bitmap.BitonalBitmap;
import org.galteza.pdf2.bitmap.ColorConvertBitmap;
import org.galteza.pdf2.bitmap.CropBitmap;
import org.galteza.pdf2.bitmap.DecodeBitmap;
import org.galteza.pdf2.bitmap.HalfScaleBitmap;
import org.galteza.pdf2.bitmap.MaskedBitmap;
import org.galteza.pdf2.bitmap.PaintedBitmap;
import org.galteza.pdf2.bitmap.RawBitmap;
import org.galteza.pdf2.bitmap.ResizedBitmap;
import org.galteza.pdf2.bitmap.RgbBitmap;
import org.galteza.pdf2.bitmap.SubsampledBitmap;
import org.galteza.pdf2.bitmap.UnpremultipliedBitmap;
import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.BackedInputStream;
import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.LZWInputStream;
import org.galteza.util.SeekableInputStream;

/**
 * <p>This represents a PDF Image, an object of type <tt>/XObject</tt> with subtype <tt>/Image</tt>.
 */
public final class PDFImage extends PDFStream {
    /**
     * Clipping path taken from a TIFF source in readTiff and returned by getClipPath; no other
     * code here assigns it, so images from other sources leave it null.
     */
    private String clipPath;
    
    /**
     * Blocks until an AWT Image that may still be loading reports its size, then draws it onto a
     * new ARGB BufferedImage. The observer and the waiting loop both lock this PDFImage, so the
     * notify from the loader thread wakes the wait below. A load error or abort becomes an
     * IllegalArgumentException, and an interrupt during wait propagates as InterruptedException.
     */
    private RenderedImage toRenderedImage(Image img) throws InterruptedException {
        // A one-element array lets the anonymous observer set a flag that the waiting thread reads
        // after it wakes.
        final boolean[] error = new boolean[1];
        ImageObserver io = new ImageObserver() {
            public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height) {
                // 3 is WIDTH|HEIGHT in ImageObserver terms; once both are known the waiter can go
                // on, and returning true stops further updates for this observer.
                if ((infoflags & 3) == 3) {
                    synchronized(PDFImage.this) {
                        PDFImage.this.notify();
                    }
                    return true;
                } else if ((infoflags & 192) != 0) {
                    // 192 is ERROR|ABORT (64|128); the flag is set before the notify so the loop
                    // sees it as soon as it wakes.
                    error[0] = true;
                    synchronized(PDFImage.this) {
                        PDFImage.this.notify();
                    }
                    return true;
                }
                return false;
            }
        };
        synchronized(this) {
            // getHeight(io) returns a negative value while the height is unknown and registers the
            // observer for updates; the condition is checked again after every wakeup, so a
            // spurious return from wait just waits again.
            while(!error[0] && img.getHeight(io) < 0) {
                wait();
            }
        }
        if(error[0])
            throw new IllegalArgumentException("Exception thrown while loading image");

        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // ARGB is used whatever the source, so transparency in the loaded image carries into the
        // alpha handling of the constructor.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Create a new PDFImage from a <tt>java.awt.Image</tt>.
     * @param img the image to render
     * @throws InterruptedException if the thread was interrupted while loading the image
     */
    public PDFImage(Image img) throws InterruptedException {
        this(img, null);
    }

    /**
     * Create a new PDFImage from a <tt>java.awt.Image</tt>.
     * @param img the image to render
     * @param filter the suggested encoding filter, eg <tt>JPEG</tt> or <tt>JPX</tt>, optionally followed by
     * <tt>=quality</tt>. If <tt>null</tt>, the "bfo.filter" property of the image is used.
     * @throws InterruptedException if the thread was interrupted while loading the image
     */
    public PDFImage(Image img, String filter) throws InterruptedException {
        if (img == null)
            throw new NullPointerException("No image");

        RenderedImage ri;
        // Images that already implement RenderedImage, such as BufferedImage, are used directly;
        // anything else is loaded and copied to ARGB first.
        if (img instanceof RenderedImage)
            ri = (RenderedImage)img;
        else 
            ri = toRenderedImage(img);
        int width = ri.getWidth();
        int height = ri.getHeight();
        
        PDFDictionary dict = getDictionary();
        dict.put("Width", PDFNumber.valueOf(width));
        dict.put("Height", PDFNumber.valueOf(height));
        // The whole image is taken as one Raster and read pixel by pixel further down.
        Raster raster = ri.getData();
        ColorModel cm = ri.getColorModel();
        PDFStreamWriter alphaos = null;
        PDFImage alphaimage = null;
        boolean hasalpha = false;
        
        // With no filter argument, the hint comes from the image's "bfo.filter" property.
        if (filter == null)
            filter = ri.getProperty("bfo.filter").toString();
        // Only the presence of "JPEG" or "JPX" in the string matters; hints go in with
        // putOptional, and NumComponents records the component count of the source colour model.
        if (filter.indexOf("JPEG") >= 0) {
            dict.putOptional("SuggestedFilter", new PDFName("DCTDecode"));
            dict.putOptional("NumComponents", PDFNumber.valueOf(cm.getColorSpace().getNumComponents()));
            int idx,e;
            // A quality follows "JPEG=" up to the next space or the end: for "JPEG=0.75 x", idx
            // points at "JPEG=", e at the space, and "0.75" becomes SuggestedDCTQuality. A value
            // that fails to parse is printed and ignored, leaving the filter hint in place.
            if (filter != null && (idx = filter.indexOf("JPEG=")) >= 0) {
                try {
                    e = filter.indexOf(" ",idx);
                    if (e < 0)
                        e = filter.length();
                    dict.putOptional("SuggestedDCTQuality", PDFNumber.valueOf(Float.parseFloat(filter.substring(idx + 5,e))));
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        } else if (filter != null && filter.indexOf("JPX") >= 0) {
            dict.putOptional("SuggestedFilter", new PDFName("JPXDecode"));
            dict.putOptional("NumComponents", PDFNumber.valueOf(cm.getColorSpace().getNumComponents()));
            int idx,e;
            // Same parsing as the JPEG branch with the four-character prefix, so "JPX=0.5" gives
            // SuggestedJPXQuality 0.5.
            if (filter != null && (idx = filter.indexOf("JPX=")) >= 0) {
                try {
                    e = filter.indexOf(" ",idx);
                    if (e < 0)
                        e = filter.length();
                    dict.putOptional("SuggestedJPXQuality", PDFNumber.valueOf(Float.parseFloat(filter.substring(idx + 4,e))));
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        
        // Samples written here become the image stream; the writer is closed further down, after
        // all pixels have been written.
        PDFStreamWriter os = new PDFStreamWriter(this);
        // Palette images keep their palette: the colours go into an Indexed colour space and the
        // pixel indices are written as samples.
        if (cm instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel)cm;
            int ncolor = icm.getMapSize();
            // The lookup table is packed RGB triples, three bytes per palette entry.
            byte[] data = new byte[ncolor * 3];
            // Collects fully transparent palette entries, which are turned into colour-key Mask
            // ranges later.
            BitSet transset = new BitSet(256);
            for(int i=0;i<ncolor;i++) {
                data[i*3] = (byte)cm.getRed(i);
                data[i*3+1] = (byte)cm.getGreen(i);
                data[i*3+2] = (byte)cm.getBlue(i);
                if (cm.getAlpha(i) == 0) 
                    transset.set(i);
                else if (cm.getAlpha(i)!=255) { // Transparency is non-{0,1}, so unsupported. Have to go full-RGB
                    // Redrawing into TYPE_INT_ARGB replaces ri, raster and cm, so the check after
                    // this block sends the image down the direct-colour path; nulling data records
                    // that the palette was abandoned.
                    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = bi.createGraphics();
                    g2d.drawRenderedImage(ri, new AffineTransform());
                    g2d.dispose();
                    ri = bi;
                    raster = ri.getData();
                    cm = ri.getColorModel();
                    data = null;
                    break;
                }
            }
            if (data != null) { // data is non-null, so all alphas are either 0 or 255
                // The colour space of an IndexColorModel is the base space its entries are given
                // in, so the Indexed space is built over it.
                dict.put("ColorSpace", PDFColorSpace.create(new IndexedColorSpace(cm.getColorSpace(), ncolor, data)));
                // The raster's byte array holds palette indices, either one per byte or already
                // packed into bits.
                data = ((DataBufferByte)raster.getDataBuffer()).getData();
                // A two-colour raster whose buffer is exactly height rows of ceil(width/8) bytes
                // is already one bit per pixel: width 10 and height 4 give 2 bytes per row and 8
                // bytes in all, copied as they are.
                if(ncolor == 2 && data.length == height * ((width+7)>>3)) {
                    dict.put("BitsPerComponent", PDFNumber.valueOf(1));
                    os.write(data);
                } else if(ncolor == 2) {
                    dict.put("BitsPerComponent", PDFNumber.valueOf(1));
                    // Otherwise every byte holds one index, 0 or 1, and each group of 8 pixels is
                    // packed into one output byte, first pixel in the high bit; a row ending
                    // mid-byte leaves the low bits zero, so each row starts on a byte boundary.
                    for (int i=0; i<height; i++) {
                        for (int j=0; j<width; j+=8) {
                            byte b = 0;
                            // idx walks the unpacked buffer, one byte per pixel in row-major
                            // order.
                            int idx = i * width + j;
                            for (int p=0; p<8 && j+p<width; p++) {
                                b |= (data[idx++] << (7-p));
                            }
                            os.write(b);
                        }
                    }
                } else {
                    // Palettes with more than two entries are written as 8-bit indices straight
                    // from the raster buffer.
                    dict.put("BitsPerComponent", PDFNumber.valueOf(8));
                    os.write(data);
                }
                // Mask holds pairs of low and high index, one pair for each run of consecutive
                // transparent entries.
                PDFArray mask = new PDFArray(8);
                // With entries 3, 4, 5 and 9 transparent: i=3 adds 3, nextClearBit gives 6 so 5 is
                // added; the next set bit after 6 is 9, giving 9 and 9, so Mask is [3 5 9 9].
                for(int i = transset.nextSetBit(0); i >= 0; i = transset.nextSetBit(i + 1)) {
                      mask.add(PDFNumber.valueOf(i));
                      // Setting i to the first opaque index after the run means the for-update
                      // resumes the search just past it.
                      i = transset.nextClearBit(i);
                      mask.add(PDFNumber.valueOf(i==-1 ? 255 : i - 1));
                }
                if (mask.size() > 0)
                    dict.put("Mask",mask);
            }
        } 
        // Non-palette images, and palettes redrawn above, are written one sample per colour
        // component per pixel, with the alpha component, if any, going to a separate soft-mask
        // image.
        if (!(cm instanceof IndexColorModel)) { // Make sure it's 1,2,4 or 8 bpc
            Object data = null;
            int[] components = null;
            // Component sizes in bits as reported by the colour model; below they are turned into
            // per-component shift amounts.
            int[] csize = cm.getComponentSize();
            int bpc = 0;
            for(int i=0;i<csize.length;i++) {
                bpc = Math.max(bpc, csize[i]);
            }
            if (bpc != 1 || bpc != 2 || bpc != 4 || bpc != 8)
                bpc = 8;
            // csize[i] now holds the difference between bpc and that component's own size.
            for(int i=0;i<csize.length;i++) {
                csize[i] = bpc - csize[i];
            }
            dict.put("BitsPerComponent", PDFNumber.valueOf(bpc));
            // The colour space comes from the colour model, so its component count matches
            // getNumColorComponents below.
            dict.put("ColorSpace", PDFColorSpace.create(cm.getColorSpace()));
            int ncomp = cm.getNumColorComponents();
            // The alpha image is only a candidate: its samples are written alongside the colour
            // data, but it is attached as SMask only if some pixel turns out not to be fully
            // opaque.
            if (cm.hasAlpha()) {
                alphaimage = new PDFImage();
                alphaos = new PDFStreamWriter(alphaimage);
            }
            for(int y=0;y<height;y++) {
                for(int x=0;x<width;x++) {
                    // getDataElements and getComponents fill the arrays passed in when they are
                    // non-null, so after the first pixel the same arrays are reused.
                    data = raster.getDataElements(x,y,data);
                    // components holds unnormalised values, colour components first and alpha,
                    // when present, at index ncomp.
                    components = cm.getComponents(data,components,0);
                    for(int i=0;i<ncomp;i++) {
                        int sht = csize[i];
                        int v = components[i];
                        os.write((byte)(sht<0 ? (v >> sht) : (v << sht)));
                    }
                    if (alphaos != null) {
                        // Alpha sits right after the colour components.
                        int v = components[ncomp];
                        int sht = csize[ncomp];
                        v = sht<0 ? (v>>sht) : (sht>0 ? (v<<sht) : v);
                        alphaos.write((byte)v);
                        // Records whether any alpha byte is below 255; a fully opaque alpha
                        // channel is then left out of the dictionary.
                        hasalpha |= (v & 0xff) != 0xff;
                    }
                }
            }
        } 
        // The main stream is finished before any soft mask is attached.
        os.close();
        // When every alpha value was 255, the alpha image is never referenced from the dictionary.
        if (hasalpha) {
            alphaos.close();
            PDFDictionary alphadict = alphaimage.getDictionary();
            // The soft mask takes the main image's size and depth and a single gray component.
            alphadict.put("Width", dict.get("Width"));
            alphadict.put("Height", dict.get("Height"));
            alphadict.put("BitsPerComponent", dict.get("BitsPerComponent"));
            alphadict.put("ColorSpace", PDFColorSpace.create(CalGrayColorSpace.getInstance()));
            // validate on the mask stamps its Type and Subtype and checks its entries before it is
            // linked.
            alphaimage.validate();
            dict.put("SMask", alphaimage);
        }
        // Stamps /XObject /Image and checks the entries written above.
        validate();
    }

    /**
     * Create a new PDFImage from a <tt>byte[]</tt> stream
     * @param data  a <tt>byte[]</tt> containing a valid PNG, JPEG, GIF, BMP or TIFF image
     * @throws IOException  if an error occurs reading the image
     */
    public PDFImage(byte[] data) throws IOException {
        // Wraps the array so the same format sniffing and parsing as the stream constructor apply.
        this(BackedInputStream.getInstance(data));
    }
    
    /**
     * Create a new PDFImage from an <tt>InputStream</tt>
     * @param in  an InputStream to read a valid PNG, JPEG, GIF, BMP or TIFF image
     * @throws IOException  if an error occurs reading the image
     */
    public PDFImage(InputStream in) throws IOException {
        // The signature tests below do not move the position: each reader parses from the start
        // again, so readGif skips "GIF" itself, readBmp reads "BM", readPng seeks past its 8-byte
        // signature and readJpeg reads FFD8 as its first marker and copies it.
        BackedInputStream bis = BackedInputStream.getInstance(in, true);
        if (bis.matches(new byte[] { (byte)0xff, (byte)0xd8 })) // JPEG
            readJpeg((SeekableInputStream)bis);
        else if (bis.matches(new byte[] { (byte)0x89, 80, 78, 71, 13 })) // PNG
            readPng(bis);
        else if (bis.matches(new byte[] { 71, 73, 70, 56 })) // GIF
            readGif(bis);
        else if (bis.matches(new byte[] { 73, 73, 42, 0 })) { // TIFF
            // Both TIFF byte orders are handled the same way; only the first image of a
            // multi-image file is used.
            Tiff tiff = new Tiff(bis);
            tiff.parse();
            readTiff(tiff.getImage(0));
        } else if (bis.matches(new byte[] { 77, 77, 0, 42 })) { // TIFF
            Tiff tiff = new Tiff(bis);
            tiff.parse();
            readTiff(tiff.getImage(0));
        } else if (bis.matches(new byte[] { 'P', '4' })) // PBM
            readPnm(4, bis);
        else if (bis.matches(new byte[] { 'P', '5' })) // PGM
            readPnm(5, bis);
        else if (bis.matches(new byte[] { 'P', '6' })) // PPM
            readPnm(6, bis);
        else if (bis.matches(new byte[] { 0x0, 0x0, 0x0, 0x0c, 0x6a, 0x50, 0x20, 0x20, 0x0d })) // JPX
            readJpx(bis);
        else if (bis.matches(new byte[] { 'B', 'M' })) // BMP
            readBmp((SeekableInputStream)bis);
        else {
            // For unknown data, up to 16 leading bytes are read and hex-dumped into the message
            // together with the total length.
            byte[] nfo = new byte[16];
            int len = bis.read(nfo);
            throw new IOException("Not a valid image (" + bis.length() + " bytes beginning 0x" + new ByteBuffer(nfo,0,len).dump() + ")");
        }
        // Every reader leaves Width, Height and the other entries in the dictionary, so validate
        // can check them here.
        validate();
    }

    /**
     * Create a new PDFImage from a set of byte streams, one for each colorspace plane. 
     * @param width  the width of the image in pixels
     * @param height  the height of the image in pixels
     * @param bpc  the number of bits per color component
     * @param dpiX the desired horizontal resolution in dots/pixels per inch
     * @param dpiY the desired vertical resolution in dots/pixels per inch
     * @param maximumCompression  if true and <tt>bpc</tt> is 8, the image is suggested to be stored
     * with the <tt>DCTDecode</tt> (JPEG) filter
     * @param hasTransparency  if true, the last plane is the transparency (alpha) channel,
     * and there should be one more plane in the <tt>planes</tt> array than there are colorspace channels
     * @param csp  the ColorSpace of the image. The image must have either <tt>csp.getNumComponents()</tt> planes
     * (in which case they contain no transparency data), or <tt>csp.getNumComponents() + 1</tt> planes (in which case
     * the last channel is the alpha channel)
     * @param planes  the <tt>InputStream</tt>s containing the image data, one for each plane of the image. Each
     * plane should contain <tt>bpc * width * height / 8</tt> bytes
     * @throws IOException  if an error occurs reading an input stream
     * @throws IllegalArgumentException  if <tt>bpc</tt> is not 1,2,4,8 or 16, if <tt>dpi</tt> is 0 or if <tt>planes</tt> is the wrong size
     */
    public PDFImage(int width, int height, int bpc, double dpiX, double dpiY, boolean maximumCompression, boolean hasTransparency,
                    ColorSpace csp, InputStream[] planes) throws IOException {
        // Checks run before anything is written: the plane count must equal the colour space's
        // component count, plus one when the last plane is alpha, so RGB with alpha needs 4
        // planes.
        if (csp.getNumComponents() != (planes.length - (hasTransparency ? 1 : 0)))
            throw new IllegalArgumentException("Colorspace has " + csp.getNumComponents() + " but there are " + planes.length + " planes");
        if (bpc != 1 && bpc != 2 && bpc != 4 && bpc != 8 && bpc != 16)
            throw new IllegalArgumentException("BitsPerComponent must be 1, 2, 4, 8 or 16");
        if (dpiX == 0 || dpiY == 0)
            throw new IllegalArgumentException("DPI must not be 0");
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary dict = getDictionary();
        // DPI values are optional hints read back by getDPIX and getDPIY, which getWidth and
        // getHeight use to convert pixels to points.
        dict.putOptional("DPIX", PDFNumber.valueOf((float)dpiX));
        dict.putOptional("DPIY", PDFNumber.valueOf((float)dpiY));
        int ncomp = planes.length - (hasTransparency ? 1 : 0);
        dict.put("BitsPerComponent", PDFNumber.valueOf(bpc));
        dict.put("Width", PDFNumber.valueOf(width));
        dict.put("Height", PDFNumber.valueOf(height));
        dict.putOptional("NumComponents", PDFNumber.valueOf(ncomp));
        dict.put("ColorSpace", PDFColorSpace.create(csp));
        dict.putOptional("MaximumCompression", PDFBoolean.TRUE);
        // Only 8-bit data gets the JPEG hint; other depths keep the default encoding.
        if (maximumCompression && bpc == 8) {
            dict.putOptional("SuggestedFilter", new PDFName("DCTDecode"));
        }
        // The colour planes are interleaved pixel by pixel into the encoded stream; only the first
        // ncomp planes are read here.
        writePlanes(os.getEncodedStream(), width, height, ncomp, bpc, planes);
        // The plane after the colour planes becomes a one-component gray image with the same size
        // and depth, linked as SMask.
        if (hasTransparency) {
            PDFImage alphaimage = new PDFImage();
            PDFStreamWriter alphaos = new PDFStreamWriter(alphaimage);
            PDFDictionary alphadict = alphaimage.getDictionary();
            alphadict.put("Width", dict.get("Width"));
            alphadict.put("Height", dict.get("Height"));
            alphadict.put("BitsPerComponent", dict.get("BitsPerComponent"));
            alphadict.putOptional("NumComponents", PDFNumber.valueOf(1));
            alphadict.put("ColorSpace", PDFColorSpace.create(CalGrayColorSpace.getInstance()));
            alphadict.putOptional("MaximumCompression", PDFBoolean.TRUE);
            InputStream[] alphapl = new InputStream[] { planes[ncomp] };
            writePlanes(alphaos.getEncodedStream(), width, height, 1, bpc, alphapl);
            alphaos.close();
            alphaimage.validate();
            dict.put("SMask", alphaimage);
        }
        // The main writer is closed only after the mask has been built and linked.
        os.close();
        validate();
    }

    /**
     * Interleaves separate planes into one sample stream. At 8 or 16 bits each sample is bpc/8
     * whole bytes, copied plane by plane for each pixel; at 1, 2 or 4 bits one byte is read from
     * each plane every 8/bpc pixels and bits go out one at a time through a bit writer. A plane
     * running short throws an IOException naming the pixel and plane.
     */
    private static void writePlanes(OutputStream os, int width, int height, int ncomp, int bpc, InputStream[] planes) throws IOException {
        if (bpc >= 8) {
            for(int y=0; y<height; y++) {
                for(int x=0; x<width; x++) {
                    for(int z=0; z<ncomp; z++) {
                        // b steps by 8, so 16-bit samples copy two bytes (b=0 and b=8) and 8-bit
                        // samples one.
                        for(int b=0; b<bpc; b+=8) {
                            int v = planes[z].read();
                            if (v<0)
                                throw new IOException("Premature EOF (x=" + x + " y=" + y + " z=" + z + ")");
                            os.write(v);
                        }
                    }
                }
            }
        } else {
            BitStreamOutputStream bos = new BitStreamOutputStream(os);
            int[] bpixel = new int[ncomp];
            // bmask[i] selects the bits of the i-th pixel packed in a byte, first pixel in the
            // high bits: bpc 1 gives 0x80, 0x40 down to 0x01, and bpc 4 gives 0xF0 and 0x0F.
            int[] bmask = new int[8 / bpc];
            for(int i=0;i<bmask.length;i++) {
                bmask[i] = ((1 << bpc) - 1) << (8 - ((i+1) * bpc));
            }
            for(int y=0; y<height; y++) {
                for(int x=0; x<width; x++) {
                    // xb is the position of pixel x inside its packed byte; at 0 a fresh byte is
                    // fetched from every plane.
                    int xb = x % bmask.length;
                    if (xb == 0) {
                        for(int z=0; z<ncomp; z++) {
                            int v = planes[z].read();
                            bpixel[z] = v;
                            if (v<0)
                                throw new IOException("Premature EOF (x=" + x + " y=" + y + " z=" + z + ")");
                        }
                    }
                    for(int z=0; z<ncomp; z++) {
                        bos.write((bpixel[z] & bmask[xb]) != 0);
                    }
                }
                // Pads every row to a whole byte: with width 10 and one component, x runs from 10
                // to 15, writing 6 zero bits so the next row starts byte-aligned.
                for(int x = width * ncomp; (x % 8) != 0; x++) { // Output must be padded out to byte boundary
                    bos.write(false);
                }
            }
        }
        // Only flushes; os is not closed, so the caller still owns and closes it.
        os.flush();
    }
    
    /*
     * Create a new PDFImage containing data <em>already in PDF format</em> (ie attached filters etc) passed to the constructor.
     * This is used by the PDF parser to construct PDFImage objects. Because the stream isn't validated, it actually means you
     * can use this to construct invalid PDF images.
     */
    PDFImage(PDFDictionary dict, byte[] data) throws IOException {
        // Rebuilds the dictionary from the parsed one, keeping only the image keys listed below,
        // and stores the data bytes exactly as given, still in their filtered form.
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary idict = getDictionary();
        PDFObject value;
        // Each key is normalised: "BPC" and "BitsPerComponent" both give "BitsPerComponent", "W"
        // gives "Width" and so on; keys outside this list, such as Type, are dropped.
        for(PDFDictionary.DictionaryIterator i = dict.iterator(); i.next(); ) {
            String key = i.getKey();
            if (key.equals("BPC") || key.equals("BitsPerComponent"))
                key = "BitsPerComponent";
            else if (key.equals("CS") || key.equals("ColorSpace"))
                key = "ColorSpace";
            else if (key.equals("D") || key.equals("Decode"))
                key = "Decode";
            else if (key.equals("DP") || key.equals("DecodeParms"))
                key = "DecodeParms";
            else if (key.equals("F") || key.equals("Filter"))
                key = "Filter";
            else if (key.equals("H") || key.equals("Height"))
                key = "Height";
            else if (key.equals("IM") || key.equals("ImageMask"))
                key = "ImageMask";
            else if (key.equals("Intent"))
                key = "Intent";
            else if (key.equals("I") || key.equals("Interpolate"))
                key = "Interpolate";
            else if (key.equals("W") || key.equals("Width"))
                key = "Width";
            else
                key = null;
            // A recognised key whose value is null is skipped as well.
            value = i.getObject();
            if (key != null && value != null)
                idict.put(key, value);
        }
        if (!idict.containsKey("Width") || !idict.containsKey("Height") || // ColorSpace and BitsPerComponent aren't required for an ImageMask
            !(idict.containsKey("ImageMask") || (idict.containsKey("ColorSpace") && idict.containsKey("BitsPerComponent")))) {
            // The message prints the normalised dictionary, so dropped keys do not appear in it.
            throw new IllegalStateException("Incomplete Inline-image description: " + idict);
        }
        // idx counts leading bytes dropped from data: one when the data starts with CR or LF and
        // the first filter is DCT, zero otherwise.
        int idx = 0;
        value = idict.get("Filter");
        // Only the first filter of a filter array is checked.
        if (value instanceof PDFArray)
            value = (PDFObject)((PDFArray)value).get(0);
        // data[0] is read without a length check, so data must hold at least one byte.
        if ((data[0]=='\n' || data[0]=='\r') && value instanceof PDFName) {
            String filter = ((PDFName)value).getValue();
            if (filter.equals("DCT") || filter.equals("DCTDecode"))
                idx++;
        }
        // Marks the image as inline; addFeatures reads this flag to report inline filters.
        getDictionary().putOptional("Inline", PDFBoolean.TRUE);
        // Written to the raw stream, so the bytes are stored unchanged and still encoded.
        os.getRawStream().write(data, idx, data.length-idx);
        os.close();
    }
    
    /**
     * Used for soft-mask images whose dictionary and stream are filled by the code that creates
     * them.
     */
    private PDFImage() {}
    PDFImage(PDFStream stream) {
        // Takes over an existing stream's contents through copyFrom; no validation is done.
        copyFrom(stream, false);
    }
    
    PDFImage(TiffImage image) throws IOException {
        // Same TIFF conversion the stream constructor uses, applied to one image of an already
        // parsed TIFF.
        readTiff(image);
        validate();
    }
    
    /**
     * Always sets Type and Subtype, then, unless Filter is the name JPXDecode, requires
     * BitsPerComponent of at most 8 and a ColorSpace; last, Width and Height must exist and be at
     * least 1. Failures throw IllegalArgumentException.
     */
    private void validate() {
        PDFDictionary dict = getDictionary();
        dict.put("Type", new PDFName("XObject"));
        dict.put("Subtype", new PDFName("Image"));
        // A JPXDecode image may leave out BitsPerComponent and ColorSpace, as readJpx does when
        // the file's depth varies between components.
        if (!dict.containsKey("Filter") || !(dict.getName("Filter").equalsName("JPXDecode"))) {
            if (!dict.containsKey("BitsPerComponent")) {
                throw new IllegalArgumentException("Can't determine BitsPerComponent");
            }
            // 16-bit data is rejected here; readPng, for example, throws on 16-bit PNGs before
            // reaching this point.
            if (dict.getNumber("BitsPerComponent").intValue() > 8) {
                throw new IllegalArgumentException("BitsPerComponent can't be greater than 8 (currently " + dict.getNumber("BitsPerComponent"));
            }
            PDFColorSpace pcs = (PDFColorSpace)dict.get("ColorSpace");
            if (pcs == null) {
                throw new IllegalArgumentException("Can't determine ColorSpace");
            }
            // Indexed and Separation spaces are both replaced by CalGray; for Separation the
            // Decode [1 0] maps a sample of 0 to gray 1, white, and full tint to black.
            if (pcs.isIndexed()) {
                dict.put("ColorSpace", PDFColorSpace.create(CalGrayColorSpace.getInstance()));
            } else if (pcs.isSeparation()) { 
                dict.put("ColorSpace", PDFColorSpace.create(CalGrayColorSpace.getInstance()));
                PDFArray decode = new PDFArray(2);
                decode.add(PDFNumber.valueOf(1));
                decode.add(PDFNumber.valueOf(0));
                dict.put("Decode", decode);
            }
        }
        if (!dict.containsKey("Width")) {
            throw new IllegalArgumentException("Can't determine Width");
        }
        if (!dict.containsKey("Height")) {
            throw new IllegalArgumentException("Can't determine Height");
        }
        // Sizes are truncated to int before the test, so a Width of 0.5 counts as 0 and is
        // rejected.
        if (dict.getNumber("Width").intValue() < 1) {
            throw new IllegalArgumentException("Width must be greater than zero");
        }
        if (dict.getNumber("Height").intValue() < 1) {
            throw new IllegalArgumentException("Height must be greater than zero");
        }
    }

    /**
     * Return the width of the image, in points (1/72&quot;). This is the 
     * same as <tt>getPixelWidth() * 72 / getDPIX()</tt>.
     * @return the width of the image
     */
    public float getWidth() { return (float)((getDictionary().getNumber("Width").doubleValue() * 72f) / getDPIX()); }
    
    /**
     * Return the height of the image, in points (1/72&quot;). This is the 
     * same as <tt>getPixelHeight() * 72 / getDPIY()</tt>.
     * @return the height of the image
     */
    public float getHeight() { return (float)((getDictionary().getNumber("Height").doubleValue() * 72f) / getDPIY());  }

    /**
     * Return the width of the image in pixels (including any mask).
     * @return the width of the image
     */
    public int getPixelWidth() {
        // A Mask or SMask image can be wider than the image; the larger width is returned. Mask is
        // checked first, SMask only when Mask is absent, and a Mask array (colour key) does not
        // count.
        int width = getDictionary().getNumber("Width").intValue();
        PDFObject mask = getDictionary().get("Mask");
        if (mask == null)
            mask = getDictionary().get("SMask");
        if (mask instanceof PDFImage)
            width = Math.max(width, ((PDFImage)mask).getDictionary().getNumber("Width").intValue());
        return width;
    }
    
    /**
     * Return the height of the image in pixels (including any mask).
     * @return the height of the image
     */
    public int getPixelHeight() { 
        // Same rule for height: an image 100 pixels high with a 200-pixel-high SMask gives 200.
        int height = getDictionary().getNumber("Height").intValue();
        PDFObject mask = getDictionary().get("Mask");
        if (mask == null)
            mask = getDictionary().get("SMask");
        if (mask instanceof PDFImage)
            height = Math.max(height, ((PDFImage)mask).getDictionary().getNumber("Height").intValue());
        return height;
    }
    
    /**
     * Get the horizontal resolution of the image, in dots per inch.
     * Note although this method returns a <tt>double</tt>, the value is stored as a float
     * @return the resolution of the image in dots (or pixels) per inch
     */
    public double getDPIX() {
        PDFNumber dpiX = (PDFNumber)(getDictionary().getObject("DPIX"));
        // A missing value, or one at or below 1, falls back to 72, so getWidth then treats pixels
        // as points; 300 pixels at DPIX 150 is 144 points wide, and with no DPIX it is 300 points.
        return (dpiX==null || dpiX.doubleValue() <= 1) ? 72 : dpiX.doubleValue();
    }

    /**
     * Get the vertical resolution of the image, in dots per inch.
     * Note although this method returns a <tt>double</tt>, the value is stored as a float
     * @return the resolution of the image in dots (or pixels) per inch
     */
    public double getDPIY() {
        PDFNumber dpiY = (PDFNumber)(getDictionary().getObject("DPIY"));
        // Same fallback to 72 as getDPIX.
        return (dpiY==null || dpiY.doubleValue() <= 1) ? 72 : dpiY.doubleValue();
    }

    /** 
     * Set the XML metadata associated with this PDFImage. 
     * @param metadata the xml metadata, or null
     */
    public void setMetaData(String metadata) {
        // Delegates to the dictionary, which holds the metadata for this image.
        getDictionary().setMetaData(metadata);
    }

    /** 
     * Get the XML metadata associated with this PDFImage, if any has been set. 
     */
    public Reader getMetaData() throws IOException {
        // Delegates to the dictionary.
        return getDictionary().getMetaData();
    }

    /**
     * Close this image.
     */
    public void close() {
        // Only an image with no owner is discarded; one attached to an owner is left as it is.
        if (getOwner() == null) {
            discard();
        }
    }
    
    /** Return the PDF ColorSpace of this image */
    PDFColorSpace getColorSpace() {
        // The entry is cast, so it must be a PDFColorSpace or absent.
        return (PDFColorSpace)getDictionary().get("ColorSpace");
    }

    /**
     * Fills Width and Height only when Width is missing: they become the BBox width and height, or
     * 0 without a BBox. BBox [10 20 110 70] gives Width 100 and Height 50.
     */
    void initDimensions() {
        if (!getDictionary().containsKey("Width")) {
            PDFArray bbox = getDictionary().getArray("BBox");
            if (bbox == null) {
                getDictionary().put("Width", PDFNumber.valueOf(0));
                getDictionary().put("Height", PDFNumber.valueOf(0));
            } else {
                getDictionary().put("Width", PDFNumber.valueOf(bbox.getNumber(2).doubleValue() - bbox.getNumber(0).doubleValue()));
                getDictionary().put("Height", PDFNumber.valueOf(bbox.getNumber(3).doubleValue() - bbox.getNumber(1).doubleValue()));
            }
        }
    }

    /**
     * Copies a JPEG file into the stream nearly unchanged, marker segment by marker segment, while
     * reading size, depth, colour space, resolution and metadata from it. Each kept segment is
     * copied from pos to end; the loop stops after the start-of-scan marker, whose segment and all
     * compressed data after it are copied up to the end of the input. The result is tagged
     * DCTDecode, so nothing is re-encoded.
     */
    private void readJpeg(SeekableInputStream in) throws IOException {
        // Zero means no Adobe APP14 segment was seen; otherwise it holds that segment's transform
        // byte plus one.
        int adobe = 0;
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary dict = getDictionary();
        ColorSpace cs = null;
        // ICC profile chunks from APP2 segments, stored by sequence number minus one.
        InputStream[] iccblocks = null;
        OutputStream rawos = os.getRawStream();
        int type;
        
        long pos = in.tell();
        do {
            type = in.readUShort();
            boolean output = true;
            // For markers with a length field end = pos + 2 + length, since the length counts its
            // own two bytes but not the marker: a marker at 20 with length 16 ends at 38. RST
            // (FFD0 to FFD7), SOI (FFD8) and FF01 have no length and span just their two marker
            // bytes.
            long end = pos + 2;
            if (type == 0xffda) {
                end = -1; // Start of scan - copy until the end of the stream
            } else if (type != 0xff01 && type != 0xffda && (type < 0xffd0 || type > 0xffd8)) {
                end += in.readUShort();
            }
            
            // FFC0 to FFC2 are baseline, extended and progressive frame headers: sample precision,
            // then height and width as 16-bit values, then the component count.
            if (type >= 0xffc0 && type <= 0xffc2) { // Start of Frame
                dict.put("BitsPerComponent", PDFNumber.valueOf(in.readeof()));
                dict.put("Height", PDFNumber.valueOf(in.readShort()));
                dict.put("Width", PDFNumber.valueOf(in.readShort()));
                int ncomp = in.readeof();
                // The ICC profile is assembled at the frame header from the APP2 chunks seen
                // before it; any missing chunk abandons the profile with a warning.
                if (iccblocks != null) {
                    Vector vv = new Vector(iccblocks.length);
                    for(int ii=0;ii<iccblocks.length;ii++) {
                        if (iccblocks[ii] == null) {
                            PDF.log.warning("IM2", "Unable to extract ICC profile from JPEG: Missing " + ii + "/" + iccblocks.length);
                            vv = null;
                            break;
                        }
                        vv.add(iccblocks[ii]);
                    }
                    if (vv != null) {
                        InputStream is = new SequenceInputStream(vv.elements());
                        try {
                            ICC_Profile p = ICC_Profile.getInstance(is);
                            cs = new ICC_ColorSpace(p);
                        } catch(Throwable e) {
                            PDF.log.warning("IM2", "Unable to extract ICC profile from JPEG", e);
                        } finally {
                            try {
                                is.close();
                            } catch(IOException e) {}
                        }
                    }
                }
                // Without a usable profile the component count picks the space: 1 gives CalGray, 3
                // DeviceRGB, any other count CMYK.
                if (cs == null) {
                    if (ncomp == 1)
                        cs = CalGrayColorSpace.getInstance();
                    else if (ncomp == 3)
                        cs = PDFColorSpace.DEVICE_RGB;
                    else
                        cs = CMYKColorSpace.getInstance();
                }
                dict.putOptional("NumComponents", PDFNumber.valueOf(cs.getNumComponents()));
            } else if (type >= 0xffe0 && type <= 0xffef) {
                // Application segments are left out of the copy unless recognised below as JFIF or
                // Adobe; XMP goes into the dictionary and ICC data into the colour space instead.
                output = false;
                if (type == 0xffe0 && in.readZeroString(null).equals("JFIF")) { // JFIF header
                    in.readUShort(); // Skip version
                    // Units byte 2 means dots per centimetre, multiplied by 2.54: 118 per cm gives
                    // about 300 DPI. Other unit values store the numbers unchanged.
                    float div = (in.read() == 2) ? 2.54f /* cm */ : 1;
                    dict.putOptional("DPIX",PDFNumber.valueOf(in.readUShort()*div));
                    dict.putOptional("DPIY",PDFNumber.valueOf(in.readUShort()*div));
                    output = true;
                } else if (type == 0xffee && in.readFixedString(5,null).equals("Adobe")) { // Needed to check YCCK/CMYK
                    in.readUShort(); // Skip version
                    in.readUShort(); // flags0
                    in.readUShort(); // flags1
                    // The Adobe transform byte plus one, so 3 means transform value 2.
                    adobe = in.readeof() + 1;
                    output = true;
                } else if (type == 0xffe1 && in.readZeroString(null).equals("http://ns.adobe.com/xap/1.0/")) {
                    // The XMP packet runs from just after the namespace string to the end of the
                    // segment.
                    byte[] metadata = new byte[(int)(end-in.tell())];
                    for(int q=0;q<metadata.length;) {
                        int r = in.read(metadata, q, metadata.length-q);
                        if (r < 0)
                            break;
                        q += r;
                    }
                    dict.putXMP(metadata);
                } else if (type == 0xffe2 && in.readZeroString(null).equals("ICC_PROFILE")) { // ICC Color data (hopefully)
                    // Chunk sequence numbers are 1-based, so the first chunk lands at index 0; the
                    // total count sizes the array when the first chunk is seen.
                    int block = in.read()-1;
                    int blockss = in.read();
                    if (iccblocks == null && blockss > 0) {
                        iccblocks = new InputStream[blockss];
                    }
                    long blocklen = end-in.tell();
                    // A chunk with an out-of-range sequence number or a negative length is skipped
                    // with a warning.
                    if (iccblocks != null && block >= 0 && block < iccblocks.length && blocklen >= 0) {
                        byte[] blockdata = new byte[(int)blocklen];
                        in.read(blockdata);
                        iccblocks[block] = new ByteArrayInputStream(blockdata);
                    } else {
                        PDF.log.warning("IM2", "Unable to extract ICC profile from JPEG: Invalid block " + (block+1) + "/" + blockss);
                    }
                }
            }
            // Kept segments are rewound and copied whole, marker included; for the scan, -1 copies
            // to the end of the input.
            if (output) {
                in.seek(pos);
                in.writeTo(rawos, end<0 ? -1 : end-pos);
            } else {
                // Dropped segments are skipped by seeking to their end.
                in.seek(end);
            }
            // The next marker starts where this segment ended.
            pos = end;
        } while (type != 0xffda);
        int ncolors = cs.getNumComponents();
        // An Adobe segment with four colour components adds a Decode pair [1 0] per component,
        // inverting the CMYK values: [1 0 1 0 1 0 1 0].
        if (adobe != 0 && ncolors == 4) {     
            PDFArray arr = new PDFArray(ncolors * 2);
            for(int i=0;i<ncolors;i++) {
                arr.add(PDFNumber.valueOf(1));
                arr.add(PDFNumber.valueOf(0));
            }
            dict.put("Decode", arr);
        }
        // Transform value 2 adds ColorTransform 1 in a parameter dictionary.
        if (adobe == 3) {
            PDFDictionary dictParms = new PDFDictionary();
            dictParms.put("ColorTransform", PDFNumber.valueOf(1));
            dict.put("DecodeParams", dictParms);
        }
        dict.put("ColorSpace", PDFColorSpace.create(cs));
        dict.put("Filter", new PDFName("DCTDecode"));
        // DCT data must be 8 bits per sample; other depths are rejected after the stream has been
        // written but before it is closed.
        if (getDictionary().getNumber("BitsPerComponent").intValue() != 8) {
            throw new IOException("JPEG Image must be 8bpp not " + getDictionary().getNumber("BitsPerComponent") + "bpp");
        }
        os.close();
    }
    
    /**
     * Reads PNG chunks until IEND, gathering header, colour, gamma, chromaticity, transparency,
     * resolution and palette data. When the image is not interlaced, not 1-bit and has no alpha,
     * the zlib data of the IDAT chunks is copied unchanged and tagged FlateDecode with predictor
     * 15. Otherwise all IDAT chunks are inflated, unfiltered, de-interlaced when needed, and split
     * into colour samples and an alpha soft mask.
     */
    private void readPng(BackedInputStream in) throws IOException {
        int colortype = 0;
        int interlace = 0;
        boolean srgb = false;
        boolean icc = false;
        PDFImage transimage = null;
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary dict = getDictionary();
        float[] calrgbgamma = PDFColorSpace.DEFAULT_CAL_RGB.gamma();
        float[] calrgbwhitepoint = PDFColorSpace.DEFAULT_CAL_RGB.whitePoint();
        float[] calrgbmatrix = PDFColorSpace.DEFAULT_CAL_RGB.matrix();
        // Collects IDAT chunks as sub-streams when the data must be decoded here; null means IDAT
        // is copied raw.
        Vector compressed = new Vector();
        ColorSpace cs = null;
        // palette receives the tRNS alpha bytes of a palette image, one per entry, and trns
        // receives the PLTE RGB triples.
        byte[] palette = null;
        byte[] trns = null;
        // Skips the 8-byte signature; each chunk is a length, a type, the data and a CRC.
        in.seek(8);
        int type;
        do {
            int len = in.readInt();
            type = in.readInt();
            // Chunk types are compared as four ASCII bytes read as one big-endian int.
            if (type == 0x49484452 /*IHDR*/) {
                dict.put("Width", PDFNumber.valueOf(in.readInt()));
                dict.put("Height", PDFNumber.valueOf(in.readInt()));
                int bpc = in.readeof();
                colortype = in.readeof();
                int compression = in.readeof(); // 0=zip method
                int filter = in.readeof(); // 0=PNG filter set
                interlace = in.readeof(); // 0=none, 1=ADAM7
                if (compression != 0) {
                    throw new IOException("Unknown compression scheme " + compression);
                } else if (filter != 0) {
                    throw new IOException("Unknown filter scheme " + filter);
                } else if (bpc > 8) {
                    throw new IOException("PNG Image cannot be 16bpp");
                } else if (interlace != 0 && interlace != 1) {
                    throw new IOException("Unknown interlace method " + interlace);
                }
                dict.put("BitsPerComponent", PDFNumber.valueOf(bpc));
                // Colour-type bit 4 marks an alpha channel (types 4 and 6), whose samples go to a
                // separate soft mask.
                if ((colortype & 4) != 0) { // alpha=1
                    transimage = new PDFImage();
                }
                // The raw copy with a predictor needs a non-interlaced stream with no alpha to
                // split off; 1-bit data is also decoded here.
                if (interlace == 0 && bpc != 1 && transimage == null) {
                    compressed = null; // not interlaced and no alpha, so the raw data can be used with a PNG predictor
                }
                // Types 0 and 4 are gray; 2, 3 and 6 start as RGB, and type 3 is later wrapped in
                // an Indexed space built from PLTE.
                if (colortype == 0 || colortype == 4) { // Gray or Gray-Alpha
                    cs = CalGrayColorSpace.getInstance();
                } else {
                    cs = PDFColorSpace.DEVICE_RGB;
                }
            } else if (type == 0x70485973 /*pHYs*/) {
                // pHYs gives pixels per unit; unit 1 is the metre, and dividing by 39.37 inches
                // per metre gives DPI, so 2835 per metre becomes 72.
                int x = in.readInt();
                int y = in.readInt();
                if (in.readeof() == 1) {
                    dict.putOptional("DPIX", PDFNumber.valueOf((int)(x/39.37)));
                    dict.putOptional("DPIY", PDFNumber.valueOf((int)(y/39.37)));
                }
            } else if (type == 0x69434350 /*iCCP*/) {
                String profilename = in.readZeroString(null);
                if (in.readeof() == 0) { // deflate method
                    InputStream is = null;
                    // The sub-stream covers the compressed profile: the chunk length minus the
                    // name, its terminating zero and the method byte.
                    BackedInputStream sub = in.createSubStream(in.tell(),len-2-profilename.length());
                    try {
                        is = new InflaterInputStream(sub, new Inflater(false));
                        ICC_Profile p = ICC_Profile.getInstance(is);
                        cs = new ICC_ColorSpace(p);
                        // icc keeps later gAMA and cHRM chunks from replacing an embedded profile.
                        icc = true;
                    } catch(Throwable e) {
                        PDF.log.warning("IM1", "Unable to extract ICC profile from PNG", e);
                    } finally {
                        if(is != null) {
                            try {
                                is.close();
                            } catch(IOException e) {
                            }
                        }
                    }
                }
                // Skips the profile bytes whether or not they were decoded, leaving the position
                // at the CRC.
                in.skip(len-2-profilename.length());
            } else if (type == 0x74524e53 /*tRNS*/) {
                // For palette images tRNS holds one alpha byte per entry. Entries with alpha 0
                // become single-index Mask ranges, so entries 0 and 5 give [0 0 5 5]; any alpha
                // other than 0 or 255 switches to decoding with a soft mask, and the Mask array is
                // then not stored.
                if (colortype==3) { // Palette data - indexed
                    palette = new byte[len];
                    in.readFully(palette);
                    PDFArray mask = new PDFArray(4);
                    // The scan stops at the first partial alpha.
                    for(int i=0;i<len && transimage==null;i++) {
                        if (palette[i]==0) {
                            mask.add(PDFNumber.valueOf(i));
                            mask.add(PDFNumber.valueOf(i));
                        } else if (palette[i] != (byte)255) {
                            // A fresh compressed vector forces IDAT to be inflated and decoded,
                            // since alpha has to be looked up per pixel.
                            compressed = new Vector();
                            transimage = new PDFImage();
                        }
                    }
                    if (transimage==null) {
                        // With only 0 and 255 alphas the table is no longer needed; a null palette
                        // later means no soft mask is built from it.
                        palette = null;
                        dict.put("Mask", mask);
                    }
                    
                } else {
                    // For gray and RGB, tRNS gives one 16-bit value per component, stored as a
                    // colour-key range of that single value: gray 0 gives Mask [0 0].
                    PDFArray mask = new PDFArray(cs.getNumComponents());
                    for(int i=0;i<cs.getNumComponents();i++) {
                        int v = in.readUShort();
                        mask.add(PDFNumber.valueOf(v));
                        mask.add(PDFNumber.valueOf(v));
                    }
                    dict.put("Mask", mask);
                }
            } else if (type == 0x73524742 /*sRGB*/) {
                // Marks sRGB so the colour space becomes Java's sRGB after the chunk loop,
                // replacing any profile, gAMA or cHRM space.
                srgb = true;
                in.skip(len);
            } else if (type==0x67414d41 /*gAMA*/) {
                // gAMA stores the encoding gamma times 100000; its reciprocal is the decoding
                // gamma, so 45455 gives about 2.2.
                float g = 1 / (in.readInt() / 100000f);
                calrgbgamma = new float[] { g, g, g };
                // Without an ICC profile, gamma turns the space into CalRGB or CalGray with the
                // current white point and matrix; cs has to be set already, which IHDR does when
                // it comes first.
                if (!icc) {
                    if (cs.getNumComponents()==3)
                        cs = new CalRGBColorSpace(calrgbwhitepoint, null, calrgbmatrix, calrgbgamma);
                    else if (cs.getNumComponents()==1)
                        cs = new CalGrayColorSpace(calrgbwhitepoint, null, g);
                }
            } else if (type==0x6348524d /*cHRM*/ && !(cs instanceof CalGrayColorSpace)) {
                // Chromaticities of the white point and the three primaries, each stored times
                // 100000.
                float wx = in.readInt() / 100000f;
                float wy = in.readInt() / 100000f;
                float rx = in.readInt() / 100000f;
                float ry = in.readInt() / 100000f;
                float gx = in.readInt() / 100000f;
                float gy = in.readInt() / 100000f;
                float bx = in.readInt() / 100000f;
                float by = in.readInt() / 100000f;
                // Derives the XYZ of each primary from its xy chromaticity: Ya, Yb and Yc are the
                // primaries' luminances solved against the white point, and each X is Y times x/y
                // and each Z is Y times (1-x-y)/y.
                float denom = wy*((gx-bx)*ry - (rx-bx)*gy + (rx-gx)*by);
                float Ya = ry * (((gx-bx)*wy - (wx-bx)*gy + (wx-gx)*by) / denom);
                float Xa = Ya*(rx/ry);
                float Za = Ya * ((1-rx)/ry - 1);
                float Yb = -gy *(((rx-bx)*wy - (wx-bx)*ry + (wx-rx)*by) / denom);
                float Xb = Yb*(gx/gy);
                float Zb = Yb * ((1-gx)/gy - 1);
                float Yc = by * (((rx-gx)*wy - (wx-gx)*ry + (wx-rx)*gy) / denom);
                float Xc = Yc*(bx/by);
                float Zc = Yc * ((1-bx)/by - 1);
                // The white point is the sum of the three primaries, normalised so Y is 1.
                calrgbwhitepoint = new float[] {
                    (Xa+Xb+Xc)/(Ya+Yb+Yc),1,(Za+Zb+Zc)/(Ya+Yb+Yc)
                };
                calrgbmatrix = new float[] {
                    Xa,Ya,Za,
                    Xb,Yb,Zb,
                    Xc,Yc,Zc
                };
                // cHRM changes only three-component spaces, and only without an ICC profile; a
                // gamma from an earlier gAMA is kept.
                if (!icc && cs.getNumComponents()==3)
                    cs = new CalRGBColorSpace(calrgbwhitepoint, null, calrgbmatrix, calrgbgamma);
            } else if (type == 0x504c5445 /*PLTE*/) {
                // PLTE RGB triples, three bytes per entry.
                trns = new byte[len];
                in.readFully(trns);
            } else if (type == 0x49444154 /*IDAT*/) {
                // In the decoding path each IDAT chunk is kept as a sub-stream to be inflated in
                // sequence later; in the raw path it is copied straight to the stream.
                if (compressed!=null) {
                    compressed.add(in.createSubStream(in.tell(), len));
                    in.skip(len);
                } else {
                    in.writeTo(os.getRawStream(), len);
                }
            } else {
                in.skip(len);
            }
            // CRCs are read and not checked.
            in.readInt(); // Skip CRC
        } while (type != 0x49454e44 /*IEND*/);
        if (srgb) {
            cs = Color.red.getColorSpace();
        }
        // A PLTE turns the base space into Indexed with one entry per RGB triple: 48 bytes give 16
        // entries.
        if (trns != null) {
            cs = new IndexedColorSpace(cs, trns.length / 3, trns);
        }
        dict.put("ColorSpace", PDFColorSpace.create(cs));
        boolean hasalpha = false;
        if (compressed != null) {
            // The IDAT chunks together form one zlib stream, so they are joined before inflating.
            InputStream sis = new SequenceInputStream(compressed.elements());
            Inflater inflater = new Inflater();
            InputStream is = new InflaterInputStream(sis, inflater);
            int nc = cs.getNumComponents();
            dict.putOptional("NumComponents", PDFNumber.valueOf(nc));
            int dbpc = dict.getNumber("BitsPerComponent").intValue();
            // bpr is bits per row: width times depth times samples per pixel, counting the alpha
            // sample only for gray or RGB with alpha. RGBA at 8 bits and width 10 gives 320 bits,
            // rbpr 40 bytes and bpp 4.
            int bpr = dict.getNumber("Width").intValue() * dbpc * (nc + ((palette==null && transimage!=null) ? 1 : 0));
            int rowct = dict.getNumber("Height").intValue();
            int bpps = dbpc * (nc + ((palette==null && transimage!=null) ? 1 : 0));
            // bpp is bytes per whole pixel, at least 1, the distance the Sub, Average and Paeth
            // filters look back.
            int bpp = (bpps + 7) >> 3;
            int rbpr = (bpr + 7) >> 3;
            byte[] out = new byte[rbpr];
            // out and prior are swapped after each row, so prior always holds the previous
            // unfiltered row and starts as zeros.
            byte[] prior = new byte[rbpr];
            /*
             * For bpp, the definition is
             * 8 * sample_count * ( bits_per_component + (alpha ? 1 : 0))
             * but we can restrict it to a byte multiple actually used
             */
            if (interlace == 1) {
                // The de-interlaced image is laid out like PNG rows, each preceded by a zero byte
                // that is later read as filter 0 (None), so the main loop reads it like a
                // non-interlaced stream.
                byte[] il = new byte[(rbpr+1)*rowct];
                int columns = dict.getNumber("Width").intValue();
                // Adam7: seven passes, each a sub-image on the grid given by the interlace tables.
                for (int pass=0; pass<7; pass++) {
                    int irs = interlaceRowStep[pass];
                    int ics = interlaceColStep[pass];
                    int iys = interlaceColStart[pass];
                    int iym = interlaceRowStart[pass];
                    // irpc is the pixel count per row in this pass, rounded up: width 10 in the
                    // pass starting at column 4 with step 8 gives (10-4+7)/8 = 1.
                    int irpc = (columns - iys + (ics-1)) / ics;
                    int ibpr = ((irpc * bpps) + 7) >> 3;
                    // Each pass is filtered separately, so its first row has an all-zero prior
                    // row.
                    for (int i=0; i<ibpr; i++)
                        prior[i] = 0;
                    int xoff = iys * bpp;
                    for (int y=iym; y<rowct; y+=irs) {
                        unfilterPngRow(is,out,prior,ibpr,bpp,y,rowct);
                        for (int xi = 0; xi < ibpr; xi+=bpp) {
                            for (int bb=0; bb<bpp; bb++) {
                                // Byte bb of the pixel at xi/bpp within the pass goes to the
                                // column start plus the step times that index, one byte past the
                                // row's filter byte.
                                il[ bb + (xi * ics) + (y * (rbpr+1)) + xoff + 1] = out[bb+xi]; 
                            }
                        }
                        byte[] tmp = prior;
                        prior = out;
                        out = tmp;
                    }
                }
                // Reset the prior row before reading the de-interlaced data
                for (int i=0; i<prior.length; i++) {
                    prior[i] = 0;
                }
                is = new ByteArrayInputStream(il);
            }
            
            // Soft-mask samples are written only when an alpha source was found, from the colour
            // type or from the palette.
            PDFStreamWriter tos = transimage==null ? null : new PDFStreamWriter(transimage);
            /* PNG rows have predictor bytes. Start of every row is
             * 0 = None     The Recon(x) function is a no-op 
             * 1 = Sub
             * 2 = Up
             * 3 = Average
             * 4 = Paeth
             */
            for(int y=0;y<rowct;y++) {
                unfilterPngRow(is,out,prior,out.length,bpp,y,rowct);
                if (palette==null && transimage!=null) { // Color plus alpha: split the alpha channel into the soft mask
                    // Each pixel is nc colour bytes followed by one alpha byte, as laid out for
                    // 8-bit samples; any alpha below 255 sets hasalpha.
                    for(int p=0;p<out.length;) {
                        os.write(out, p, nc);
                        p += nc;
                        byte v = out[p++];
                        tos.write(v);
                        boolean solid = (v & 0xff) == 0xff;
                        hasalpha |= !solid;
                    }
                } else {
                    // Gray or RGB samples, or palette indices, are written unchanged.
                    os.write(out);
                    if (palette != null) {
                        // For a palette with alpha, each pixel's index is taken from the row and
                        // looked up in the tRNS table, giving one 8-bit alpha byte per pixel.
                        int mask = (1 << dbpc) - 1;
                        for(int p=0;p<bpr;p+=dbpc) {
                            // For 8-bit indices p is a multiple of 8, so pos is 0 and pp becomes
                            // the whole index byte masked by 0xff.
                            int pp = out[p/8];
                            {
                                int pos = p % 8;
                                pp = (pp & (mask << pos)) >> pos;
                            }
                            int alpha = pp<palette.length ? palette[pp] : 0xff; // shouldn't be pp<, but allow for bad TRNS data
                            tos.write((byte)alpha);
                            hasalpha |= alpha != 0xff;
                        }
                    }
                }
                byte[] tmp = prior;
                prior = out;
                out = tmp;
            }
            if (tos!=null) {
                tos.close();
            }
            // Closing the joined stream and ending the Inflater release the input and the
            // inflater's native resources.
            sis.close();
            inflater.end();
        } else {
            // Raw path: the stored zlib data and PNG row filters are undone by the reader through
            // FlateDecode with predictor 15, the per-row PNG predictors; Colors, BitsPerComponent
            // and Columns give it the row layout.
            dict.put("Filter", new PDFName("FlateDecode"));
            PDFDictionary parms = new PDFDictionary();
            parms.put("Predictor", PDFNumber.valueOf(15));
            parms.put("Colors", PDFNumber.valueOf(cs.getNumComponents()));
            parms.put("BitsPerComponent", dict.getNumber("BitsPerComponent"));
            parms.put("Columns", dict.getNumber("Width"));
            dict.put("DecodeParms", parms);
        }
        // The soft mask is kept only when some alpha was below 255; otherwise transimage is simply
        // not linked.
        if (transimage != null && hasalpha) {
            PDFDictionary tdict = transimage.getDictionary();
            tdict.put("Width", dict.get("Width"));
            tdict.put("Height", dict.get("Height"));
            // A palette alpha table yields one byte per pixel, hence depth 8; an alpha channel
            // keeps the image's own depth.
            if (palette == null) {
                tdict.put("BitsPerComponent", dict.get("BitsPerComponent"));
            } else {
                tdict.put("BitsPerComponent", PDFNumber.valueOf(8));
            }
            tdict.put("ColorSpace", PDFColorSpace.create(CalGrayColorSpace.getInstance()));
            transimage.validate();
            dict.put("SMask", transimage);
        }
        os.close();
    }

    /**
     * Reads one PNG row, a filter-type byte then rbpr bytes, and reverses the filter in place.
     * prior is the already unfiltered row above and bpp is the byte distance to the same sample of
     * the pixel on the left; bytes before the row start count as 0. Filter 0 leaves the bytes as
     * read, and values above 4 throw with the row number.
     */
    private static void unfilterPngRow(InputStream in, byte[] out, byte[] prior, int rbpr, int bpp, int y, int rowct) throws IOException {
        int filter = in.read();
        int read=0;
        // A read may return fewer bytes than asked, so it repeats until the row is full.
        do {
            read += in.read(out,read,rbpr-read);
        } while(read!=rbpr);
        if (filter != 0) {
            if (filter == 1) { // Sub
                // Sub adds the byte bpp positions back, already reconstructed because the loop
                // runs left to right; the first bpp bytes stay as they are.
                for(int xi=bpp;xi<rbpr;xi++) {
                    out[xi] = (byte)(out[xi] + out[xi - bpp]);
                }
            } else if (filter == 2) { // Up
                // Up adds the byte above from the previous row.
                for(int xi=0;xi<rbpr;xi++) {
                    out[xi] = (byte)(out[xi] + prior[xi]);
                }
            } else if (filter == 3) { // Average
                // Average adds the floor of the mean of left and above as unsigned values: left
                // 200 and above 101 add 150.
                for(int xi=0;xi<rbpr;xi++) {
                    int sub = (xi < bpp) ? 0 : (out[xi - bpp] & 0xff);
                    int up = (prior[xi]  & 0xff);
                    out[xi] = (byte)(out[xi] + ((sub + up) >> 1));
                }
            } else if (filter == 4) { // Paeth
                // Paeth predicts from left a, above b and upper-left c: p = a+b-c, and whichever
                // of a, b, c is nearest p is added. With a=10, b=20, c=15, p is 15 and the
                // distances are 5, 5 and 0, so c is used.
                for(int xi=0;xi<rbpr;xi++) {
                    int a = (xi < bpp) ? 0 : (out[xi - bpp] & 0xff);
                    int b = (prior[xi]  & 0xff);
                    int c = (xi < bpp) ? 0 : (prior[xi - bpp] & 0xff);
                    int p = a + b - c;
                    int pa = p - a;
                    if (pa < 0)
                        pa = -pa;
                    int pb = p - b;
                    if (pb < 0)
                        pb = -pb;
                    int pc = p - c;
                    if (pc < 0)
                        pc = -pc;
                    // Ties go to a first, then b, then c.
                    int pr = (pa <= pb && pa <= pc) ? a : ((pb <= pc) ? b : c);
                    // The cast to byte makes the sum wrap modulo 256.
                    out[xi] = (byte)((int)out[xi] + pr);
                }
            } else {
                throw new IOException("Unknown PNG filter '" + filter + "' on row " + y + "/" + rowct);
            }
        }
    }
    /**
     * Adam7 tables, one entry per pass: start row and start column, then row step and column step.
     * Pass 0 takes every 8th pixel of every 8th row from the top-left corner; pass 6 takes every
     * pixel of the odd rows.
     */
    private final static byte[] interlaceRowStart = { 0, 0, 4, 0, 2, 0, 1 };
    private final static byte[] interlaceColStart = { 0, 4, 0, 2, 0, 1, 0 };
    private final static byte[] interlaceRowStep = { 8, 8, 8, 4, 4, 2, 2 };
    private final static byte[] interlaceColStep = { 8, 8, 4, 4, 2, 2, 1 };

    /**
     * Reads the first image of a GIF. It skips the header and extension blocks, keeps the global
     * or local colour table as an Indexed RGB space, joins the LZW data sub-blocks and decodes
     * them to 8-bit palette indices. Non-interlaced output streams straight to the encoded stream;
     * interlaced data is decoded fully and its rows reordered first. A transparent index from a
     * graphic control extension becomes a one-entry colour-key Mask.
     */
    private void readGif(BackedInputStream in) throws IOException {
        byte[] palette = null;
        // GIF numbers are little-endian.
        in.setBigEndian(false);
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary dict = getDictionary();
        dict.putOptional("NumComponents", PDFNumber.valueOf(1));
        in.skip(3); // GIF
        in.skip(3); // 87a or 89a
        in.readUShort(); // width
        in.readUShort(); // height
        int flags = in.readeof();
        boolean globalTable = (flags & 0x80) != 0;
        int globpc = (flags & 0x07);
        in.readeof(); // background color
        in.readeof(); // pixel aspect ratio
        int transparent = -1;
        if (globalTable) {
            // The table has 2 << n entries for the low three flag bits n, three bytes each: n=7
            // gives 256 entries and 768 bytes.
            palette = new byte[(2 << globpc)*3];
            in.readFully(palette);
        }
        int id;
        // 0x21 starts an extension: a label, then sub-blocks of a length byte and data, ended by a
        // zero length.
        while((id = in.readeof())==0x21) {
            int ext = in.readeof();
            int size = in.readeof();
            // Graphic control extension: packed flags, delay, transparent index, then the next
            // sub-block length, normally 0.
            if (ext == 0xf9) {
                int flag = in.readeof();
                in.readUShort(); // delay
                boolean trans = ((flag & 0x01) == 1);
                if(trans) {
                    transparent = in.readeof();
                } else {
                    in.readeof();
                }
                size = in.readeof();
            }
            while(size > 0) {
                in.skip(size);
                size = in.readeof();
            }
        }
        // 0x2C is the image descriptor; anything else means no image follows the extensions.
        if (id != 0x2c) {
            throw new IOException("Unable to parse GIF - no Image Separator "+
                " preceding first image at " + in.tell() + " (found 0x" + Integer.toHexString(id));
        }
        in.readUShort(); // left
        in.readUShort(); // top
        dict.put("Width",  PDFNumber.valueOf(in.readUShort()));
        dict.put("Height",  PDFNumber.valueOf(in.readUShort()));

        flags = in.readeof();
        // A local colour table replaces the global one for this image.
        boolean noLocalTable = (flags & 0x80) != 0x80;
        boolean interlaced = (flags & 0x40) == 0x40;
        if (!noLocalTable) {
            palette = new byte[(2 << (flags & 7))*3];
            in.readFully(palette);
        }
        // A global or local table must have set palette by now; the entry count is its length
        // divided by 3.
        dict.put("ColorSpace", PDFColorSpace.create(new IndexedColorSpace(PDFColorSpace.DEVICE_RGB,palette.length/3,palette)));
        dict.put("BitsPerComponent", PDFNumber.valueOf(8));
        Vector data = new Vector();
        // The byte holds the LZW minimum code size; the decoder gets one bit more, the width of
        // the first codes.
        int bits = in.readeof() + 1;    // Second byte of IMAGE, minCodeSize

        int block;
        // Sub-blocks follow, each a length byte then that many bytes, ended by a zero length; a
        // negative read at end of input also stops.
        while ((block = in.read()) > 0) {
            data.add(in.createSubStream(in.tell(), block));
            in.skip(block);
        }
        InputStream lzwis = new LZWInputStream(new SequenceInputStream(data.elements()), bits, (byte)2);
        if(!interlaced) {
            // Non-interlaced indices need no reordering and are streamed from the decoder as they
            // come.
            dict.putOptional("MaximumCompression", PDFBoolean.TRUE);
            PDFObject.copyStream(lzwis, os.getEncodedStream());
        } else {
            int width = dict.getNumber("Width").intValue();
            int height = dict.getNumber("Height").intValue();
            // One byte per pixel, width times height bytes; readFully throws EOFException if the
            // decoder yields fewer.
            byte[] imageData = new byte[width*height];
            byte[] imageData2 = new byte[width*height];
            new DataInputStream(lzwis).readFully(imageData);
            // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every
            // 4th from 2, every 2nd from 1. pos counts decoded rows; for height 10 the order is 0,
            // 8, 4, 2, 6, 1, 3, 5, 7, 9.
            int pos = 0;
            for (int y = 0; y < height; y+= 8) {
                System.arraycopy(imageData, pos++ * width, imageData2, y * width, width);
            }
            for (int y = 4; y < height; y+= 8) {
                System.arraycopy(imageData, pos++ * width, imageData2, y * width, width);
            }
            for (int y = 2; y < height; y+= 4) {
                System.arraycopy(imageData, pos++ * width, imageData2, y * width, width);
            }
            for (int y = 1; y < height; y+= 2) {
                System.arraycopy(imageData, pos++ * width, imageData2, y * width, width);
            }
            os.getEncodedStream().write(imageData2);
        }
        lzwis.close();
        // transparent stays -1 unless a graphic control extension flagged an index.
        if (transparent >= 0) {
            PDFArray arr = new PDFArray(2);
            arr.add(PDFNumber.valueOf(transparent));
            arr.add(PDFNumber.valueOf(transparent));
            dict.put("Mask", arr);
        }
        os.close();
    }
    
    /**
     * Converts one TIFF image: size, depth, resolution, colour space, palette and XMP go into the
     * dictionary, then the samples are written. Single-strip CCITT Group 4 bitonal data and data
     * the TiffImage reports as JFIF are copied still compressed; everything else is written
     * decoded, with an alpha channel split into a soft mask.
     */
    private void readTiff(TiffImage image) throws IOException {
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary dict = getDictionary();
        int ncomp = image.getNumComponents();
        // A translucent image carries an extra alpha sample, so the colour count is one less.
        if (image.isTranslucent())
            ncomp--;
        dict.putOptional("DPIX",PDFNumber.valueOf((float)image.getXResolution()));
        dict.putOptional("DPIY",PDFNumber.valueOf((float)image.getYResolution()));

        dict.put("Width", PDFNumber.valueOf(image.getWidth()));
        dict.put("Height", PDFNumber.valueOf(image.getHeight()));
        dict.put("BitsPerComponent", PDFNumber.valueOf(image.getBitsPerComponent()));
        dict.putOptional("NumComponents", PDFNumber.valueOf(ncomp));
        ColorSpace cs = image.getColorSpace();
        // A colour space whose component count differs from the samples is dropped in favour of a
        // default by count; 2 or more than 4 components throw.
        if (cs != null && cs.getNumComponents() != ncomp)
            cs = null;
        if (cs == null) {
            if (ncomp == 1)
                cs = CalGrayColorSpace.getInstance();
            else if (ncomp == 3)
                cs = PDFColorSpace.DEVICE_RGB;
            else if(ncomp == 4)
                cs = CMYKColorSpace.getInstance();
            else
                throw new IOException("Can't use TIFF image with " + ncomp + " components");
        }
        
        // A colour map makes the samples palette indices; a gray base becomes RGB because TIFF
        // colour maps hold RGB entries, and the entry count is the map length divided by 3.
        if (image.getColorMap() != null) {
            if (cs.getNumComponents() == 1)
                cs = PDFColorSpace.DEVICE_RGB;
            byte[] data = image.getColorMap();
            cs = new IndexedColorSpace(cs, data.length/3, data);
        }
        dict.put("ColorSpace", PDFColorSpace.create(cs));
        // Compression 6 and 7 are TIFF's old and new JPEG; unless the data is copied as JFIF
        // below, it is decoded and DCTDecode is only suggested.
        if (image.getCompressionType() == 6 || image.getCompressionType() == 7) { // JPEG compression
            dict.putOptional("SuggestedFilter", new PDFName("DCTDecode"));
        }
        byte[] xmp = image.getXMPMetaData();
        if (xmp != null) dict.putXMP(xmp);
        int photometric = image.getPhotoMetric();
        // Gray with photometric 0 (WhiteIsZero) gets an Invert hint so 0 shows as white.
        if (cs.getType() == ColorSpace.TYPE_GRAY && photometric == 0) { // WhiteIsZero
            dict.putOptional("Invert", PDFBoolean.TRUE);
        }
        // Photometric 4 and 8 are rejected; 6 (YCbCr) is treated as RGB (2) from here on.
        if (photometric == 4) // Transparency mask
            throw new IOException("Can't load TIFF with Transparency Mask");
        else if (photometric == 8) // CIELab
            throw new IOException("Can't load TIFF with CIEL*a*b photometrics");
        else if (photometric == 6) // YCbCr
            photometric = 2;

        boolean done = false;
        // Group 4 passthrough needs every listed condition; the single strip is copied as raw
        // CCITTFaxDecode data with K -1, pure two-dimensional coding, and Columns set to the
        // width. Setting the "RecompressImage" property forces decoding instead.
        if (image.getTagInt(Tag.Compression) == 4 && // CCITT Group 4
            image.getTagInt(Tag.BitsPerSample) == 1 && // only suitable for bitonal
            image.getTagInt(Tag.SamplesPerPixel) == 1 && // only suitable for single colour planes
            image.getTagInt(Tag.T6Options) == 0 && /* No options = regular data stream, not EOFBs */
            (photometric == 0 || photometric == 1) &&
            image.getTagIntArray(Tag.StripOffsets) != null &&
            image.getTagIntArray(Tag.StripOffsets).length == 1 && // better be single strip of data, we've no way of handing over multiple streams & RowsPerStrip
            image.getTagInt(Tag.FillOrder) != 2 && // not supported by PDF
            PDF.getPropertyManager().getProperty("RecompressImage") == null /* property to force re-encoding */
        ) {
            image.writeUncompressedSamplesTo(os.getRawStream());
            dict.put("Filter", new PDFName("CCITTFaxDecode"));
            PDFDictionary parms = new PDFDictionary();
            parms.put("K", PDFNumber.valueOf(-1));
            parms.put("Columns", PDFNumber.valueOf(image.getWidth()));
            if (photometric == 1) {
                parms.put("BlackIs1", PDFBoolean.TRUE);
            }
            dict.put("DecodeParms", parms);
            done = true;
        } else if (image.isJFIF()) {
            // JFIF data inside the TIFF is copied unchanged and decoded with DCTDecode.
            image.writeUncompressedSamplesTo(os.getRawStream());
            dict.put("Filter", new PDFName("DCTDecode"));
            done = true;
        }
        if (!done) {
            dict.putOptional("MaximumCompression", PDFBoolean.TRUE);
            // The flag pairs select colour samples only, then alpha samples only for the mask
            // below.
            image.writeSamplesTo(os.getEncodedStream(), true, false);
            if (image.isTranslucent()) {
                PDFImage alphaimage = new PDFImage();
                PDFStreamWriter alphaos = new PDFStreamWriter(alphaimage);
                PDFDictionary alphadict = alphaimage.getDictionary();
                alphadict.put("Width", getDictionary().get("Width"));
                alphadict.put("Height", getDictionary().get("Height"));
                alphadict.put("BitsPerComponent", getDictionary().get("BitsPerComponent"));
                alphadict.put("ColorSpace", PDFColorSpace.create(CalGrayColorSpace.getInstance()));
                alphadict.putOptional("MaximumCompression", PDFBoolean.TRUE);
                image.writeSamplesTo(alphaos.getEncodedStream(), false, true);
                alphaos.close();
                alphaimage.validate();
                dict.put("SMask", alphaimage);
            }
        }
        // The clip path is stored for getClipPath whichever branch wrote the samples.
        clipPath = image.getClipPath();
        os.close();
    }
    
    /**
     * Reads binary PBM (P4), PGM (P5) or PPM (P6). The header is whitespace-separated tokens, the
     * magic, width, height and, except for P4, the maximum value, with '#' comments between them;
     * a comment of the form "Filter NAME [quality]" sets encoding hints. Sample data starts right
     * after the single whitespace character that ends the last token.
     */
    private void readPnm(int type, SeekableInputStream in) throws IOException {
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary dict = getDictionary();
        int c = in.read();
    
        String mv = null;
        String widths = null;
        String heights = null;
        String white = null;
        // P4 has no maximum-value token, so white is preset and the header ends after the height.
        if (type == 4)
            white = "na";
    
        // The loop ends once every token is found or input runs out; a missing width or height
        // then fails in Integer.parseInt.
        while ((mv == null || widths == null || heights == null || white == null) && c >= 0) {
            while (c >= 0 && (c == '#' || Character.isWhitespace((char)c))) {
                while (c == '#') {
                    StringBuffer sb = new StringBuffer();
                    c = in.read();
                    while(c >= 0 && c != 13 && c != 10) {
                        sb.append((char)c);
                        c = in.read();
                    }
                    // "# Filter DCTDecode 80" sets SuggestedFilter DCTDecode and
                    // SuggestedDCTQuality 80; "# Filter FlateDecode" only sets the name.
                    // NumComponents is hinted alongside.
                    if (sb.toString().trim().startsWith("Filter ")) {
                        String s = sb.toString().trim();
                        s = sb.substring(7).trim();
                        if (s.indexOf(" ") > 0 && s.startsWith("DCTDecode")) {
                            dict.putOptional("SuggestedFilter", new PDFName("DCTDecode"));
                            dict.putOptional("SuggestedDCTQuality", PDFNumber.valueOf(Integer.parseInt(s.substring(s.indexOf(" ")).trim())));
                        } else {
                            dict.putOptional("SuggestedFilter", new PDFName(s));
                        }
                        dict.putOptional("NumComponents", PDFNumber.valueOf(type == 6 ? 3 : 1));
                    }
                }
                while (c >= 0 && Character.isWhitespace((char)c)) {
                    c = in.read();
                }
            }
    
            StringBuffer sb = new StringBuffer(5);
            while (c >= 0 && !Character.isWhitespace((char)c)) {
                sb.append((char)c);
                c = in.read();
            }
            if (mv == null) {
                mv = sb.toString().trim();
            } else if (widths == null) {
                widths = sb.toString().trim();
            } else if (heights == null) {
                heights = sb.toString().trim();
            } else if (white == null) {
                white = sb.toString().trim();
            }
        }
        int width = Integer.parseInt(widths);
        int height = Integer.parseInt(heights);
        dict.put("Width", PDFNumber.valueOf(width));
        dict.put("Height", PDFNumber.valueOf(height));
        // PBM stores 1 for black, so Invert is hinted over 1-bit CalGray; each row is
        // ceil(width/8) bytes, so width 10 and height 4 copy 8 bytes.
        if (type == 4) {
            dict.put("ColorSpace", PDFColorSpace.create(CalGrayColorSpace.getInstance()));
            dict.put("BitsPerComponent", PDFNumber.valueOf(1));
            dict.putOptional("NumComponents", PDFNumber.valueOf(1));
            dict.putOptional("Invert", PDFBoolean.TRUE);
            
            OutputStream os2 = os.getEncodedStream();
            in.writeTo(os2, ((width + 7) >> 3) * height);
            os2.close();
        } else if (type == 5 || type == 6) {
            int ncomp = (type == 5) ? 1 : 3;
            dict.put("ColorSpace", PDFColorSpace.create((type == 5) ? CalGrayColorSpace.getInstance() : PDFColorSpace.DEVICE_RGB));
            dict.putOptional("NumComponents", PDFNumber.valueOf(ncomp));
            dict.put("BitsPerComponent", PDFNumber.valueOf(8));
    
            OutputStream os2 = os.getEncodedStream();
            int len = width * height * ncomp;
            // A maximum of 255, or the token "linear", lets samples be copied as they are; other
            // maxima are rescaled one byte at a time: with max 15, sample 7 becomes 7*255/15 =
            // 119.
            if (white.equals("linear") || white.equals("255")) {
                in.writeTo(os2, len);
            } else {
                int max = Integer.parseInt(white);
                // Maxima above 255 mean two bytes per sample, which this reader does not take.
                if (max > 255) 
                    throw new IOException("Only 8-bit PGMs supported");
                for(int i=0;i<len;i++) {
                    os2.write(in.read() * 255 / max);
                }
            }
            os2.close();
        }
        // Both the input and the writer are closed here, so the input cannot be read afterwards.
        in.close();
        os.close();
    }

    /**
     * Walks the JP2 boxes to fill the dictionary, then copies the whole file unchanged with
     * JPXDecode. Inside jp2h it reads size and depth (ihdr), palette (pclr), colour space (colr)
     * and resolution (res); xml boxes are gathered into metadata. A ColorSpace entry is written
     * only when the byte after the compression type in ihdr is non-zero.
     */
    private void readJpx(BackedInputStream in) throws IOException {
        PDFStreamWriter os = new PDFStreamWriter(this);
        PDFDictionary dict = getDictionary();
        boolean useEnum = false;
        ColorSpace cs = null;
        String metadata = "";
        int components = 0;
        int palette = 0;
        BackedInputStream paletteIn = null;
        int len;
        // Each box is a 4-byte length that includes its 8-byte header, then a 4-byte type, and sub
        // is its body; a zero length ends the walk, as does fewer than four bytes left.
        while(in.available() > 3 && (len = in.readInt()) > 0) {  // "available()>3" copes with Trailing nulls in file
            int t = in.readInt();
            BackedInputStream sub = in.createSubStream(in.tell(), len-8);
            in.skip(len-8);
            if (t == 0x6a703268 /*jp2h*/) {
                while(sub.available() > 0 && (len = sub.readInt()) > 0) {
                    t = sub.readInt();
                    BackedInputStream sub2 = sub.createSubStream(sub.tell(), len-8);
                    sub.skip(len-8);
                    if (t == 0x69686472 /*ihdr*/) {
                        int height = sub2.readInt();
                        int width = sub2.readInt();
                        components = sub2.readShort();
                        // Depth is stored minus one; a stored 255 gives 256, meaning components
                        // differ in depth, and BitsPerComponent is then left out, which validate
                        // allows for JPX.
                        int bpc = sub2.readeof()+1;
                        sub2.readeof(); // compression
                        useEnum = sub2.readeof() != 0;
                        dict.put("Width", PDFNumber.valueOf(width));
                        dict.put("Height", PDFNumber.valueOf(height));
                        if (bpc != 256)
                            dict.put("BitsPerComponent", PDFNumber.valueOf(bpc));
                    } else if (t == 0x70636c72 /*pclr*/) {
                        // Palette entry count and channel count; only 3-channel, 8-bit palettes of
                        // at most 256 entries are accepted, and the entries are read from sub2
                        // later, once the base space is known.
                        palette = sub2.readShort();
                        int channels = sub2.readeof();
                        if (channels != 3) {
                            throw new IOException("Can't load JPEG2000 with " + channels + "-component palette");
                        } else if (palette > 256) {
                            throw new IOException("Can't load JPEG2000 with " + palette + "-entry palette");
                        }
                        for(int i=0;i<channels;i++) {
                            int bb = sub2.readeof() + 1;
                            if (bb != 8)
                                throw new IOException("Can't load JPEG2000 with " + bb + " bit palette entry");
                        }
                        paletteIn = sub2;
                    } else if (t == 0x636f6c72 /*colr*/) {
                        int meth = sub2.readeof();
                        sub2.readShort(); // prec
                        // Method 1 is an enumerated space, where 16 (sRGB) is taken as DeviceRGB
                        // and 17 (greyscale) as CalGray; method 2 is an embedded ICC profile.
                        if (meth==1) {
                            int cspace = sub2.readInt();
                            if (cspace==16) { // RGB
                                cs = PDFColorSpace.DEVICE_RGB;
                            } else if (cspace==17) { // Gray
                                cs = CalGrayColorSpace.getInstance();
                            }
                        } else if (meth==2) {
                            try {
                                ICC_Profile p = ICC_Profile.getInstance(sub2);
                                cs = new ICC_ColorSpace(p);
                            } catch(Throwable e) {
                                PDF.log.warning("IM2", "Unable to extract ICC profile from JPEG2000", e);
                            }
                        }
                    } else if (t == 0x72657320 /*res*/) {
                        sub2.readInt();
                        t = sub2.readInt();
                        // resc is capture resolution and resd default display resolution; both are
                        // read the same way.
                        if(t == 0x72657363 || t == 0x72657364) {
                            int vN = sub2.readUShort();
                            int vD = sub2.readUShort();
                            int hN = sub2.readUShort();
                            int hD = sub2.readUShort();
                            // Each value is numerator times 254.0005 over denominator, truncated
                            // to int.
                            dict.putOptional("DPIX", PDFNumber.valueOf((int)(vN*254.0005/vD)));
                            dict.putOptional("DPIY", PDFNumber.valueOf((int)(hN*254.0005/hD)));
                        }
                    }
                }
            } else if (t == 0x786d6c20 /*xml*/) {
                // The XML might use an unsupported encoding, so do a little preprocessing
                String charset = "UTF-8";
                // Marks 50 bytes so the stream can be reset after peeking at the declaration.
                sub.mark(50);
                if (sub.matches(PDFObject.toBytes("<?xml")) && sub.search(PDFObject.toBytes("encoding="))) {
                    // Skips 10 bytes, the length of encoding= plus one quote character, then
                    // collects the charset name up to the closing quote.
                    sub.skip(10);
                    StringBuffer sb = new StringBuffer();
                    int c;
                    while((c=sub.read())!=(int)'"' && c!=(int)'\'') {
                        sb.append((char)c);
                    }
                    charset = sb.toString();
                }
                sub.reset();
                String xmp;
                try {
                    // The XML declaration is cut off so that several boxes can be joined.
                    xmp = sub.readFixedString((int)sub.length(), charset);
                    if (xmp.startsWith("<?xml"))
                        xmp = xmp.substring(xmp.indexOf("?>")+2);
                } catch(Exception e) {
                    throw PDFObject.newException("Unable to extract XML in \"" + charset + "\"", e);
                }
                // With more than one xml box the pieces are wrapped in a JPEG2000 element: the
                // opening tag is added when the second box arrives and the closing tag after the
                // loop.
                if (metadata.length() > 0 && !metadata.startsWith("<JPEG2000>"))
                    metadata = "<JPEG2000>\n" + metadata;
                metadata = metadata + xmp;
            }
        }
        if (useEnum) {
            if (cs == null) {
                if (components == 1)
                    cs = CalGrayColorSpace.getInstance();
                else if (components == 3)
                    cs = PDFColorSpace.DEVICE_RGB;
                else if (components == 4)
                    cs = CMYKColorSpace.getInstance();
            }
            // pclr entries are read now that the base space is known: entry count times 3 bytes.
            if (palette != 0) {
                byte[] b = new byte[palette * 3];
                paletteIn.readFully(b);
                cs = new IndexedColorSpace(cs, palette, b);
            }
            dict.put("ColorSpace", PDFColorSpace.create(cs));
        }
        if (metadata.startsWith("<JPEG2000>")) // Wrap it so its well-formed XML
            metadata += "\n</JPEG2000>";
        if (metadata.length() > 0)
            setMetaData(metadata);
        
        // The whole file, boxes included, is copied from the start.
        in.seek(0);
        in.writeTo(os.getRawStream());
        dict.put("Filter", new PDFName("JPXDecode"));
        os.close();
    }
    
    /**
     * Reads an uncompressed single-plane BMP: the file and info headers give the data offset,
     * size, depth and resolution. Depths other than 24 are stored as palette indices in an Indexed
     * RGB space; 24-bit pixels are reordered from BGR to RGB. Rows are written top to bottom by
     * seeking to each stored row, last stored first.
     */
    private void readBmp(SeekableInputStream in) throws IOException {
        in.setBigEndian(false);
        PDFStreamWriter os = new PDFStreamWriter(this);
        OutputStream os2 = os.getEncodedStream();
        PDFDictionary dict = getDictionary();

        in.readShort(); // "BM"
        in.readInt(); // file size
        in.readInt(); // reserved
        int offbits = in.readInt();

        in.readInt(); // header size
        int width = in.readInt();
        int height = in.readInt();
        int planes = in.readUShort();
        int bpc = in.readUShort();
        int comp = in.readInt();
        in.readInt(); // image size
        // Resolution is in pixels per metre, divided by 39.37 to get DPI: 11811 per metre gives
        // 300.
        dict.putOptional("DPIX", PDFNumber.valueOf((int)(in.readInt() / 39.37)));
        dict.putOptional("DPIY", PDFNumber.valueOf((int)(in.readInt() / 39.37)));
        int ncolor = in.readInt();
        in.readInt(); // important colors

        if (comp != 0)
            throw new IllegalArgumentException("Can't parse compressed BMP images");
        if (planes != 1)
            throw new IllegalArgumentException("Can't parse BMP images with planes!=1");
        dict.put("Width", PDFNumber.valueOf(width));
        dict.put("Height", PDFNumber.valueOf(height));
        // Stored rows are padded to a multiple of 4 bytes: 24 bits at width 10 is 240 bits,
        // rounded to 256 bits or 32 bytes per row, of which datalen, 30 bytes, hold pixels.
        int scanlen = ((((bpc) * width) + 31) >> 5) << 2;
        int datalen = ((bpc * width) + 7) >> 3;
        if (bpc != 24) {
            // A colour count of 0 means the full 2^bpc entries, 256 for 8-bit.
            if (ncolor == 0)
                ncolor = 1 << bpc;
            byte[] data = new byte[ncolor * 3];
            // Palette entries are 4 bytes in blue, green, red, reserved order, read from just
            // after the fields above.
            for(int i=0;i<ncolor;i++) {
                data[i*3 + 2] = (byte)in.read();
                data[i*3 + 1] = (byte)in.read();
                data[i*3 + 0] = (byte)in.read();
                in.read(); // Skip alpha
            }
            dict.put("ColorSpace", PDFColorSpace.create(new IndexedColorSpace(PDFColorSpace.DEVICE_RGB, ncolor, data)));
            dict.put("BitsPerComponent", PDFNumber.valueOf(bpc));
            dict.putOptional("NumComponents", PDFNumber.valueOf(1));
            // BMP is upside down - gotta flip each line. Use Skip past offset because that includes color data etc between header & image
            for(int i=height-1;i>=0;i--) {
                // Stored rows run bottom to top, so the last stored row is written first; seeking
                // from offbits per row also skips the padding.
                in.seek(offbits + (i * scanlen));
                in.writeTo(os2, datalen);
            }
        } else {
            dict.put("ColorSpace", PDFColorSpace.create(PDFColorSpace.DEVICE_RGB));
            dict.put("BitsPerComponent", PDFNumber.valueOf(8));
            dict.putOptional("NumComponents", PDFNumber.valueOf(3));
            for(int i=height-1;i>=0;i--) {
                in.seek(offbits + (i * scanlen));
                // Each pixel is blue, green, red in the file and is written as red, green, blue.
                for(int j=0;j<width*3;j+=3) {
                    int blue = in.read();
                    int green = in.read();
                    int red = in.read();
                    os2.write(red);
                    os2.write(green);
                    os2.write(blue);
                }
            }
        }
        os.close();
    }

    void addFeatures(OutputProfile profile) {
        // Reports image features to an OutputProfile: depth, soft mask, alternates, OPI,
        // interpolation, unknown rendering intent and the filters used, with inline images
        // reported separately. A null profile does nothing.
        if (profile == null)
            return;
        PDFDictionary dict = getDictionary();
        // An unreadable BitsPerComponent is ignored, and depths other than 1, 2, 4, 8 and 16 set
        // no feature.
        try {
            if (dict.getNumber("BitsPerComponent") != null) {
                int bpc = dict.getNumber("BitsPerComponent").intValue();
                if (bpc==1) 
                    profile.set(OutputProfile.Feature.ImageDepth1);
                else if (bpc==2) 
                    profile.set(OutputProfile.Feature.ImageDepth2);
                else if (bpc==4) 
                    profile.set(OutputProfile.Feature.ImageDepth4);
                else if (bpc==8) 
                    profile.set(OutputProfile.Feature.ImageDepth8);
                else if (bpc==16) 
                    profile.set(OutputProfile.Feature.ImageDepth16);
            }
        } catch(Exception e) {
        }
        if (dict.containsKey("SMask"))
            profile.set(OutputProfile.Feature.ImageTransparency);
        if (dict.containsKey("Alternates")) {
            profile.set(OutputProfile.Feature.AlternateImage);
            PDFArray arr = dict.getArray("Alternates");
            for(int i=0;i<arr.size();i++) {
                PDFDictionary d = arr.getDictionary(i);
                // Any alternate marked DefaultForPrinting also sets AlternateImagePrints.
                if (d.containsKey("DefaultForPrinting") && d.getBoolean("DefaultForPrinting").booleanValue()) {
                    profile.set(OutputProfile.Feature.AlternateImagePrints);
                }
            }
        }
        if (dict.containsKey("OPI"))
            profile.set(OutputProfile.Feature.OPI);
        if (dict.containsKey("Interpolate") && dict.getBoolean("Interpolate").booleanValue())
            profile.set(OutputProfile.Feature.InterpolatedImage);
        // Only a name outside the four standard intents counts as unknown.
        if (dict.get("Intent") instanceof PDFName) { 
            String intent = dict.getName("Intent").getValue();
            if (!intent.equals("RelativeColorimetric") && 
                !intent.equals("AbsoluteColorimetric") &&
                !intent.equals("Perceptual") &&
                !intent.equals("Saturation")) {
                profile.set(OutputProfile.Feature.RenderingIntentUnknown);
            }
        }
        PDFColorSpace pcs = getColorSpace();
        // Filters are packed 4 bits each; 1 to 7 map to Flate, CCITT, ASCII85, ASCIIHex, RLE, LZW
        // and DCT, so a code of 0x71 reports Flate, then DCT.
        int filter = PDFObject.filterCode(dict.get("Filter"));
        boolean inline = (getDictionary().getObject("Inline") != null);
        while(filter>0) {
            int n = filter & 0x0f; // least significant nybble is processed first
            if (inline && n==1)
                profile.set(OutputProfile.Feature.FilterInlineFlate);
            if (inline && n==2)
                profile.set(OutputProfile.Feature.FilterInlineCCITT);
            if (inline && n==3)
                profile.set(OutputProfile.Feature.FilterInlineASCII85);
            if (inline && n==4)
                profile.set(OutputProfile.Feature.FilterInlineASCIIHex);
            if (inline && n==5)
                profile.set(OutputProfile.Feature.FilterInlineRLE);
            if (inline && n==6)
                profile.set(OutputProfile.Feature.FilterInlineLZW);
            // DCT data in a CMYK space is reported whether or not the image is inline.
            if (n==7) {
                if (inline)
                    profile.set(OutputProfile.Feature.FilterInlineDCT);
                if (pcs!=null && pcs.isCMYK())
                    profile.set(OutputProfile.Feature.CMYKJPEG);
            }
            filter /= 16;
        }
    }

    boolean isImageMask() {
        // True only when ImageMask is present and true.
        return getDictionary().containsKey("ImageMask") && getDictionary().getBoolean("ImageMask").booleanValue();
    }
    String getClipPath() {
        return clipPath;
    }

    /**
     * Set the ColorSpace of an image. The number of components in the colorspace must match the original image.
     * If <tt>cs</tt> is null, a device colorspace with the same number of components as the original is used.
     * @param cs  the new ColorSpace, or null
     * @throws IllegalArgumentException if the number of components doesn't match
     */
    public void setColorSpace(ColorSpace cs) {
        // The current ColorSpace entry must exist; with cs null, 3 components give DeviceRGB, 4
        // CMYK and 1 CalGray, and any cs must match the current component count.
        PDFColorSpace pcs = (PDFColorSpace)getDictionary().get("ColorSpace");
        if (cs == null) {
            if (pcs.getNumComponents()==3)
                cs = PDFColorSpace.DEVICE_RGB;
            else if (pcs.getNumComponents() == 4)
                cs = CMYKColorSpace.getInstance();
            else if (pcs.getNumComponents() == 1)
                cs = CalGrayColorSpace.getInstance();
            else
                throw new IllegalArgumentException("Unknown initial colorspace");
        }
        if (cs.getNumComponents() != pcs.getNumComponents())
            throw new IllegalArgumentException("Number of components doesn't match image");
        getDictionary().put("ColorSpace", PDFColorSpace.create(cs));
    }

    /**
     * Return a <tt>java.awt.image.RenderedImage</tt> representing this image.
     */
    public RenderedImage getRenderedImage() throws IOException {
        // Renders at identity, not as a pattern, with no paint, graphics configuration or crop, in
        // the image's own colour space.
        return render(new AffineTransform(), false, null, null, getColorSpace(), null);
    }
    
    /**
     * Renders the image to a <tt>BufferedImage</tt>
     * @param transform  the AffineTransform to apply to the image
     * @param isPattern  if true, truncated image data doesn't cause an exception
     */
    BufferedImage render(AffineTransform transform, boolean isPattern, Paint paint, GraphicsConfiguration conf, PDFColorSpace csp, Rectangle croprect) throws IOException {
        // Builds the Bitmap chain over the stream, reduces it for the target scale, adapts its
        // colours to the target, and copies it into a BufferedImage. transform is changed in place
        // to match the reduced or cropped result, so the caller should draw the returned image
        // with it; imageTransform keeps the incoming transform only for logging. The chain is
        // always closed at the end.
        Bitmap bitmap = createBitmap(csp==null ? null : csp.getColorSpace());
        AffineTransform imageTransform = new AffineTransform(transform);
        // When the bitmap can already supply a whole BufferedImage, the crop rectangle is widened
        // to the full image instead; otherwise the bitmap is cropped and the transform translated
        // by the crop origin so pixels land where they did.
        if (croprect != null) {
            if (bitmap.getImage() != null) {
                croprect.y = 0;
                croprect.x = 0;
                croprect.width = bitmap.getWidth();
                croprect.height = bitmap.getHeight();
            } else {
                bitmap = CropBitmap.create(bitmap, croprect.x, croprect.y, croprect.width, croprect.height);
                transform.translate(croprect.x, croprect.y);
            }
        }
        try {
            ColorModel cm = conf==null ? null : conf.getColorModel();
            if (cm instanceof IndexColorModel)
                cm = null;
            // scale is how many image pixels fall on one device pixel per axis: a transform
            // shrinking by 0.1 has determinant 0.01, giving 10. A 1-bit image is then subsampled
            // by 8 (10 >> 3 = 1); an 8-bit image is halved three times (10, 5, 2, 1), to an
            // eighth.
            int scale = (int)Math.floor(1/Math.sqrt(Math.abs(transform.getDeterminant())));
            if (scale >= 8 && bitmap.getBitsPerComponent() == 1) {      // 1/8
                bitmap = SubsampledBitmap.create(bitmap, 8);
                // The transform grows by the same factor, so the smaller bitmap still covers the
                // same area.
                transform.scale(8, 8);
                scale >>= 3;
            }
            if (scale >= 4 && bitmap.getBitsPerComponent() == 1) {      // 1/4
                bitmap = SubsampledBitmap.create(bitmap, 4);
                transform.scale(4, 4);
                scale >>= 2;
            }
            while(scale >= 2) {                                         // 1/2
                if (bitmap.getBitsPerComponent() == 1) {               
                    bitmap = SubsampledBitmap.create(bitmap, 2);
                } else {
                    bitmap = HalfScaleBitmap.create(bitmap);
                }
                transform.scale(2, 2);
                scale >>= 1;
            }
            boolean hasExactTransform = transform.getDeterminant() != 1;
            boolean hasTransparency = (paint != null || bitmap.hasAlpha());
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            
            // A Color paint treats the image as a stencil, painted in that colour over a fully
            // transparent background; the colour is first moved into the target model's colour
            // space.
            if (paint instanceof Color) {
                Color c = (Color)paint;
                if (cm!=null && c.getColorSpace() != cm.getColorSpace()) {
                    if (cm.getColorSpace().isCS_sRGB()) {
                        c = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
                    } else {
                        ColorSpace cs = cm.getColorSpace();
                        c = new Color(cs, c.getColorComponents(cs, null), (float)(c.getAlpha()) / 255f);
                    }
                }
                bitmap = PaintedBitmap.create(bitmap, c, new Color(c.getColorSpace(), new float[c.getColorSpace().getNumComponents()], 0f)); // Tiling pattern colored image
            } else if (paint != null) { // a tiling pattern
                // Other paints, tiling patterns, use the fixed gray foreground and background,
                // then RGB, and ignore the target model.
                bitmap = PaintedBitmap.create(bitmap, CalGrayColorSpace.FOREGROUND, CalGrayColorSpace.BACKGROUND);
                bitmap = RgbBitmap.create(bitmap);
                cm = null;
            }
            // Picks the colour pipeline: convert to the device model's space, unpremultiply, then
            // RGB; unpremultiply palettes over non-RGB bases; leave other palettes and 8-bit data
            // as they are; expand other single-component data with BitonalBitmap; convert the rest
            // to RGB.
            if (cm != null && !(cm instanceof IndexColorModel)) {
                bitmap = ColorConvertBitmap.create(bitmap, cm.getColorSpace(), cm.isAlphaPremultiplied());
                bitmap = UnpremultipliedBitmap.create(bitmap);
                bitmap = RgbBitmap.create(bitmap); // below code assumes bpc==8, which fails on some images
            } else if (bitmap.isIndexed() && bitmap.getColorSpace() != PDFColorSpace.DEVICE_RGB) {
                bitmap = UnpremultipliedBitmap.create(bitmap);
            } else if (bitmap.isIndexed() || bitmap.getBitsPerComponent() == 8) {
                ;
            } else if (bitmap.getNumComponents() == 1) {
                bitmap = BitonalBitmap.create(bitmap, true);
            } else {
                bitmap = RgbBitmap.create(bitmap); // below code assumes bpc==8, which fails on some images
            }
            
            // Some bitmaps hand back a ready image, which is returned without copying.
            BufferedImage image = bitmap.getImage();
            if (image != null) {
                if (PDF.isDebugEnabled("BufferedImage"))
                    PDF.log.debug("BufferedImage", this + " + " +TransformFormatter.format(imageTransform) + " -(direct)-> " + bitmap + " -(direct)-> " + image);
                return image;
            }
            
            int transparency = bitmap.hasAlpha() ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
            int scanlen = bitmap.getStride();
            int nc = bitmap.getNumComponents();
            int bpc = bitmap.getBitsPerComponent();
            if (cm != null && cm.getPixelSize() == 16) // 16bpp color models not supported yet
                cm = null;
            BufferedImage buf = null;
            // A compatible image from the configuration becomes the target, and its own colour
            // model replaces cm so the test below compares against what it really stores.
            if (cm != null) {
                buf = conf.createCompatibleImage(width, height, transparency);
                if(buf != null)
                    cm = buf.getColorModel();
            }
            
            WritableRaster raster;
            BufferedImage out;
            // A direct copy is made only when colour space, premultiplication and transparency all
            // match the bitmap's.
            if (cm != null && cm.getColorSpace() == bitmap.getColorSpace() &&
                cm.isAlphaPremultiplied() == bitmap.isAlphaPremultiplied() &&
                cm.getTransparency() == transparency) {
                raster = buf.getRaster();
                int imageType = buf.getType();
                // Packed int images take one int per pixel: red, green and blue in bits 16-23,
                // 8-15 and 0-7, and alpha in bits 24-31 for four components. Bytes 0x12, 0x34,
                // 0x56 give 0x123456.
                if (imageType == BufferedImage.TYPE_INT_ARGB || imageType == BufferedImage.TYPE_INT_ARGB_PRE || imageType == BufferedImage.TYPE_INT_RGB || imageType == BufferedImage.TYPE_INT_BGR) {
                    if (nc == 3 || nc == 4) {
                        // For BGR order the bitmap is first converted by BitmapConverter so its
                        // reads come out in the raster's order.
                        if (imageType == BufferedImage.TYPE_INT_BGR) {
                            bitmap = BitmapConverter.create(bitmap);
                        }
                        int[] img = new int[width];
                        int x,y;
                        for(y=0;y<height;y++) {
                            for(x=0;x<width;x++) {
                                int v = (bitmap.read() << 16) | (bitmap.read() << 8) | bitmap.read();
                                // A read of -1 at end of data makes v negative, since the sign bit
                                // stays set after the shift; patterns stop copying quietly, other
                                // images throw.
                                if (v>=0) {
                                    if (nc==4 ) v |= (bitmap.read() << 24);
                                } else {
                                    y = height;
                                    if (!isPattern)
                                        throw new EOFException("row " + y + " pixel " + x);
                                    break;
                                }
                                img[x] = v;
                            }
                            raster.setDataElements(0, y, width, 1, img);
                        }
                    } else {
                        throw new IllegalStateException(bitmap.toString());
                    }
                } else {
                    // Byte rasters are filled by reading straight into their buffer until it is
                    // full or the data ends.
                    if(raster.getTransferType() == DataBuffer.TYPE_BYTE) {
                        byte[] imgdata = ((DataBufferByte)(raster.getDataBuffer())).getData();
                        int i;
                        for(i=0;i<imgdata.length;) {
                            int r = bitmap.read(imgdata,i,imgdata.length-i);
                            if (r < 0)
                                break;
                            i += r;
                        }
                        // Short data is tolerated only for patterns.
                        if(i < imgdata.length && !isPattern)
                            throw new EOFException("read " + i +" of " + imgdata.length);
                    } else {
                        throw new IllegalStateException("Unknown image type " + imageType);
                    }
                }
                out = buf;
            } else {
                // Otherwise a ColorModel and SampleModel are built to wrap the bitmap's bytes:
                // indexed sRGB data gets an IndexColorModel, one index per byte at 8 bits or
                // packed below; 8-bit data gets an interleaved ComponentColorModel with band
                // offsets 0 to nc-1.
                int[] bits;
                ColorModel nscm = null;
                SampleModel sm = null;
                if (bitmap.isIndexed()) {
                    if (!bitmap.getColorSpace().isCS_sRGB()) {
                        throw new IllegalStateException(bitmap + " indexed but not RGB");
                    }
                    int size = bitmap.getPaletteSize();
                    // The palette array holds nc bytes per entry, copied component by component.
                    byte[] carr = new byte[size*nc];
                    for(int i=0;i<size;i++) {
                        for(int j=0;j<nc;j++) {
                            carr[i*nc+j] = (byte)bitmap.getPaletteComponent(i, j);
                        }
                    }
                    nscm = new IndexColorModel(bpc, size, carr, 0, bitmap.hasAlpha());
                    if (bpc == 8) {
                        sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_BYTE,width,height,new int[] { 0xff });
                    } else {
                        sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE,width,height,bpc,scanlen,0);
                    }
                } else if(bpc == 8) {
                    bits = new int[nc];
                    for(int i=0;i<nc;i++)
                        bits[i] = bpc;
                    nscm = new ComponentColorModel(bitmap.getColorSpace(), bits, bitmap.hasAlpha(), false, transparency, DataBuffer.TYPE_BYTE);
                    for(int i=0;i<nc;i++)
                        bits[i] = i;
                    sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,width,height,nc,scanlen,bits);
                } else {
                    throw new IllegalStateException(bitmap + " bpc!=8");
                }
                // The buffer is stride times height bytes, filled by repeated reads until full or
                // the data ends.
                DataBufferByte dbb = new DataBufferByte(bitmap.getStride() * height);
                byte[] data = dbb.getData();
                int count;
                for(count=0;count<data.length;) {
                    int r = bitmap.read(data, count, data.length-count);
                    if (r < 0)
                        break;
                    count += r;
                }
                if (count < data.length && !isPattern) {         // We have an error of some kind
                    throw new EOFException("read " + count + " of " + data.length);
                }
                raster = Raster.createWritableRaster(sm, dbb, null);
                out = new BufferedImage(nscm, raster, bitmap.isAlphaPremultiplied(), null);
                // With a compatible target, the wrapped data is drawn into it so the result uses
                // the device's own layout and colour model.
                if (buf != null) {
                    Graphics2D g2d = buf.createGraphics();
                    g2d.drawImage(out, 0, 0, null);
                    g2d.dispose();
                    out = buf;
                }
            }
            if (PDF.isDebugEnabled("BufferedImage"))
                PDF.log.debug("BufferedImage", this + " + " +TransformFormatter.format(imageTransform) + " -> " + bitmap + " -> " + out + " + " + TransformFormatter.format(transform));
            return out;
        } finally {
            try {
                // Closing releases the stream chain; a failure on close is ignored.
                bitmap.close();
            } catch(IOException e) {
            }
        }
    }

    /**
     * Builds the unrendered Bitmap for this image: 1-bit gray for an ImageMask, otherwise samples
     * at the stored depth in cs, with palette lookup when cs is Indexed. It then applies a Mask
     * array as colour keys, the Decode array, and a Mask or SMask image as an alpha channel,
     * resizing whichever of image and mask is smaller when both sides differ in the same
     * direction.
     */
    private Bitmap createBitmap(ColorSpace cs) {
        Bitmap bitmap;
        int width = getDictionary().getNumber("Width").intValue();
        int height = getDictionary().getNumber("Height").intValue();
        if (this.isImageMask()) {
            // Image masks need no BitsPerComponent or ColorSpace entry, so 1 bit and CalGray are
            // used.
            bitmap = new RawBitmap(this.getInputStream(), width, height, 1, false, false, CalGrayColorSpace.getInstance());
        } else {
            int bpc = getDictionary().getNumber("BitsPerComponent").intValue();
            byte[] palette = null;
            int palettesize = 0;
            // Indexed spaces are unwrapped: the lookup table and hival+1 entries go to the bitmap,
            // which keeps the base space.
            if (cs instanceof IndexedColorSpace) {
                palette = ((IndexedColorSpace)cs).getLookup(); 
                palettesize = ((IndexedColorSpace)cs).getHival() + 1;
                cs = ((IndexedColorSpace)cs).getBase();
                if (palettesize==2 && cs.getNumComponents()==2 && palette[0]==0 && palette[1]==1)
                    palette = null;
            }
            if (palette != null) {
                bitmap = new RawBitmap(this.getInputStream(), width, height, bpc, false, false, cs, palette, palettesize);
            } else {
                InputStream is = getInputStream();
                // Sources that can read images directly get a bitmap whose close also calls
                // closeImage.
                if (is instanceof ImageSource && ((ImageSource)is).canReadImage()) {
                    bitmap = new RawBitmap(is, width, height, bpc, false, false, cs) {
                        public void close() throws IOException {
                            super.close();
                            ((ImageSource)is).closeImage();
                        }
                    };
                } else {
                    bitmap = new RawBitmap(is, width, height, bpc, false, false, cs);
                }
            }
        }
        boolean usesmask = false;
        // Mask may be an array of colour-key ranges or an image; SMask is read only when Mask is
        // absent, and usesmask records that case.
        PDFObject smobj = getDictionary().get("Mask");
        if (smobj instanceof PDFArray) {
            // Numbers come in low and high pairs per component, so [3 5] marks sample values 3 to
            // 5 as transparent.
            int[] mask = new int[((PDFArray)smobj).size()];
            for(int i=0;i<mask.length;i++)
                mask[i] = ((PDFArray)smobj).getNumber(i).intValue();
            bitmap = MaskedBitmap.create(bitmap, mask);
        }
        if (smobj == null) {
            smobj = getDictionary().get("SMask");
            usesmask = true;
        }
        PDFArray decobj = getDictionary().getArray("Decode");
        if (decobj != null) {
            float[] decode = decobj.toFloats((float[])null);
            // With a colour-key mask the Decode array gets an extra 0,1 pair for one more
            // component after the colour ones.
            if (smobj instanceof PDFArray) {
                float[] old = decode;
                decode = new float[old.length + 2];
                System.arraycopy(old, 0, decode, 0, old.length);
                decode[old.length] = 0;
                decode[old.length+1] = 1;
            }
            bitmap = DecodeBitmap.create(bitmap, decode);
        }
        if (smobj instanceof PDFImage) {
            Bitmap mainmap = UnpremultipliedBitmap.create(bitmap);
            // The mask is read recursively with CalGray as its space, whatever its own dictionary
            // says, and with its own Mask and Decode entries.
            Bitmap alphamap = ((PDFImage)smobj).createBitmap(CalGrayColorSpace.getInstance());
            if (!usesmask) { // SMask[1.0] = opaque, Mask[1.0] = transparent.
                alphamap = DecodeBitmap.create(alphamap, new float[] { 1, 0 });
            }
            // A mask smaller in both dimensions is scaled up to the image; a mask larger in both
            // leads to the image being scaled up to it.
            if (alphamap.getWidth() < mainmap.getWidth() && alphamap.getHeight() < mainmap.getHeight()) {
                alphamap = ResizedBitmap.create(alphamap, mainmap.getWidth(), mainmap.getHeight());
            } else if (alphamap.getWidth() > mainmap.getWidth() && alphamap.getHeight() > mainmap.getHeight()) {
                mainmap = ResizedBitmap.create(mainmap, alphamap.getWidth(), alphamap.getHeight());
            } else if (alphamap.getWidth() > mainmap.getWidth() && alphamap.getHeight() < mainmap.getHeight()) {
                alphamap = ResizedBitmap.create(alphamap, alphamap.getWidth(), mainmap.getHeight());
                mainmap = ResizedBitmap.create(mainmap, mainmap.getWidth(), alphamap.getHeight());
            } else if (alphamap.getWidth() < mainmap.getWidth() && alphamap.getHeight() > mainmap.getHeight()) {
                alphamap = ResizedBitmap.create(alphamap, mainmap.getWidth(), alphamap.getHeight());
                mainmap = ResizedBitmap.create(mainmap, alphamap.getWidth(), mainmap.getHeight());
            }
            // Image and alpha are merged into one bitmap carrying alpha.
            bitmap = AlphaCombinedBitmap.create(mainmap, alphamap);
        }
        return bitmap;
    }
    
    
}
