/*
 * Builds PDF image XObject streams and decodes them back into AWT images. The constructors take an
 * AWT Image, separate component planes, inline-image data, or an encoded file whose format is
 * chosen from its leading bytes. Each path writes samples through a PDFStreamWriter and fills
 * Width, Height, BitsPerComponent, ColorSpace and any Filter or DecodeParms entries. Alpha goes
 * into a second PDFImage attached as SMask. The writer is finished before checkDictionary adds
 * Type and Subtype and validates the result. decodeImage runs the decoded stream through a chain
 * of input filters, then output filters for downsampling and cropping, and wraps the bytes in a
 * BufferedImage whose alpha band comes from a recursively rendered SMask or Mask image.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelGrabber;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.BackedInputStream;
import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.LZWInputStream;
import org.galteza.util.SeekableInputStream;

/**
 * An image which can be added to a PDF document. Images may be created from an AWT Image,
 * from planes of raw sample data, or from JPEG, PNG, GIF, TIFF, PBM/PGM/PPM, JPEG2000
 * or BMP data.
 */

public final class PDFImage extends PDFStream {

    PDFImageSet imageSet;
    /**
     * Set by readTiff from the TIFF's clip path and returned by getClipPath; the other
     * construction paths leave it null.
     */
    private String clipPath;

    // Adam7 interlacing parameters for each of the seven PNG passes
    private static final byte[] interlaceRowStart = {0, 0, 4, 0, 2, 0, 1};
    /**
     * Pass p covers columns interlaceColumnStart[p] + k·interlaceColumnStep[p] on rows
     * interlaceRowStart[p] + k·interlaceRowStep[p]. For example, pass index 3 covers columns 2, 6,
     * 10 … on rows 0, 8, 16 …, and the last pass fills every column of rows 1, 3, 5 ….
     */
    private static final byte[] interlaceColumnStart = {0, 4, 0, 2, 0, 1, 0};
    private static final byte[] interlaceRowStep = {8, 8, 8, 4, 4, 2, 2};
    private static final byte[] interlaceColumnStep = {8, 8, 4, 4, 2, 2, 1};

    /**
     * Create a new PDFImage from the supplied AWT Image. Note that this method will block
     * until the width and height of the image are known.
     */
    public PDFImage(Image image) throws InterruptedException {
        // Held in a one-element array so the anonymous observer can record a load failure, which
        // the waiting thread reads after it is woken.
        final boolean[] error = new boolean[] { false };
        // If already a RenderedImage, just go
        if (image instanceof RenderedImage) {
            // A RenderedImage reports its size at once, so the waiting branch below is skipped for
            // it.
            int width = ((RenderedImage)image).getWidth();
            int height = ((RenderedImage)image).getHeight();
        }
        // Otherwise wait until the size is known
        else if (image.getWidth(new ImageObserver() {
            // The image producer calls this as loading progresses, and returning true stops
            // further callbacks. It wakes the constructor thread, which waits on this object's
            // monitor, once both WIDTH and HEIGHT are known, or on ABORT or ERROR after setting
            // the error flag.
            public boolean imageUpdate(Image userObj, int infoflags, int x, int y, int w, int h) {
                if ((infoflags & (WIDTH | HEIGHT)) == (WIDTH | HEIGHT)) {
                    synchronized(PDFImage.this) {
                        PDFImage.this.notify();
                    }
                    return true;
                }
                if ((infoflags & (ABORT | ERROR)) != 0) {
                    error[0] = true;
                    synchronized(PDFImage.this) {
                        PDFImage.this.notify();
                    }
                    return true;
                }
                return false;
            }
        }) < 0) {
            // Waits in a loop, so a wakeup before the size is known re-checks both dimensions. An
            // error set by the observer also ends the wait.
            synchronized(PDFImage.this) {
                while (!error[0] && (image.getWidth(null) < 0 || image.getHeight(null) < 0))
                    wait();
            }
        }
        // Reached either after waiting or at once, when getWidth already returned a non-negative
        // value on the first call.
        if (error[0])
            throw new IllegalArgumentException("Exception thrown while loading image");
        int width, height;

        // The size is read again. A negative value or any exception from the getters becomes the
        // same IllegalArgumentException.
        try {
            width = image.getWidth(null);
            height = image.getHeight(null);
            if (width < 0 || height < 0)
                throw new Exception();
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Width or Height are not known yet");
        }

        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        PDFDictionary d = getDict();
        d.put("Width", new PDFNumber(width));
        d.put("Height", new PDFNumber(height));

        int[] pixels = new int[width*height];
        // With forceRGB false the grabber keeps the image's own ColorModel. The pixel array is
        // therefore an int[] for direct models and a byte[] for indexed ones, which is what the
        // casts in the two branches below expect.
        PixelGrabber pg =  new PixelGrabber(image, 0, 0, width, height, false);
        pg.grabPixels();
        ColorModel cm = pg.getColorModel();

        // An alpha plane is collected next to the colour data for direct models, but it is
        // attached as SMask only if some pixel is not fully opaque.
        PDFImage mask = new PDFImage();
        PDFStreamWriter maskStream = new PDFStreamWriter(mask);

        boolean hasSignificantAlpha = false;
        // Direct models become 8-bit interleaved RGB, three bytes per pixel, with each pixel's
        // alpha byte sent to the mask stream. For example, ARGB 0x80FF0000 writes colour bytes FF
        // 00 00 and mask byte 80.
        if (cm instanceof DirectColorModel) {
            d.put("BitsPerComponent", new PDFNumber(8));
            d.put("ColorSpace", PDFColorSpace.forColorSpace(cm.getColorSpace()));
            pixels = (int[])pg.getPixels();
            byte[] pix = new byte[3];
            for (int y=0;y<height;y++) {
                for (int x=0;x<width;x++) {
                    pix[0] = (byte)cm.getRed(pixels[(y*width)+x]);
                    pix[1] = (byte)cm.getGreen(pixels[(y*width)+x]);
                    pix[2] = (byte)cm.getBlue(pixels[(y*width)+x]);
                    copyStream.writeBytes(pix);
                    byte alpha = (byte)cm.getAlpha(pixels[(y*width)+x]);
                    maskStream.writeByte(alpha);
                    // alpha is a signed byte, so the cast on the right is needed for fully opaque
                    // 255 (stored as -1) to compare equal.
                    if (alpha != (byte)255)
                        hasSignificantAlpha = true;
                }
            }
        }
        else if (cm instanceof IndexColorModel) {
            byte[] colors = (byte[])pg.getPixels();
            int numColors = ((IndexColorModel)cm).getMapSize();
            // Two-colour palettes are packed eight pixels per byte, first pixel in the top bit,
            // and each row is padded to a whole byte. A width of 10 gives two bytes per row, with
            // the last six bits of the second byte zero.
            if (numColors == 2) {
                d.put("BitsPerComponent", new PDFNumber(1));
                for (int y=0;y<height;y++) {
                    for (int x=0;x<width;x+=8) {
                        byte b = 0;
                        int p = y*width + x;
                        for (int i=0;i<8 && x+i < width;i++)
                            b |= (colors[p+i])<<(7-i);
                        copyStream.writeByte(b);
                    }
                }
            }
            else {
                // Other palette sizes write one index byte per pixel, exactly as grabbed.
                d.put("BitsPerComponent", new PDFNumber(8));
                copyStream.writeBytes(colors);
            }
            // The palette is expanded into consecutive RGB triplets for IndexedColorSpace, so the
            // index values written above select entries of this map.
            byte[] map = new byte[numColors * 3];
            for (int i=0;i<numColors;i++) {
                map[i*3+0] = (byte)cm.getRed(i);
                map[i*3+1] = (byte)cm.getGreen(i);
                map[i*3+2] = (byte)cm.getBlue(i);
            }
            d.put("ColorSpace", PDFColorSpace.forColorSpace(
                new IndexedColorSpace(cm.getColorSpace(), numColors, map)
            ));
        }
        else
            throw new IllegalArgumentException("ColorModel is " + cm);

        // See if there's an alpha map
        if (hasSignificantAlpha) {
            // The mask copies the main image's size and depth, which is 8 for the direct-model
            // case that sets hasSignificantAlpha, and uses calibrated gray. It is finished and
            // validated before being referenced as SMask.
            d = mask.getDict();
            d.put("Width", getDict().get("Width"));
            d.put("Height", getDict().get("Height"));
            d.put("BitsPerComponent", getDict().get("BitsPerComponent"));
            d.put("ColorSpace", PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance()));

            maskStream.finish();
            mask.checkDictionary();
            getDict().put("SMask", mask);
        }
        // The main stream is finished last; checkDictionary then tags the dictionary and validates
        // it.
        copyStream.finish();
        checkDictionary();
    }

    /**
     * Create a new <tt>PDFImage</tt> based on the contents of the supplied
     * <tt>byte[]</tt> array. The image format will be automatically determined
     * from the array contents.
     * @param b    the contents of the image file
     * @throws IOException if the underlying data is not a recognised image format, or if
     *                     there is a problem while reading the image contents
     */
    public PDFImage(byte[] b) throws IOException {
        // Wraps the array so the stream constructor can test its signature and seek within it.
        this(BackedInputStream.getInstance(b));
    }

    /**
     * Create a new <tt>PDFImage</tt> based on the contents of the supplied
     * <tt>InputStream</tt>. The image format (JPEG, PNG, GIF, TIFF, PBM, PGM, PPM, JPEG2000
     * or BMP) will be automatically determined from the stream contents.
     * <p>
     * The file type will be determined by the contents, not the filename.
     * <p>
     * @param in    the source of the image data.
     * @throws IOException if the underlying data is not a recognised image format, or if
     *                     there is a problem while reading the image contents
     */
    public PDFImage(InputStream in) throws IOException {
        // The format is decided by the first signature in this order that matches. readPnm accepts
        // bin without a cast, so BackedInputStream is a SeekableInputStream, which the JPEG and
        // BMP readers need in order to seek.
        BackedInputStream bin = BackedInputStream.getInstance(in, true);
        if (bin.matches(new byte[] { -1, -40 }))                            // JPEG
            readJpeg((SeekableInputStream)bin);
        else if (bin.matches(new byte[] { -119, 80, 78, 71, 13 }))          // PNG
            readPng(bin);
        else if (bin.matches(new byte[] { 71, 73, 70, 56 }))                // GIF8
            readGif(bin);
        else if (bin.matches(new byte[] { 73, 73, 42, 0 })) {               // Intel TIFF
            Tiff t = new Tiff(bin);
            t.parse();
            // Only the first image of a multi-image TIFF is converted.
            readTiff(t.getImage(0));
        }
        else if (bin.matches(new byte[] { 77, 77, 0, 42 })) {               // Motorola TIFF
            Tiff t = new Tiff(bin);
            t.parse();
            readTiff(t.getImage(0));
        }
        else if (bin.matches(new byte[] { 80, 52 }))                        // P4
            readPnm(4, bin);
        else if (bin.matches(new byte[] { 80, 53 }))                        // P5
            readPnm(5, bin);
        else if (bin.matches(new byte[] { 80, 54 }))                        // P6
            readPnm(6, bin);
        else if (bin.matches(new byte[] { 0, 0, 0, 12, 106, 80, 32, 32, 13 }))  // JPEG2000
            readJpeg2000(bin);
        else if (bin.matches(new byte[] { 66, 77 }))                        // BMP
            readBmp((SeekableInputStream)bin);
        else {
        	// For unrecognised data, up to 16 leading bytes are dumped in hex into the message; bl
        	// is the count actually read.
        	byte[] buf = new byte[16];
        	int bl = bin.read(buf);
        	throw new IOException("Not a valid image (" + bin.length() + " bytes beginning 0x" + new ByteBuffer(buf,0,bl).dump() + ")");
        }
        // Every reader has already finished its stream writer by now, so this only tags and
        // validates the dictionary.
        checkDictionary();
    }

    /**
     * Create a new PDFImage from a series of InputStreams, one for each component of the image.
     * @param width the width of the image, in pixels
     * @param height the height of the image, in pixels
     * @param bitsPerComponent the number of bits per component (ie: 1, 2, 4, 8 or 16)
     * @param dpix the number of pixels per inch in the horizontal direction.
     * @param dpiy the number of pixels per inch in the vertical direction.
     * @param isJPEG specify true to suggest the image be compressed with DCTDecode (only
     *               used if <tt>bitsPerComponent</tt> is 8)
     * @param alpha specify true if the image has an alpha component (otherwise it's
     *              fully opaque). If specified the last InputStream in <tt>colors</tt> supplies the alpha
     * @param space the ColorSpace of the image
     * @param colors an array of InputStreams reading each color component and (if <code>alpha</code> is true) the alpha
     *             component of the image. Each row is padded to a whole number of bytes.
     * @throws IllegalArgumentException if either DPI value is zero, the number of arrays in <tt>colors</tt> does
     *         not match the number of components in <tt>space</tt>, or <tt>bitsPerComponent</tt> is wrong
     */
    public PDFImage(int width, int height, int bitsPerComponent, double dpix, double dpiy, boolean isJPEG, boolean alpha, ColorSpace space, InputStream[] colors) throws IOException {
        // With alpha the last stream is the alpha plane, so a three-component space with alpha
        // needs four streams.
        if (space.getNumComponents() != colors.length - (alpha ? 1 : 0))
            throw new IllegalArgumentException("Colorspace has " + space.getNumComponents() + " but there are " + colors.length + " planes");
        if (bitsPerComponent != 1 && bitsPerComponent != 2 && bitsPerComponent != 4 && bitsPerComponent != 8 && bitsPerComponent != 16)
            throw new IllegalArgumentException("BitsPerComponent must be 1, 2, 4, 8 or 16");
        // DPI is stored for getWidth and getHeight to convert pixels to points. Zero is rejected
        // here, while values of 1 or less later fall back to 72.
        if (dpix == 0 || dpiy == 0)
            throw new IllegalArgumentException("DPI must not be 0");
        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        PDFDictionary d = getDict();
        d.putExtra("DPIX", new PDFNumber(dpix));
        d.putExtra("DPIY", new PDFNumber(dpiy));
        int numComponents = colors.length - (alpha ? 1 : 0);
        d.put("BitsPerComponent", new PDFNumber(bitsPerComponent));
        d.put("Width", new PDFNumber(width));
        d.put("Height", new PDFNumber(height));
        d.putExtra("NumComponents", new PDFNumber(numComponents));
        d.put("ColorSpace", PDFColorSpace.forColorSpace(space));
        d.putExtra("MaximumCompression", PDFBoolean.TRUE);
        // DCTDecode is only suggested for 8-bit samples; at other depths isJPEG has no effect.
        if (isJPEG && bitsPerComponent == 8)
            d.putExtra("SuggestedFilter", new PDFName("DCTDecode"));

        OutputStream out = copyStream.getOutputStream();
        // Interleaves the separate planes pixel by pixel into the image stream.
        writeSamples(out, width, height, numComponents, bitsPerComponent, colors);

        // See if there's an alpha map
        if (alpha) {
            // The alpha plane becomes a one-component gray image with the same size and depth,
            // finished and validated before it is attached as SMask.
            PDFImage mask = new PDFImage();
            PDFStreamWriter maskStream = new PDFStreamWriter(mask);
            d = mask.getDict();
            d.put("Width", getDict().get("Width"));
            d.put("Height", getDict().get("Height"));
            d.put("BitsPerComponent", getDict().get("BitsPerComponent"));
            d.putExtra("NumComponents", new PDFNumber(1));
            d.put("ColorSpace", PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance()));
            d.putExtra("MaximumCompression", PDFBoolean.TRUE);

            // colors[numComponents] is the final stream, which is the alpha plane.
            InputStream[] alphas = new InputStream[] { colors[numComponents] };
            out = maskStream.getOutputStream();
            writeSamples(out, width, height, 1, bitsPerComponent, alphas);

            maskStream.finish();
            mask.checkDictionary();
            getDict().put("SMask", mask);
        }
        copyStream.finish();
        checkDictionary();
    }

    /**
     * Interleaves one input stream per component into out. At 8 or 16 bits each component gives
     * bitsPerComponent/8 bytes per pixel, taken in stream order; for example, 16-bit RGB writes R
     * high, R low, G high, G low, B high, B low for each pixel. Below 8 bits each input byte holds
     * several pixels, and the bits are repacked through a bit stream with every output row padded
     * to a byte boundary. Running out of input throws an IOException naming the pixel and
     * component.
     */
    private static void writeSamples(OutputStream out, int width, int height, int numComponents, int bitsPerComponent, InputStream[] in) throws IOException {
        if (bitsPerComponent >= 8) {
            for (int y=0;y<height;y++) {
                for (int x=0;x<width;x++) {
                    for (int p=0;p<numComponents;p++) {
                        for (int d=0;d<bitsPerComponent;d+=8) {
                            int b = in[p].read();
                            if (b >= 0)
                                out.write(b);
                            else
                                throw new IOException("Premature EOF (x=" + x + " y=" + y + " z=" + p + ")");
                        }
                    }
                }
            }
        }
        else {
            /*
             * Here we need to pack the bits correctly. We use a BitStreamOutputStream for
             * this. We keep a byte of state per input stream -- ie per colorspace component.
             */
            BitStreamOutputStream buf = new BitStreamOutputStream(out);
            // cts holds the current input byte of each component. Because x restarts at 0 on every
            // row, a fresh byte is read from every plane at each row start, matching input rows
            // padded to whole bytes.
            int[] cts = new int[numComponents];
            // mask[i] selects the i-th pixel's bits within a byte, first pixel highest. For 2 bits
            // the masks are 0xC0, 0x30, 0x0C and 0x03, and four pixels share each byte.
            int[] mask = new int[8/bitsPerComponent];
            for (int i=0;i<mask.length;i++)
                mask[i] = (((1 << bitsPerComponent)-1)) << (8 - (i+1)*bitsPerComponent);

            for (int y=0;y<height;y++) {
                for (int x=0;x<width;x++) {
                    // b is the pixel's position within the current input byte. It returns to 0
                    // every mask.length pixels, which triggers the next read.
                    int b = x%mask.length;
                    if (b == 0) {
                        for (int p=0;p<numComponents;p++) {
                            cts[p] = in[p].read();
                            if (cts[p] < 0)
                                throw new IOException("Premature EOF (x=" + x + " y=" + y + " z=" + p + ")");
                        }
                    }
                    /*
                     * Write the bits we need into the BitStreamOutputStream, making sure that we pad
                     * 0 to the nearest byte boundary at the end of each row
                     */
                    for (int p=0;p<numComponents;p++)
                        buf.write((cts[p]&mask[b]) != 0);
                }
                // Pads each output row with zero bits until the bits written for the row reach a
                // multiple of 8. The count starts at width·numComponents, so width 5 with 3
                // components starts at 15 and adds one pad bit.
                for (int x=width*numComponents;x%8!=0;x++)
                    buf.write(false);
            }
        }
        out.flush();
    }

    /**
     * Builds an image from an inline image dictionary and its raw bytes. Abbreviated keys such as
     * BPC, W, H, F and CS are renamed to their full forms. Colour spaces are resolved to
     * PDFColorSpace objects, using device names directly and other names through the content
     * processor's ColorSpace resources. The raw bytes are then copied unchanged as the encoded
     * stream. checkDictionary is not called on this path.
     */
    PDFImage(PDFDictionary d, ContentProcessor cp, byte[] raw) throws IOException {
        PDFStreamWriter copy = new PDFStreamWriter(this);
        PDFDictionary.EntryCursor c = d.cursor();
        while (c.next()) {
            String key = c.getKey();
            PDFObject value = c.getObject();
            if (key.equals("BPC"))
                key = "BitsPerComponent";
            else if (key.equals("D"))
                key = "Decode";
            else if (key.equals("DP"))
                key = "DecodeParms";
            else if (key.equals("F"))
                key = "Filter";
            else if (key.equals("H"))
                key = "Height";
            else if (key.equals("IM"))
                key = "ImageMask";
            else if (key.equals("I"))
                key = "Interpolate";
            else if (key.equals("W"))
                key = "Width";

            else if (key.equals("CS") || key.equals("ColorSpace")) {
                key = "ColorSpace";
                // A one-element array is unwrapped, so [/RGB] is handled the same as /RGB.
                if (value instanceof PDFArray && ((PDFArray)value).size() == 1)
                    value = ((PDFArray)value).get(0);
                // Device names, in short or long form, map to this library's calibrated gray, sRGB
                // and CMYK spaces rather than to resources.
                if (value.equals("G") || value.equals("DeviceGray"))
                    value = PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance());
                else if (value.equals("RGB") || value.equals("DeviceRGB")) {
                    value = PDFColorSpace.forColorSpace(PDFColorSpace.SRGB);
                }
                else if (value.equals("CMYK") || value.equals("DeviceCMYK")) {
                    value = PDFColorSpace.forColorSpace(CMYKColorSpace.getInstance());
                }
                else if (value instanceof PDFName) {
                    // Any other single name is looked up among the ColorSpace resources reachable
                    // through the content processor.
                    value = cp.findResource("ColorSpace", ((PDFName)value).getName());
                }
                else if (value instanceof PDFArray && (((PDFArray)value).get(0).equals("I") || ((PDFArray)value).get(0).equals("Indexed"))) {
                    // Indexed arrays have the form [/I base hival table]. The entry count passed
                    // on is hival+1, so hival 255 gives 256 entries.
                    PDFArray lookup = (PDFArray)value;
                    ColorSpace baseCS;
                    PDFName codeName = lookup.getName(1);
                    if (codeName.equals("G") || codeName.equals("DeviceGray")) {
                        baseCS = CalibratedGraySpace.getInstance();
                    }
                    else if (codeName.equals("RGB") || codeName.equals("DeviceRGB")) {
                        baseCS = PDFColorSpace.SRGB;
                    }
                    else if (codeName.equals("CMYK") || codeName.equals("DeviceCMYK")) {
                        baseCS = CMYKColorSpace.getInstance();
                    }
                    else if (codeName instanceof PDFName) {
                        // A named base space is resolved as a resource, and the cast requires it
                        // to be a PDFColorSpace.
                        baseCS = ((PDFColorSpace)cp.findResource("ColorSpace", codeName.getName())).getColorSpace();
                    }
                    else {
                        throw new IllegalArgumentException("Unknown CS for Indexed: " + codeName);
                    }
                    int hival = lookup.getNumber(2).getInt() + 1;
                    byte[] table = lookup.getString(3).getDecodedBytes();
                    value = PDFColorSpace.forColorSpace(new IndexedColorSpace(baseCS, hival, table));
                }
                else
                    throw new IOException("Invalid ColorSpace for inline Image: " + value);
            }
            // Every entry, renamed or not, is stored in this image's dictionary under its final
            // key.
            getDict().put(key, value);
        }
        // When Filter is an array, only its first filter decides whether the leading-byte
        // adjustment below applies.
        PDFObject f = getDict().get("Filter");
        if (f instanceof PDFArray)
            f = ((PDFArray)f).get(0);
        // Skip a single leading CR or LF before JPEG data
        int off = 0;
        // A single CR or LF before DCT data is dropped, and every other filter keeps all bytes.
        // raw must hold at least one byte, since raw[0] is read.
        if ((raw[0] == '\n' || raw[0] == '\r') && f != null && (f.equals("DCT") || f.equals("DCTDecode")))
            off = 1;
        copy.getRawOutputStream().write(raw, off, raw.length - off);
        copy.finish();
    }

    /**
     * Create an empty PDFImage - for internal use only.
     */
    private PDFImage() {
    }

    /**
     * Takes its dictionary and data from an existing stream through copyFrom with false as the
     * flag; checkDictionary is not run.
     */
    PDFImage(PDFStream copyFrom) {
        copyFrom(copyFrom, false);
    }

    /**
     * Shares readTiff with the stream constructor, for callers that already hold a parsed TIFF
     * image.
     */
    PDFImage(TiffImage tiff) throws IOException {
        readTiff(tiff);
        checkDictionary();
    }

    /**
     * Marks the dictionary as an Image XObject and validates it, throwing IllegalArgumentException
     * on failure. JPXDecode images skip the depth and colour space checks. All other images need
     * BitsPerComponent of at most 8 and a ColorSpace. A two-entry indexed space that is black then
     * white is replaced by gray, and one that is white then black is replaced by gray plus Decode
     * [1 0], which keeps the same appearance. Every image needs Width and Height of at least 1.
     */
    private void checkDictionary() {
        PDFDictionary d = getDict();
        d.put("Type", new PDFName("XObject"));
        d.put("Subtype", new PDFName("Image"));
        if (d.containsKey("Filter") && d.getName("Filter").equals("JPXDecode")) {
            // No restrictions.
        }
        else {
            if (!d.containsKey("BitsPerComponent"))
                throw new IllegalArgumentException("Can't determine BitsPerComponent");
            // Depths above 8 are rejected for every source except JPXDecode.
            if (d.getNumber("BitsPerComponent").getInt() > 8)
                throw new IllegalArgumentException("BitsPerComponent can't be greater than 8 (currently " + d.getNumber("BitsPerComponent"));

            PDFColorSpace c = (PDFColorSpace)d.get("ColorSpace");
            if (c == null)
                throw new IllegalArgumentException("Can't determine ColorSpace");
            ColorSpace cs = c.getColorSpace();
            if (cs instanceof IndexedColorSpace) {
                IndexedColorSpace ics = (IndexedColorSpace)cs;
                // Replacing a black/white palette with plain gray gives the same colours, because
                // sample 0 is black and 1 is white in both.
                if (ics.isBlackAndWhite()) {
                    d.put("ColorSpace", PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance()));
                }
                else if (ics.isWhiteAndBlack()) {
                    d.put("ColorSpace", PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance()));
                    PDFArray decode = new PDFArray(2);
                    decode.add(new PDFNumber(1));
                    decode.add(new PDFNumber(0));
                    d.put("Decode", decode);
                }
            }
        }
        if (!d.containsKey("Width"))
            throw new IllegalArgumentException("Can't determine Width");
        else if (!d.containsKey("Height"))
            throw new IllegalArgumentException("Can't determine Height");
        else if (d.getNumber("Width").getInt() < 1)
            throw new IllegalArgumentException("Width must be greater than zero");
        else if (d.getNumber("Height").getInt() < 1)
            throw new IllegalArgumentException("Height must be greater than zero");
    }

    /**
     * Get the width of the image in Points as per the PDF Specification units.
     * A Point is 1/72nd of an inch.
     */
    public float getWidth() {
        // Pixels are converted to points as pixels × 72 / DPI. For example, 300 pixels at 150 DPI
        // gives 144 points; with no stored DPI the divisor is 72, so points equal pixels.
        return (float)(getDict().getNumber("Width").getFloat() * 72F / getDPIX());
    }

    /**
     * Get the height of the image in Points as per the PDF Specification units.
     * A Point is 1/72nd of an inch.
     */
    public float getHeight() {
        return (float)(getDict().getNumber("Height").getFloat() * 72F / getDPIY());
    }

    /**
     * Get the width of the image in pixels
     */
    int getPixelWidth() {
        return getDict().getNumber("Width").getInt();
    }

    /**
     * Get the height of the image in pixels
     */
    int getPixelHeight() {
        return getDict().getNumber("Height").getInt();
    }

    /**
     * Get the horizontal resolution of the image in dots (aka pixels) per inch.
     * Returns 72 if the resolution is not known.
     */
    public double getDPIX() {
        PDFNumber n = (PDFNumber)getDict().getExtra("DPIX");
        // A missing entry or a value of 1 or less counts as unknown and yields 72. For example, a
        // JFIF density of 1 with unit 0 is rendered at 72 DPI.
        return (n == null || n.getFloat() <= 1) ? 72.0 : n.getFloat();
    }

    /**
     * Get the vertical resolution of the image in dots (aka pixels) per inch.
     * Returns 72 if the resolution is not known.
     */
    public double getDPIY() {
        PDFNumber n = (PDFNumber)getDict().getExtra("DPIY");
        return (n == null || n.getFloat() <= 1) ? 72.0 : n.getFloat();
    }

    /**
     * Specify some XMP metadata to attach to this image.
     * @param xmp a String containing the XMP metadata
     */
    public void setMetaData(String xmp) {
        getDict().setMetaData(xmp);
    }

    public Reader getMetaData() throws IOException {
        return getDict().getMetaData();
    }

    /**
     * Ensures that the <tt>PDFImage</tt> is completely written and all parts
     * of the image are now available. Calling close on a <tt>PDFImage</tt>
     * that already belongs to a document has no effect.
     */
    public void close() {
        // Only an image not yet attached to a document is made immutable; otherwise the call does
        // nothing.
        if (getDocument() == null)
            setImmutable();
    }

    PDFColorSpace getImageColorSpace() {
        return (PDFColorSpace)getDict().get("ColorSpace");
    }

    /**
     * Fills in Width and Height when Width is missing: from the BBox spans x2−x1 and y2−y1 if a
     * BBox exists, otherwise with 0. For example, BBox [0 0 200 100] gives 200 by 100.
     */
    void finish() {
        // If no Width, assume it's 0. Use BBox to calculate if there is one.
        if (!getDict().containsKey("Width")) {
            PDFArray bbox = getDict().getArray("BBox");
            if (bbox == null) {
                getDict().put("Width", new PDFNumber(0));
                getDict().put("Height", new PDFNumber(0));
            }
            else {
                getDict().put("Width", new PDFNumber(bbox.getNumber(2).getFloat() - bbox.getNumber(0).getFloat()));
                getDict().put("Height", new PDFNumber(bbox.getNumber(3).getFloat() - bbox.getNumber(1).getFloat()));
            }
        }
    }

    /*
     * Read a JPEG file, copying its segments and picking up the size, resolution,
     * ICC profile, XMP metadata and Adobe color transform.
     */
    private void readJpeg(SeekableInputStream in) throws IOException {
        // numc and precision come from the SOF segment. appID is the Adobe APP14 transform byte
        // plus one, so 0 means no Adobe segment was seen.
        int numc = 0, precision = 0;
        int appID = 0;
        PDFStreamWriter copyout = new PDFStreamWriter(this);
        PDFDictionary dict = getDict();
        ColorSpace cs = null;
        // Holds ICC_PROFILE chunks indexed by their 1-based sequence number, so that a profile
        // split across several APP2 segments can be joined in order.
        InputStream[] vICC = null;

        OutputStream copy = copyout.getRawOutputStream();

        // offset always points at the current segment's marker, so a segment chosen for copying
        // can be re-read from there.
        int marker, sl, offset = in.tell();

        do {
            marker = in.readUShort();
            boolean copySegment = true;
            // sl = segment length. This is the offset after the length word
            sl = offset + 2;

            // sl starts at offset+2, just past the marker, and for markers with a length word it
            // becomes offset + 2 + length, which is the next marker's offset. A marker at 20 with
            // length 16 ends at 38. Start of Scan sets sl to -1, which is passed to writeTo as the
            // length of the final copy. That copy includes the scan data, which has no length
            // word, and the loop ends after it.
            if (marker == 0xFFDA)
                sl = -1;            // FFDA: "Start of Scan", length may be arbitrary
            else if (marker != 0xFF01 && (marker < 0xFFD0 || marker > 0xFFD8))
                sl += in.readUShort();      // Other markers are not followed by a 16-bit length word

            if (marker >= 0xFFC0 && marker <= 0xFFC2) {
                // SOF0/SOF1/SOF2
                precision = in.readeof();
                // SOF0 to SOF2 hold precision, height, width and component count in that order.
                dict.put("BitsPerComponent", new PDFNumber(precision));
                dict.put("Height", new PDFNumber(in.readShort()));
                dict.put("Width", new PDFNumber(in.readShort()));
                numc = in.readeof();

                // Build the ColorSpace from any ICC profile segments
                if (vICC != null) {
                    // Every ICC chunk must appear before the frame header. If any numbered slot is
                    // still empty, a warning is issued, the profile is dropped, and the
                    // component-count default below applies.
                    Vector v = new Vector(vICC.length);
                    for (int i=0;i<vICC.length;i++) {
                        if (vICC[i] != null)
                            v.add(vICC[i]);
                        else {
                            PDF.reportWarning("IM2", "Unable to extract ICC profile from JPEG: Missing " + i + "/" + vICC.length);
                            v = null;
                            break;
                        }
                    }
                    if (v != null) {
                        InputStream in2 = new SequenceInputStream(v.elements());
                        try  {
                            // Any failure while parsing the profile, runtime errors included, only
                            // produces a warning and leaves cs null.
                            ICC_Profile icc = ICC_Profile.getInstance(in2);
                            cs = new ICC_ColorSpace(icc);
                        }
                        catch (Throwable t) {
                            PDF.reportWarning("IM2", "Unable to extract ICC profile from JPEG: " + t);
                        }
                        finally {
                            try {
                                in2.close();
                            }
                            catch (IOException ex) {}
                        }
                    }
                }
                // Default by component count: 1 gives gray, 3 gives sRGB, and any other count
                // gives CMYK.
                if (cs == null) {
                    if (numc == 1)
                        cs = CalibratedGraySpace.getInstance();
                    else if (numc == 3)
                        cs = PDFColorSpace.SRGB;
                    else
                        cs = CMYKColorSpace.getInstance();
                }
                dict.putExtra("NumComponents", new PDFNumber(cs.getNumComponents()));
                copySegment = true;
            }
            else if (marker >= 0xFFE0 && marker <= 0xFFEF) {
                // appn
                copySegment = false;
                // APPn segments are dropped by default. Only JFIF and Adobe segments are copied
                // into the output, while XMP and ICC segments are consumed into the metadata or
                // the profile.
                String app;
                if (marker == 0xFFE0 && (app = in.readZeroString(null)).equals("JFIF")) {
                    in.readUShort();    // version
                    // Density unit 2 means dots per centimetre and is scaled by 2.54, so 118 per
                    // cm gives 299.72 DPI. Other units store the values unscaled.
                    double dpiMultiplier = 1.0;
                    if (in.read() == 2) {
                        // 2 == pixels per cm (and we store DPI)
                        dpiMultiplier = 2.54;
                    }
                    int rx = in.readUShort();
                    int ry = in.readUShort();
                    copySegment = true;
                    dict.putExtra("DPIX", new PDFNumber(rx*dpiMultiplier));
                    dict.putExtra("DPIY", new PDFNumber(ry*dpiMultiplier));
                }
                else if (marker == 0xFFEE && (app = in.readFixedString(5, null)).equals("Adobe")) {
                    in.readUShort();    // version
                    in.readUShort();    // flags0
                    in.readUShort();    // flags1
                    // The transform byte is stored plus one so that 0 can mean absent; transform 1
                    // gives appID 2 and transform 2 gives 3.
                    appID = in.readeof() + 1;
                    copySegment = true;
                }
                else if (marker == 0xFFE1 && (app = in.readZeroString(null)).equals("http://ns.adobe.com/xap/1.0/")) {
                    // XMP segment.
                    byte[] raw = new byte[sl - in.tell()];
                    // The rest of the segment after the namespace string is the XMP packet; sl
                    // minus the current position gives its length.
                    in.read(raw);
                    dict.setMetadataBytes(raw);
                }
                else if (marker == 0xFFE2 && (app = in.readZeroString(null)).equals("ICC_PROFILE")) {
                    // ICC Profile segment. We store a reference to all so we can
                    // rebuild it later.
                    int n = in.read();
                    int N = in.read();
                    // The profile chunk runs from after the sequence and count bytes to the
                    // segment end.
                    int rawLength = sl - in.tell();
                    // The array size comes from the first valid chunk's count. Later chunks with a
                    // sequence number outside 1 to size, or a negative length, only produce a
                    // warning.
                    if (vICC == null && N > 0)
                        vICC = new InputStream[N];
                    if (vICC != null && n >= 1 && n <= vICC.length && rawLength >= 0) {
                        byte[] raw = new byte[rawLength];
                        in.read(raw);
                        vICC[n-1] = new ByteArrayInputStream(raw);
                    }
                    else {
                        PDF.reportWarning("IM2", "Ignoring invalid ICC profile segment in JPEG: " + n + "/" + N);
                    }
                }
            }
            // Copied segments are re-read from their marker, and the others are skipped by seeking
            // to sl. Either way the stream ends up at the next marker.
            if (copySegment) {
                in.seek(offset);
                in.writeTo(copy, sl < 0 ? -1 : sl - offset);
            }
            else
                in.seek(sl);

            offset = sl;
        }
        while (marker != 0xFFDA);

        int numComponents = cs.getNumComponents();
        // Four-component JPEGs with an Adobe segment get Decode [1 0 1 0 1 0 1 0], which inverts
        // every channel.
        if (appID != 0 && numComponents == 4) {
            // Invert four-component JPEGs that have an Adobe marker
            PDFArray a = new PDFArray(numComponents*2);
            for (int i=0;i<numComponents;i++) {
                a.add(new PDFNumber(1));
                a.add(new PDFNumber(0));
            }
            dict.put("Decode", a);
        }
        if (appID == 3) {   // Adobe transform flag 2
            PDFDictionary parms = new PDFDictionary();
            parms.put("ColorTransform", new PDFNumber(1));
            dict.put("DecodeParms", parms);
        }

        dict.put("ColorSpace", PDFColorSpace.forColorSpace(cs));
        dict.put("Filter", new PDFName("DCTDecode"));

        // Checked only after all segments are copied; a precision other than 8 aborts before the
        // stream is finished.
        if (dict.getNumber("BitsPerComponent").getInt() != 8)
            throw new IOException("JPEG Image must be 8bpp not " + getDict().getNumber("BitsPerComponent") + "bpp");

        copyout.finish();
    }

    /*
     * Read a PNG image.
     */
    private void readPng(BackedInputStream di) throws IOException {
        // colorType and interlaceMethod come from IHDR and decide how later chunks and the pixel
        // data are handled.
        int colorType = 0, interlaceMethod = 0;
        boolean hasSBIT = false;
        PDFImage mask = null;
        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        PDFDictionary d = getDict();
        float[] gammaInfo = null, chromInfo = null, colorInfo = null;
        // Collects IDAT slices when the pixels must be decoded here. IHDR sets it to null for
        // non-interlaced images deeper than 1 bit with no alpha channel, whose zlib data is then
        // copied as is.
        Vector streams = new Vector();      // IDAT chunks
        byte[] cc = null;
        byte[] alphacc = null;
        ColorSpace cs = null;

        // Chunks follow the 8-byte signature, and each one is a length, a type, the data and a
        // CRC.
        di.seek(8);         // skip past PNG Header
        int len, type;

        do {
            len = di.readInt();
            type = di.readInt();

            if (type == 0x49484452) {
                // IHDR
                d.put("Width", new PDFNumber(di.readInt()));
                d.put("Height", new PDFNumber(di.readInt()));
                int bitDepth =          di.readeof();
                colorType =             di.readeof();
                int compressionMethod = di.readeof();
                int filterMethod =      di.readeof();
                interlaceMethod =       di.readeof();

                if (compressionMethod != 0)
                    throw new IOException("Unknown compression scheme " + compressionMethod);
                if (filterMethod != 0)
                    throw new IOException("Unknown filter scheme " + filterMethod);
                if (bitDepth > 8)
                    throw new IOException("PNG Image cannot be 16bpp");
                if (interlaceMethod != 0 && interlaceMethod != 1)
                    throw new IOException("Unknown interlace method " + interlaceMethod);

                d.put("BitsPerComponent", new PDFNumber(bitDepth));
                // Colour types with the 0x04 bit set (4 is gray with alpha, 6 is RGB with alpha)
                // carry an inline alpha sample, which is split into mask.
                if ((colorType & 0x04) != 0)
                    mask = new PDFImage();

                // Simple images have their compressed data copied directly
                if (interlaceMethod == 0 && bitDepth != 1 && mask == null)
                    streams = null;
                // Types 0 and 4 are gray. The others start as sRGB, and palette type 3 becomes
                // indexed once PLTE has been read.
                if (colorType == 0 || colorType == 4)
                    cs = CalibratedGraySpace.getInstance();
                else
                    cs = PDFColorSpace.SRGB;
            }
            else if (type == 0x70485973) {
                // pHYs
                int rx = di.readInt();
                int ry = di.readInt();
                // Unit 1 is per metre, and dividing by 39.37 gives DPI, so 11811 becomes 300. Unit
                // 0 leaves DPI unset.
                if (di.readeof() == 1) {        // pixels per meter
                    d.putExtra("DPIX", new PDFNumber((int)(rx / 39.37)));
                    d.putExtra("DPIY", new PDFNumber((int)(ry / 39.37)));
                }
            }
            else if (type == 0x69434350) {
                // iCCP
                String nm = di.readZeroString(null);
                // The chunk holds the name, a NUL, one method byte and then the compressed
                // profile, so the profile is len − name length − 2 bytes long.
                int cm = di.readeof();
                if (cm == 0) {      // DEFLATE
                    InputStream zin = null;
                    BackedInputStream pin = di.createSubStream(di.tell(), len-2-nm.length());
                    try {
                        zin = new InflaterInputStream(pin, new Inflater(false));
                        ICC_Profile icc = ICC_Profile.getInstance(zin);
                        cs = new ICC_ColorSpace(icc);
                    }
                    catch (Throwable t) {
                        PDF.reportWarning("IM1", "Unable to extract ICC profile from PNG: " + t);
                    }
                    finally {
                        try {
                            if (zin != null)
                                zin.close();
                        }
                        catch (IOException ex) {}
                    }
                }
                // The profile bytes are skipped whether or not parsing succeeded, since the
                // inflater read from a separate sub-stream.
                di.skip(len-2-nm.length());
            }
            else if (type == 0x74524e53) {
                // tRNS. Used for indexed or key-color transparency
                if (colorType == 3) {
                    // Each tRNS byte is the alpha of one palette entry. If every listed alpha is 0
                    // or 255, fully transparent entries become [i i] Mask ranges; any partial
                    // alpha switches to a soft mask built from the per-index values.
                    alphacc = new byte[len];
                    di.readFully(alphacc);
                    PDFArray a = new PDFArray(4);
                    // The scan stops once a mask exists, and alphacc is then kept whole for
                    // lookups during decoding.
                    for (int i=0;i<len && mask == null;i++) {
                        if (alphacc[i] == (byte)0) {
                            a.add(new PDFNumber(i));
                            a.add(new PDFNumber(i));
                        }
                        else if (alphacc[i] != (byte)255) {
                            // A fresh streams vector forces decoding here even if IHDR chose
                            // direct copying. Any earlier Mask ranges are discarded.
                            streams = new Vector();
                            mask = new PDFImage();
                        }
                    }
                    if (mask == null) {
                        alphacc = null;
                        d.put("Mask", a);
                    }
                }
                else {
                    // Gray and RGB keys give one 16-bit value per component, and each is stored as
                    // a [v v] range of a colour-key Mask.
                    PDFArray a = new PDFArray(cs.getNumComponents());
                    for (int i=0;i<cs.getNumComponents();i++) {
                        int v = di.readUShort() ;
                        a.add(new PDFNumber(v));
                        a.add(new PDFNumber(v));
                    }
                    d.put("Mask", a);
                }
            }
            else if (type == 0x73434254) {
                // sBIT
                hasSBIT = true;
                di.skip(len);
            }
            else if (type == 0x67414d41) {     // "gAMA"
                // gAMA holds gamma × 100000, and the reciprocal is stored. For example, 45455
                // gives about 2.2 for each channel.
                float gamma = 1f/(di.readInt() / 100000f);
                gammaInfo = new float[] { gamma, gamma, gamma };
                if (chromInfo != null && !(cs instanceof CalibratedGraySpace))
                    cs = new CalibratedColorSpace(chromInfo, null, colorInfo, gammaInfo);
            }
            else if (type == 0x6348524d && !(cs instanceof CalibratedGraySpace)) {     // "cHRM"
                // Chromaticities are stored × 100000.
                float WhiteX =          di.readInt() / 100000f;     // Whitepoint
                float WhiteY =          di.readInt() / 100000f;
                float RedX =            di.readInt() / 100000f;     // Red
                float RedY =            di.readInt() / 100000f;
                float GreenX =          di.readInt() / 100000f;     // Green
                float GreenY =          di.readInt() / 100000f;
                float BlueX =           di.readInt() / 100000f;     // Blue
                float BlueY =           di.readInt() / 100000f;
                // Solves for each primary's luminance scale so that the primaries add up to the
                // white point. colorInfo then holds the X, Y, Z of red, green and blue, and
                // chromInfo holds the white point normalised to Y = 1.
                float div = WhiteY*(((GreenX-BlueX)*RedY - (RedX-BlueX)*GreenY + (RedX-GreenX)*BlueY));
                float RedScale =        RedY*(((GreenX-BlueX)*WhiteY  - (WhiteX-BlueX)*GreenY + (WhiteX-GreenX)*BlueY)/div);
                float RedX1 =           RedScale * (RedX / RedY);
                float RedZ1 =           RedScale * ((1.0f-RedX)/RedY - 1);
                float GreenScale =  -GreenY*(((RedX-BlueX)*WhiteY  - (WhiteX-BlueX)*RedY   + (WhiteX-RedX)*BlueY)/div);
                float GreenX1 =         GreenScale * (GreenX / GreenY);
                float GreenZ1 =         GreenScale * ((1.0f-GreenX)/GreenY - 1);
                float BlueScale =        BlueY*(((RedX-GreenX)*WhiteY - (WhiteX-GreenX)*RedY + (WhiteX-RedX)*GreenY)/div);
                float BlueX1 =          BlueScale * (BlueX / BlueY);
                float BlueZ1 =          BlueScale * ((1.0f-BlueX)/BlueY - 1);
                chromInfo = new float[] { (RedX1 + GreenX1 + BlueX1) / (RedScale + GreenScale + BlueScale), 1, (RedZ1 + GreenZ1 + BlueZ1) / (RedScale + GreenScale + BlueScale) };
                colorInfo = new float[] { RedX1, RedScale, RedZ1, GreenX1, GreenScale, GreenZ1, BlueX1, BlueScale, BlueZ1 };
                // Gamma 1 is assumed until a gAMA chunk arrives, and a later gAMA rebuilds the
                // space with the real values.
                if (gammaInfo == null)
                    gammaInfo = new float[] { 1, 1, 1 };
                cs = new CalibratedColorSpace(chromInfo, null, colorInfo, gammaInfo);
            }
            else if (type == 0x504c5445) {
                // PLTE
                cc = new byte[len];
                di.readFully(cc);
            }
            else if (type == 0x49444154) {
                // IDAT
                if (streams != null) {
                    // IDAT data is either referenced as a sub-stream for later inflation or
                    // written straight into the raw output, depending on whether streams exists.
                    streams.add(di.createSubStream(di.tell(), len));
                    di.skip(len);
                }
                else
                    di.writeTo(copyStream.getRawOutputStream(), len);
            }
            else {
                // Other chunks are ignored
                di.skip(len);
            }

            // The CRC is read past without being checked.
            di.readInt();       // CRC
        }
        while (type != 0x49454e44);     // IEND

        if (hasSBIT && cs.getNumComponents() != 1)
            cs = Color.red.getColorSpace();

        // PLTE makes the space indexed over the base space, with len/3 entries.
        if (cc != null)
            cs = new IndexedColorSpace(cs, cc.length/3, cc);

        d.put("ColorSpace", PDFColorSpace.forColorSpace(cs));

        if (streams != null) {
            // Decode the image data ourselves
            SequenceInputStream seq = new SequenceInputStream(streams.elements());
            Inflater inflater = new Inflater();
            InputStream pin = new InflaterInputStream(seq, inflater);
            int numc = cs.getNumComponents();
            d.putExtra("NumComponents", new PDFNumber(numc));
            int bitsPerComponent = d.getNumber("BitsPerComponent").getInt();
            // Bits per row include an alpha sample only for inline alpha, not for tRNS masks. RGBA
            // at width 10 and 8 bits gives 320 bits, or a rowLength of 40.
            int rowBits = (d.getNumber("Width").getInt()*bitsPerComponent)*(numc+((alphacc == null && mask != null) ? 1 : 0));
            int rows = (d.getNumber("Height").getInt());
            int pixBits = bitsPerComponent*(numc+((alphacc == null && mask != null) ? 1 : 0));
            // pixSize is the byte distance used by the Sub, Average and Paeth filters, rounded up
            // so that it is at least 1 even for sub-byte pixels.
            int pixSize = (pixBits+7)>>3;
            int rowLength = (rowBits+7)>>3;
            byte[] th = new byte[rowLength];
            byte[] lastRow = new byte[rowLength];
            // Interlaced images are inflated pass by pass into a full-size buffer whose rows keep
            // a filter-byte slot, and that buffer then feeds the common loop.
            if (interlaceMethod == 1) {
                // Copy the 7 interlaced passes out to a non-interlaced image, each row still
                // preceded by its filter byte, then treat it as non-interlaced.
                byte[] data = new byte[(1+rowLength)*rows];
                int width = d.getNumber("Width").getInt();

                for (int p=0;p<7;p++) {
                    int xinc  = interlaceColumnStep[p];
                    int yinc  = interlaceRowStep[p];
                    int xoff  = interlaceColumnStart[p];
                    int yoff  = interlaceRowStart[p];
                    // Bytes per row of this pass are the pass's column count × pixBits, rounded
                    // up. Width 10 in pass index 1 (start 4, step 8) has one column.
                    int prowLength = (((width - xoff + (xinc - 1)) / xinc) * pixBits + 7) >> 3;
                    // Each pass starts with a zeroed previous row, since the PNG filters treat the
                    // row above a pass's first row as zero.
                    for (int i=0;i<prowLength;i++)
                        lastRow[i] = 0;
                    int offset = xoff * pixSize;
                    for (int y=yoff;y<rows;y+=yinc) {
                        unfilterPngRow(pin, th, lastRow, prowLength, pixSize, y, rows);
                        // Each pass pixel's bytes land at column xoff + k·xinc of the full row;
                        // offset is xoff in bytes, and the +1 skips the row's filter-byte slot.
                        for (int x=0;x<prowLength;x+=pixSize) {
                            for (int i=0;i<pixSize;i++)
                                data[y*(rowLength+1) + x*xinc + i + offset + 1] = th[x + i];
                        }
                        // Swapping the buffers makes the row just decoded the previous row for the
                        // next one, without copying.
                        byte[] to = lastRow;
                        lastRow = th;
                        th = to;
                    }
                }
                // The filter-byte slots of the rebuilt buffer stay 0, meaning None, so the loop
                // below only has to copy. lastRow is cleared for that loop.
                for (int i=0;i<lastRow.length;i++)
                    lastRow[i] = 0;
                pin = new ByteArrayInputStream(data);
            }

            PDFStreamWriter maskStream = (mask == null ? null : new PDFStreamWriter(mask));

            for (int y=0;y<rows;y++) {
                unfilterPngRow(pin, th, lastRow, th.length, pixSize, y, rows);
                if (alphacc == null && mask != null) {
                    // Inline alpha is split off here: numc colour bytes go to the image and the
                    // next byte goes to the mask. Colour types with alpha allow 8 or 16 bits, and
                    // 16 is rejected above, so every sample is one byte.
                    for (int i=0;i<th.length;) {
                        copyStream.writeBytesRange(th, i, numc);
                        i += numc;
                        maskStream.writeByte(th[i++]);
                    }
                }
                else {
                    copyStream.writeBytes(th);
                    if (alphacc != null) {
                        // For palette images with partial alpha, each index in the row is looked
                        // up in alphacc. Indices beyond the tRNS table are opaque, so with a
                        // 2-entry table index 3 writes 255.
                        int mask0 = (1<<bitsPerComponent)-1;
                        for (int i=0;i<rowBits;i+=bitsPerComponent) {
                            int mask1 = (mask0<<(i%8));
                            int index = (th[i/8] & mask1)>>(i%8);
                            maskStream.writeByte((index < alphacc.length) ? alphacc[index] : (byte)255);
                        }
                    }
                }
                byte[] to = lastRow;
                lastRow = th;
                th = to;
            }
            if (maskStream != null)
                maskStream.finish();
            // Ending the inflater releases its native zlib state.
            seq.close();
            inflater.end();
        }
        else {
            // Copy the compressed data directly, using the PNG predictor
            d.put("Filter", new PDFName("FlateDecode"));
            PDFDictionary parms = new PDFDictionary();
            // Predictor 15 declares that every row starts with its own PNG filter byte, which
            // matches raw IDAT data. Colors, BitsPerComponent and Columns give the row size.
            parms.put("Predictor", new PDFNumber(15));
            parms.put("Colors", PDFNumber.valueOf(cs.getNumComponents()));
            parms.put("BitsPerComponent", d.getNumber("BitsPerComponent"));
            parms.put("Columns", d.getNumber("Width"));
            d.put("DecodeParms", parms);
        }

        if (mask != null) {
            PDFDictionary mc = mask.getDict();
            mc.put("Width", d.get("Width"));
            mc.put("Height", d.get("Height"));
            // Masks built from tRNS hold one looked-up byte per pixel and so are always 8-bit,
            // while inline alpha keeps the image depth.
            if (alphacc == null)
                mc.put("BitsPerComponent", d.get("BitsPerComponent"));
            else
                mc.put("BitsPerComponent", new PDFNumber(8));
            mc.put("ColorSpace", PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance()));
            mask.checkDictionary();
            d.put("SMask", mask);
        }

        copyStream.finish();
    }

    // Undo the PNG filter step for row "r".
    private static void unfilterPngRow(InputStream pin, byte[] r, byte[] lr, int rowLength, int pixSize, int y, int rows) throws IOException {
        // The first byte of each row is the filter type. The loop then reads exactly rowLength
        // bytes, repeating short reads.
        int bc = pin.read();
        int offset = 0;
        do {
            offset += pin.read(r, offset, rowLength-offset);
        }
        while (offset != rowLength);

        // Sub adds the byte pixSize to the left, Up adds the byte above, and Average adds the
        // floor of (left+up)/2, so left 200 and up 100 add 150. Paeth adds whichever of left, up
        // and upper-left is closest to left+up−upper-left. Bytes before the first pixel count as
        // 0.
        if (bc == 0) {
            // None
        }
        else if (bc == 1) {
            // Sub
            for (int i=pixSize;i<rowLength;i++)
                r[i] = (byte)(r[i]+r[i-pixSize]);
        }
        else if (bc == 2) {
            // Up
            for (int i=0;i<rowLength;i++)
                r[i] = (byte)(r[i]+lr[i]);
        }
        else if (bc == 3) {
            // Average
            for (int i=0;i<rowLength;i++)
                r[i] = (byte)(r[i]+((((i<pixSize) ? 0 : r[i-pixSize]&0xFF) + (lr[i]&0xFF)) >> 1));
        }
        else if (bc == 4) {
            // Paeth
            for (int i=0;i<rowLength;i++) {
                int a = (i < pixSize) ? 0 : (int)r[i-pixSize]&0xFF;
                int b = (int)lr[i]&0xFF;
                int c = (i < pixSize) ? 0 : (int)lr[i-pixSize]&0xFF;
                int p = a + b - c;
                int pa = p - a;
                if (pa < 0) pa = -pa;
                int pb = p - b;
                if (pb < 0) pb = -pb;
                int pc = p - c;
                if (pc < 0) pc = -pc;
                // Ties prefer left, then up. For example, a=10, b=20, c=15 gives p=15 with
                // distances 5, 5 and 0, so c is chosen.
                int pr = (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c;
                r[i] = (byte)(r[i] + pr);
            }
        }
        else
            throw new IOException("Unknown PNG filter '" + bc + "' on row " + y + "/" + rows);
    }

    /**
     * Reads only the first image of a GIF. It reads the screen header and global colour table,
     * then extensions, of which only the Graphic Control transparent index is used, then the image
     * descriptor, an optional local table and the LZW data. Output is 8-bit indices in an indexed
     * sRGB space. Interlaced rows are reordered top to bottom, and a transparent index becomes a
     * colour-key Mask.
     */
    private void readGif(BackedInputStream in) throws IOException {
        byte[] map = null;
        // GIF header fields are little-endian.
        in.setBigEndian(false);
        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        PDFDictionary dict = getDict();
        int numc = 1;
        dict.putExtra("NumComponents", new PDFNumber(numc));
        in.skip(3);     // signature
        in.skip(3);     // version

        in.readUShort(); // width
        in.readUShort(); // height
        int flags0 = in.readeof();
        boolean gctfl = (flags0 & 0x80) != 0;
        int gctSize = flags0 & 0x07;
        in.readeof();   // background color
        in.readeof();   // aspect ratio
        int transparentColor = -1;

        if (gctfl) {
            // A table holds 2^(n+1) three-byte entries, so n = 7 gives 256 entries, or 768 bytes.
            map = new byte[(2 << gctSize) * 3];
            in.readFully(map);
        }

        int sep;
        // 0x21 starts an extension: a label, then sub-blocks each prefixed by its length, ending
        // with a zero-length block.
        while ((sep = in.readeof()) == 0x21) {
            int lab = in.readeof();
            int bs = in.readeof();

            // The Graphic Control block is 4 bytes: flags, a two-byte delay and the transparent
            // index. The readeof after it fetches the next block length, so the skip loop handles
            // any remainder.
            if (lab == 0xF9) {
                /*
                 * Graphic Control Extension
                 * flags::3::Disposal, ::1::UserInput, ::1::TransparentIndex
                 */
                int flags = in.readeof();
                in.readUShort();    // delay in hundredths of sec
                if ((flags&0x01) == 0x01)
                    transparentColor = in.readeof();
                else
                    in.readeof();
                bs = in.readeof();
            }
            while (bs > 0) {
                in.skip(bs);
                bs = in.readeof();
            }
        }
        if (sep != 0x2C) {
            /*
             * 0x3B - trailer   - terminate
             * 0x21 - extension - 2 bytes 
             *          1: Function Code
             *          2: Number of Data Bytes
             *          3-...: Data Bytes (sub-blocks)
             */
            throw new IOException("Unable to parse GIF - no Image Separator " +
                    " preceding first image at " + in.tell() + " (found 0x" + Integer.toHexString(sep));
        }

        // Only the first image is read.
        in.readUShort();    // left
        in.readUShort();    // top
        dict.put("Width", new PDFNumber(in.readUShort()));
        dict.put("Height", new PDFNumber(in.readUShort()));
        int imageFlags = in.readeof();
        // lctfl is true when the 0x80 flag is clear, so !lctfl means a local table follows, and it
        // replaces the global one.
        boolean lctfl = (imageFlags & 0x80) != 128;
        boolean interlaced = (imageFlags & 0x40) == 64;

        if (!lctfl) {
            map = new byte[(2 << (imageFlags & 0x07)) * 3];
            in.readFully(map);
        }

        dict.put("ColorSpace", PDFColorSpace.forColorSpace(new IndexedColorSpace(PDFColorSpace.SRGB, map.length / 3, map)));
        dict.put("BitsPerComponent", new PDFNumber(8));

        // Collect the image data sub-blocks
        Vector streams = new Vector();
        // The initial LZW code width is the minimum code size plus one, so 8 gives 9-bit codes.
        int codeSize = in.readeof() + 1;
        // Data sub-blocks are kept as sub-streams and skipped, up to the zero-length terminator,
        // then decompressed as one sequence.
        for (int i=in.read();i>0;i=in.read()) {
            streams.add(in.createSubStream(in.tell(), i));
            in.skip(i);
        }

        InputStream gin = new LZWInputStream(new SequenceInputStream(streams.elements()), codeSize, LZWInputStream.VARIATION_GIF);
        if (!interlaced) {
            // Non-interlaced indices are already in row order and are streamed straight through
            // the decompressor.
            dict.putExtra("MaximumCompression", PDFBoolean.TRUE);
            PDFObject.copyStream(gin, copyStream.getOutputStream());
        }
        else {
            int width = dict.getNumber("Width").getInt();
            int height = dict.getNumber("Height").getInt();
            // Interlaced data is read whole, and rows are placed by the four GIF passes, with i
            // counting source rows across all of them. For height 10, the source rows go to 0, 8,
            // 4, 2, 6, 1, 3, 5, 7, 9.
            byte[] raw = new byte[width*height];
            byte[] data = new byte[width*height];
            new DataInputStream(gin).readFully(raw);
            int i = 0;
            for (int y=0;y<height;y+=8, i++)
                System.arraycopy(raw, i*width, data, y*width, width);
            for (int y=4;y<height;y+=8, i++)
                System.arraycopy(raw, i*width, data, y*width, width);
            for (int y=2;y<height;y+=4, i++)
                System.arraycopy(raw, i*width, data, y*width, width);
            for (int y=1;y<height;y+=2, i++)
                System.arraycopy(raw, i*width, data, y*width, width);
            copyStream.getOutputStream().write(data);
        }

        gin.close();

        if (transparentColor >= 0) {
            PDFArray cpy = new PDFArray(2);
            cpy.add(new PDFNumber(transparentColor));
            cpy.add(new PDFNumber(transparentColor));
            dict.put("Mask", cpy);
        }

        copyStream.finish();
    }

    /*
     * Read a TIFF image.
     */
    private void readTiff(TiffImage ti) throws IOException {
        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        PDFDictionary d = getDict();
        // An alpha sample is excluded from the colour count, so RGBA gives 3 and CMYKA gives 4.
        int numc = ti.getNumComponents() - (ti.isTranslucent() ? 1 : 0);    // May be RGBA or CMYKA
        d.putExtra("DPIX", new PDFNumber(ti.getXResolution()));
        d.putExtra("DPIY", new PDFNumber(ti.getYResolution()));
        d.put("Width", new PDFNumber(ti.getWidth()));
        d.put("Height", new PDFNumber(ti.getHeight()));
        d.put("BitsPerComponent", new PDFNumber(ti.getBitsPerComponent()));
        d.putExtra("NumComponents", new PDFNumber(numc));
        ColorSpace space = ti.getColorSpace();
        // Without an embedded colour space, 1, 3 or 4 components give gray, sRGB or CMYK, and
        // other counts are rejected.
        if (space == null) {
            if (numc == 1)
                space = CalibratedGraySpace.getInstance();
            else if (numc == 3)
                space = PDFColorSpace.SRGB;
            else if (numc == 4)
                space = CMYKColorSpace.getInstance();
            else
                throw new IOException("Can't use TIFF image with " + numc + " components");
        }
        // Colour maps hold RGB triplets, so a one-component base is widened to sRGB before the
        // space becomes indexed.
        if (ti.getColorMap() != null) {
            // A color map is always RGB
            if (space.getNumComponents() == 1)
                space = PDFColorSpace.SRGB;
            byte[] map = ti.getColorMap();
            space = new IndexedColorSpace(space, map.length/3, map);
        }
        d.put("ColorSpace", PDFColorSpace.forColorSpace(space));
        // TIFF compression types 6 and 7 (JPEG) suggest DCT encoding for the written stream.
        if (ti.getCompressionType() == 6 || ti.getCompressionType() == 7)
            d.putExtra("SuggestedFilter", new PDFName("DCTDecode"));
        byte[] xmp = ti.getXMPMetaData();
        if (xmp != null)
            d.setMetadataBytes(xmp);
        // Photometric 0 (WhiteIsZero) on a gray image sets Invert. Values 4 and 8 are rejected,
        // and 6 (YCbCr) is handled as 2 (RGB).
        int ph = ti.getPhotoMetric();
        if (space.getType() == ColorSpace.TYPE_GRAY && ph == 0)
            d.putExtra("Invert", PDFBoolean.TRUE);
        if (ph == 4) {
            throw new IOException("Can't load TIFF with Transparency Mask");
        }
        else if (ph == 8) {
            throw new IOException("Can't load TIFF with CIEL*a*b photometrics");
        }
        else if (ph == 6)
            ph = 2;     // Y'CbCr image writes out as regular RGB

        boolean done = false;
        // The data is copied without decoding only when all of these hold: Group 4 compression,
        // one 1-bit sample, T6 options 0, photometric 0 or 1, exactly one strip, fill order not 2,
        // and no RecompressImage property. K = -1 in DecodeParms selects Group 4 decoding.
        if (ti.getTagInt(Tag.Compression) == 4 &&
            ti.getTagInt(Tag.BitsPerSample) == 1 &&
            ti.getTagInt(Tag.SamplesPerPixel) == 1 &&
            ti.getTagInt(Tag.T6Options) == 0x00 &&
            (ph == 0 || ph == 1) &&
            ti.getTagIntArray(Tag.StripOffsets) != null &&
            ti.getTagIntArray(Tag.StripOffsets).length == 1 &&
            ti.getTagInt(Tag.FillOrder) != 2 &&
            PDF.getPropertyManager().getProperty("RecompressImage") == null) {
            // Single-strip bilevel Group 4 data can be copied directly as CCITTFaxDecode
            ti.writeUncompressedSamplesTo(copyStream.getRawOutputStream());
            d.put("Filter", new PDFName("CCITTFaxDecode"));
            PDFDictionary parms = new PDFDictionary();
            parms.put("K", new PDFNumber(-1));
            parms.put("Columns", new PDFNumber(ti.getWidth()));
            if (ph == 1)
                parms.put("BlackIs1", PDFBoolean.TRUE);
            d.put("DecodeParms", parms);
            done = true;
        }
        else if (ti.isJFIF()) {
            // JFIF-based TIFF data is copied as a DCT stream.
            ti.writeUncompressedSamplesTo(copyStream.getRawOutputStream());
            d.put("Filter", new PDFName("DCTDecode"));
            done = true;
        }
        if (!done) {
            // Any other layout is decoded by the TIFF reader. Colour samples go to this image, and
            // for translucent images the alpha samples go to a gray SMask of the same size and
            // depth.
            d.putExtra("MaximumCompression", PDFBoolean.TRUE);
            OutputStream out = copyStream.getOutputStream();
            ti.writeSamplesTo(out, true, false);
            if (ti.isTranslucent()) {
                // Write out the transparency as a separate image
                PDFImage mask = new PDFImage();
                PDFStreamWriter maskStream = new PDFStreamWriter(mask);
                d = mask.getDict();
                d.put("Width", getDict().get("Width"));
                d.put("Height", getDict().get("Height"));
                d.put("BitsPerComponent", getDict().get("BitsPerComponent"));
                d.put("ColorSpace", PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance()));
                d.putExtra("MaximumCompression", PDFBoolean.TRUE);

                out = maskStream.getOutputStream();
                ti.writeSamplesTo(out, false, true);
                maskStream.finish();
                mask.checkDictionary();
                getDict().put("SMask", mask);
            }
        }
        // Any clip path in the TIFF is kept for getClipPath.
        this.clipPath = ti.getClipPath();
        copyStream.finish();
    }

    /*
     * Read binary PBM, PGM and PPM images
     */
    private void readPnm(int type, SeekableInputStream in) throws IOException {
        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        PDFDictionary dict = getDict();
        // Header tokens are read in order: magic, width, height and the maximum value. P4 has no
        // maximum field, so max starts non-null there and three tokens are enough.
        int ch = in.read();
        String magic = null;
        String width = null;
        String height = null;
        String max = ((type == 4) ? "na" : null);

        while ((magic == null || width == null || height == null || max == null) && ch >= 0) {
            // Whitespace and # comments between tokens are skipped. A comment beginning "Filter "
            // sets the suggested filter, and "Filter DCTDecode 80" also sets quality 80.
            while (ch >= 0 && (ch == '#' || Character.isWhitespace((char)ch))) {
                // A comment may indicate the suggested filter, eg: "# Filter DCTDecode 80"
                while (ch == '#') {
                    // Skip comment
                    StringBuffer sb = new StringBuffer();
                    for (ch = in.read();ch >= 0 && ch != '\r' && ch != '\n';ch=in.read())  
                        sb.append((char)ch);
                    if (sb.toString().trim().startsWith("Filter ")) {
                        sb.toString().trim();
                        String filter = sb.substring(7).trim();
                        // A quality is taken only when a space follows the name and the name
                        // begins with DCTDecode. Otherwise the whole text is stored as the filter
                        // name.
                        if (filter.indexOf(" ") > 0 && filter.startsWith("DCTDecode")) {
                            dict.putExtra("SuggestedFilter", new PDFName("DCTDecode"));
                            dict.putExtra("SuggestedFilterQuality", new PDFNumber(Integer.parseInt(filter.substring(filter.indexOf(" ")).trim())));
                        }
                        else
                            dict.putExtra("SuggestedFilter", new PDFName(filter));
                        dict.putExtra("NumComponents", new PDFNumber(type == 6 ? 3 : 1));
                    }
                }
                while (ch >= 0 && Character.isWhitespace((char)ch))
                    ch = in.read();
            }

            // Read word to the next whitespace
            StringBuffer sb = new StringBuffer(5);
            // A token ends at the first whitespace; that character stays in ch and is skipped on
            // the next pass.
            while (ch >= 0 && !Character.isWhitespace(ch)) {
                sb.append((char)ch);
                ch = in.read();
            }
            if (magic == null)
                magic = sb.toString().trim();
            else if (width == null)
                width = sb.toString().trim();
            else if (height == null)
                height = sb.toString().trim();
            else if (max == null)
                max = sb.toString().trim();
        }

        // The single whitespace byte after the last token is already in ch, so the stream now
        // stands at the first sample byte.
        int w = Integer.parseInt(width), h = Integer.parseInt(height);
        dict.put("Width", new PDFNumber(w));
        dict.put("Height", new PDFNumber(h));

        if (type == 4) {
            // PBM - 1-bit black and white.
            dict.put("ColorSpace", PDFColorSpace.forColorSpace(CalibratedGraySpace.getInstance()));
            dict.put("BitsPerComponent", new PDFNumber(1));
            dict.putExtra("NumComponents", new PDFNumber(1));
            dict.putExtra("Invert", PDFBoolean.TRUE);
            OutputStream out = copyStream.getOutputStream();
            // PBM rows hold 1 bit per pixel, padded to whole bytes, so the data is (w+7)/8 × h
            // bytes; width 10 and height 3 give 6 bytes. Invert is set because a 1 bit is black in
            // PBM.
            in.writeTo(out, ((w+7)>>3)*h);
            out.close();
        }
        else if (type == 5 || type == 6) {
            // PGM - 8-bit grey or PPM, RGB 24-bit
            int numc = type == 5 ? 1 : 3;
            dict.put("ColorSpace", PDFColorSpace.forColorSpace((type == 5) ? (ColorSpace)CalibratedGraySpace.getInstance() : PDFColorSpace.SRGB));
            dict.putExtra("NumComponents", new PDFNumber(numc));
            dict.put("BitsPerComponent", new PDFNumber(8));
            OutputStream out = copyStream.getOutputStream();
            int remaining = w*h*numc;
            // A maximum of 255, or "linear", copies bytes as they are. Smaller maxima rescale each
            // sample to 0–255, so maximum 15 with sample 7 gives 7·255/15 = 119.
            if (max.equals("linear") || max.equals("255"))
                in.writeTo(out, remaining);
            else {
                int maxc = Integer.parseInt(max);
                if (maxc > 255)
                    throw new IOException("Only 8-bit PGMs supported");
                for (int i=0;i<remaining;i++)
                    out.write((in.read()*255)/maxc);
            }
            out.close();
        }
        in.close();
        copyStream.finish();
    }

    /*
     * Read a JP2 file. The file is copied unchanged; the header boxes supply the size,
     * colorspace, palette and resolution, and any XML boxes become the metadata.
     */
    private void readJpeg2000(BackedInputStream in) throws IOException {
        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        PDFDictionary dict = getDict();
        // set is true when the ImageHeader byte after the compression type is non-zero. Only then
        // is a ColorSpace entry written, with numc and any palette deciding it.
        boolean set = false;
        ColorSpace cs = null;
        String xml = "";
        int numc = 0, paletteSize = 0;
        BackedInputStream ins = null;
        // Top-level boxes are a length, a type and a body; a length of 0 or less stops the scan.
        while (in.available() > 3) {
            int len = in.readInt();
            if (len <= 0)
                break;
            int sig = in.readInt();
            // Each box body becomes a sub-stream so it can be parsed while the outer stream moves
            // on to the next box.
            BackedInputStream bin = in.createSubStream(in.tell(), len - 8);
            in.skip(len - 8);
            if (sig == 0x6a703268) {    // "jp2h" - JP2 Header box
                while (bin.available() > 0) {
                    int subLen = bin.readInt();
                    if (subLen <= 0)
                        break;
                    int subSig = bin.readInt();
                    BackedInputStream subBox = bin.createSubStream(bin.tell(), subLen - 8);
                    bin.skip(subLen - 8);

                    if (subSig == 0x69686472) { // ImageHeader box
                        int h = subBox.readInt();
                        int w = subBox.readInt();
                        numc = subBox.readShort();
                        // The stored depth is the byte plus one. A byte of 255 gives 256 and
                        // leaves BitsPerComponent unset.
                        int precision = subBox.readeof() + 1;
                        subBox.readeof();   // compression type
                        set = subBox.readeof() != 0;

                        dict.put("Width", new PDFNumber(w));
                        dict.put("Height", new PDFNumber(h));
                        if (precision != 256)
                            dict.put("BitsPerComponent", new PDFNumber(precision));
                    }
                    else if (subSig == 0x70636c72) { // Palette Box
                        // NE = Number of entries
                        // NC = Number of components
                        int NE = subBox.readShort();
                        // Only three-component, 8-bit palettes with at most 256 entries are
                        // accepted.
                        paletteSize = NE;
                        int NC = subBox.readeof();
                        if (NC != 3)
                            throw new IOException("Can't load JPEG2000 with " + NC + "-component palette");
                        if (NE > 256)
                            throw new IOException("Can't load JPEG2000 with " + NE + "-entry palette");
                        for (int i=0;i<NC;i++) {
                            int prec = subBox.readeof() + 1;
                            if (prec != 8)
                                throw new IOException("Can't load JPEG2000 with " + prec + " bit palette entry");
                        }
                        // The sub-stream is kept at the first entry, so the palette bytes can be
                        // read after every box has been scanned.
                        ins = subBox;
                    }
                    else if (subSig == 0x636f6c72) { // Color Spec Box
                        int meth = subBox.readeof();
                        subBox.readShort();

                        // Method 1 gives an enumerated space, where 16 is sRGB and 17 is
                        // greyscale; method 2 embeds an ICC profile. Other values leave cs unset.
                        if (meth == 1) {        // Enumerated
                            int eid = subBox.readInt();
                            if (eid == 16) {   // sRGB
                                cs = PDFColorSpace.SRGB;
                            }
                            else if (eid == 17) {   // Greyscale
                                cs = CalibratedGraySpace.getInstance();
                            }
                        }
                        else if (meth == 2) {
                            try {
                                ICC_Profile p = ICC_Profile.getInstance(subBox);
                                cs = new ICC_ColorSpace(p);
                            }
                            catch (Throwable t) {
                                PDF.reportWarning("IM2", "Unable to extract ICC profile from JPEG2000: " + t);
                            }
                        }
                    }
                    else if (subSig == 0x72657320) { // Resolution Box
                        subBox.readInt();
                        int kind = subBox.readInt();
                        if (kind == 0x72657363 || kind == 0x72657364) { // "resc" or "resd"
                            // DPI is computed as numerator × 254.0005 / denominator and truncated;
                            // for example, 300/254 gives 300.
                            int rn1 = subBox.readUShort(), rd1 = subBox.readUShort();
                            int rn2 = subBox.readUShort(), rd2 = subBox.readUShort();
                            dict.putExtra("DPIX", new PDFNumber((int)(rn1 * 254.0005 / rd1)));
                            dict.putExtra("DPIY", new PDFNumber((int)(rn2 * 254.0005 / rd2)));
                        }
                    }
                }
            }
            else if (sig == 0x786d6c20) {   // "xml "
                // For XML boxes, the encoding named in the prolog decodes the box and the XML
                // declaration is stripped. When a second box arrives, the collected text is
                // wrapped in a JPEG2000 root element, which is closed after the loop.
                String enc = "UTF-8";
                bin.mark(50);
                if (bin.matches(PDFObject.toBytes("<?xml")) && bin.search(PDFObject.toBytes("encoding="))) {
                    // The 10 skipped bytes are the nine characters of encoding= plus one quote,
                    // and the name is then read up to the closing quote.
                    bin.skip(10);
                    StringBuffer type = new StringBuffer();
                    int c;
                    while ((c = bin.read()) != '"' && c != '\'') {
                        type.append((char)c);
                    }
                    enc = type.toString();
                }
                bin.reset();
                String fragment;
                try {
                    fragment = bin.readFixedString(bin.length(), enc);
                    if (fragment.startsWith("<?xml"))
                        fragment = fragment.substring(fragment.indexOf("?>")+2);
                }
                catch (Exception ex) {
                    throw PDFObject.wrapExceptionWithMessage("Unable to extract XML in \"" + enc + "\"", ex);
                }
                if (xml.length()>0 && !xml.startsWith("<JPEG2000>"))
                    xml = "<JPEG2000>\n" + xml;
                xml += fragment;
            }
        }
        if (set) {
            if (cs == null) {
                if (numc == 1)
                    cs = CalibratedGraySpace.getInstance();
                else if (numc == 3)
                    cs = PDFColorSpace.SRGB;
                else if (numc == 4)
                    cs = CMYKColorSpace.getInstance();
            }

            // Palette entries are read now, from the kept Palette box position, and make the space
            // indexed over cs.
            if (paletteSize != 0) {
                byte[] map = new byte[paletteSize*3];
                ins.readFully(map);
                cs = new IndexedColorSpace(cs, paletteSize, map);
            }
            dict.put("ColorSpace", PDFColorSpace.forColorSpace(cs));
        }
        if (xml.startsWith("<JPEG2000>"))
            xml += "\n</JPEG2000>";
        if (xml.length() > 0)
            setMetaData(xml);

        // The whole file, all boxes included, is copied unchanged as the JPXDecode data.
        in.seek(0);
        in.writeTo(copyStream.getRawOutputStream());
        dict.put("Filter", new PDFName("JPXDecode"));
        copyStream.finish();
    }

    /*
     * Read an uncompressed BMP image.
     */
    private void readBmp(SeekableInputStream in) throws IOException {
        // BMP fields are little-endian, read in order: signature, file size, reserved, pixel data
        // offset, header size, width, height, planes, bit count, compression, image size,
        // resolutions, colours used and important colours.
        in.setBigEndian(false);
        PDFStreamWriter copyStream = new PDFStreamWriter(this);
        OutputStream out = copyStream.getOutputStream();
        PDFDictionary d = getDict();

        in.skip(2);
        in.readInt();       // file size
        in.skip(4);         // reserved 0
        int foffBits = in.readInt();
        in.skip(4);         // HeaderSize1
        int width = in.readInt();
        int height = in.readInt();
        int planes = in.readUShort();
        int bitCount = in.readUShort();
        int compression = in.readInt();
        in.skip(4);         // BitmapSize
        // Resolution is stored in pixels per metre, and dividing by 39.37 gives DPI, so 2835
        // becomes 72.
        d.putExtra("DPIX", new PDFNumber((int)(in.readInt() / 39.37)));
        d.putExtra("DPIY", new PDFNumber((int)(in.readInt() / 39.37)));
        int colorsUsed = in.readInt();
        in.readInt();       // important colors

        if (compression != 0)
            throw new IllegalArgumentException("Can't parse compressed BMP images");
        if (planes != 1)
            throw new IllegalArgumentException("Can't parse BMP images with planes!=1");

        d.put("Width", new PDFNumber(width));
        d.put("Height", new PDFNumber(height));
        // File rows are padded to multiples of 4 bytes (span), while bSpan is the unpadded row
        // length that gets written. 24-bit data at width 5 has a span of 16 and a bSpan of 15.
        int span = (((bitCount*width + 31)>>5)<<2);
        int bSpan = ((bitCount*width + 7)>>3);

        if (bitCount != 24) {
            // A colour count of 0 means the full 2^bitCount palette.
            if (colorsUsed == 0)
                colorsUsed = 1<<bitCount;
            byte[] map = new byte[colorsUsed*3];
            for (int i=0;i<colorsUsed;i++) {
                // Palette entries are stored as BGR plus a pad byte
                map[i*3+2] = (byte)in.read();
                map[i*3+1] =(byte)in.read();
                map[i*3] = (byte)in.read();
                in.read();
            }
            d.put("ColorSpace", PDFColorSpace.forColorSpace(new IndexedColorSpace(PDFColorSpace.SRGB, colorsUsed, map)));
            d.put("BitsPerComponent", new PDFNumber(bitCount));
            d.putExtra("NumComponents", new PDFNumber(1));
            // Rows are stored bottom line to top line
            for (int y=height-1;y>=0;y--) {
                // Output row y is read from foffBits + y·span as y counts down, so the first row
                // written is the last row stored.
                in.seek(foffBits+(y*span));
                in.writeTo(out, bSpan);
            }
        }
        else {
            d.put("ColorSpace", PDFColorSpace.forColorSpace(PDFColorSpace.SRGB));
            d.put("BitsPerComponent", new PDFNumber(8));
            d.putExtra("NumComponents", new PDFNumber(3));
            for (int y=height-1;y>=0;y--) {
                in.seek(foffBits+(y*span));
                // 24-bit pixels are stored as B, G, R and are written in reverse as R, G, B.
                for (int x=0;x<width*3;x+=3) {
                    int b1 = in.read();
                    int b2 = in.read();
                    int b3 = in.read();
                    out.write(b3);
                    out.write(b2);
                    out.write(b1);
                }
            }
        }

        copyStream.finish();
    }

    /**
     * Marks in feat what this image needs: its depth, a soft mask, alternates and whether one is
     * the print default, interpolation, and the colour space's own features. Any error while
     * reading BitsPerComponent is ignored.
     */
    void addOutputFeatures(OutputProfile feat) {
        PDFDictionary d = getDict();
        try {
            if (d.getNumber("BitsPerComponent") != null) {
                int bpc = d.getNumber("BitsPerComponent").getInt();
                if (bpc == 1) feat.set(OutputProfile.Feature.ImageDepth1);
                else if (bpc == 2) feat.set(OutputProfile.Feature.ImageDepth2);
                else if (bpc == 4) feat.set(OutputProfile.Feature.ImageDepth4);
                else if (bpc == 8) feat.set(OutputProfile.Feature.ImageDepth8);
                else if (bpc == 16) feat.set(OutputProfile.Feature.ImageDepth16);
            }
        }
        catch (Exception e) {}

        if (d.containsKey("SMask"))
            feat.set(OutputProfile.Feature.ImageTransparency);

        if (d.containsKey("Alternates")) {
            PDFArray alt = d.getArray("Alternates");
            for (int i=0;i<alt.size();i++) {
                feat.set(OutputProfile.Feature.AlternateImage);
                PDFDictionary altImg = alt.getDictionary(i);
                if (altImg.containsKey("DefaultForPrinting") && altImg.getBoolean("DefaultForPrinting").getValue()) 
                    feat.set(OutputProfile.Feature.AlternateImagePrints);
            }
        }

        if (d.containsKey("Interpolate") && d.getBoolean("Interpolate").getValue())
            feat.set(OutputProfile.Feature.InterpolatedImage);

        if (getImageColorSpace() != null) {
            getImageColorSpace().addFeatures(feat);
            if (getImageColorSpace().getComponents() == 4) {
                // filterCodes packs one code per 4-bit nibble. Each nibble is checked, so a code
                // of 7 anywhere in the chain of a four-component image sets CMYKJPEG.
                int f = PDFObject.filterCodes(d.get("Filter"));
                for (;f>0;f/=16) {
                    if ((f & 0x0F) == 7)
                        feat.set(OutputProfile.Feature.CMYKJPEG);
                }
            }
        }
    }

    boolean isImageMask() {
        return getDict().containsKey("ImageMask") && getDict().getBoolean("ImageMask").getValue();
    }

    String getClipPath() {
        return clipPath;
    }

    /**
     * Reports whether the encoded data can be used unchanged. Only filter codes 7 or 9 qualify,
     * and only with no SMask, Mask, Decode or ImageMask and with a colour space that is absent or
     * not Indexed.
     */
    boolean canCopyDirectly() {
        int filter = filterCodes(getDict().get("Filter"));
        return (filter == 7 || filter == 9) &&
              !getDict().containsKey("SMask") &&
              !getDict().containsKey("Mask") &&
              !getDict().containsKey("Decode") &&
              !isImageMask() &&
              // A JPXDecode image may leave out /ColorSpace, taking it from the JPEG 2000 data
              (getImageColorSpace() == null || !getImageColorSpace().getColorSpaceName().equals("Indexed"));
    }

    /*
     * Create a RenderedImage of the whole image at full resolution.
     */
    synchronized RenderedImage renderImage(Color fillColor, boolean createRGB, boolean decodeAll) throws IOException {
        // Zoom 1 with the box from (0,0) to the full pixel size, so there is no cropping and no
        // downsampling.
        return decodeImage(fillColor, createRGB, decodeAll, 1, 0, 0, getPixelWidth(), getPixelHeight());
    }

    /**
     * Mask rendering needs getRaster, so any RenderedImage that is not a BufferedImage is copied
     * into one with the same colour model.
     */
    private BufferedImage renderBufferedImage(Color fillColor, boolean createRGB, boolean decodeAll, int zoom, int x1, int y1, int x2, int y2) throws IOException {
        RenderedImage image = decodeImage(fillColor, createRGB, decodeAll, zoom, x1, y1, x2, y2);
        if (image instanceof BufferedImage)
            return (BufferedImage)image;
        return new BufferedImage(image.getColorModel(), image.copyData(null), false, null);
    }

    /*
     * Decode the image, cropped to the box (x1,y1)-(x2,y2). If zoom is 8 or more the image
     * may be downsampled.
     */
    synchronized RenderedImage decodeImage(Color fillColor, boolean createRGB, boolean decodeAll, int zoom, int x1, int y1, int x2, int y2) throws IOException {
        // Setting the BufferedImage property traces each filter chosen below to standard error.
        boolean debug = PDF.hasProperty("BufferedImage");
        boolean imageMask = isImageMask();
        int width = getDict().getNumber("Width").getInt();
        int height = getDict().getNumber("Height").getInt();
        // Image masks are always treated as 1 bit, whatever BitsPerComponent says.
        int bitDepth = imageMask ? 1 : getDict().getNumber("BitsPerComponent").getInt();
        // hasAlpha counts only masks given as image streams. Colour-key Mask arrays are applied
        // later through the palette.
        boolean hasAlpha = getDict().get("SMask") instanceof PDFImage || getDict().get("Mask") instanceof PDFImage;
        byte[] lookup = null;
        int maskc = 0;
        boolean imageMaskLookup = imageMask;
        PDFArray decode = getDict().getArray("Decode");
        // True only for a two-entry Decode of exactly [1 0].
        boolean swap = decode != null && decode.size() == 2 && decode.getNumber(0).getInt() == 1 && decode.getNumber(1).getInt() == 0;

        ColorSpace colorSpace = null;

        // An image mask becomes a two-entry RGBA palette. Sample 0 paints fillColor and sample 1
        // is transparent white, or the reverse for Decode [1 0], which is fully used up here.
        if (imageMask) {
            lookup = new byte[] {
                (byte)(swap ? 255 : fillColor.getRed()),
                (byte)(swap ? 255 : fillColor.getGreen()),
                (byte)(swap ? 255 : fillColor.getBlue()),
                (byte)(swap ? 0 : fillColor.getAlpha()),
                (byte)(swap ? fillColor.getRed() : 255),
                (byte)(swap ? fillColor.getGreen() : 255),
                (byte)(swap ? fillColor.getBlue() : 255),
                (byte)(swap ? fillColor.getAlpha() : 0),
            };
            colorSpace = PDFColorSpace.SRGB;
            decode = null;
        }
        else {
            PDFColorSpace pcs = getImageColorSpace();
            // A JPXDecode image may leave out /ColorSpace, which the JPEG 2000 data then gives
            colorSpace = pcs != null ? pcs.getColorSpace() : ((ImageExtractable)getDecodedStream()).getRenderedImage(null).getColorModel().getColorSpace();
            // Indexed spaces are split into their palette bytes and base space, and the samples
            // then carry indices.
            if (colorSpace instanceof IndexedColorSpace) {
                lookup = ((IndexedColorSpace)colorSpace).getLookup();
                colorSpace = ((IndexedColorSpace)colorSpace).getBase();
            }

            // 1-bit images are always rendered through an RGB palette: black and white (swapped
            // for Decode [1 0]) when there is no palette, or the existing palette converted to
            // sRGB.
            if (bitDepth == 1) {
                if (lookup == null) {
                    lookup = new byte[] {
                        (byte)(swap ? 255 : 0),
                        (byte)(swap ? 255 : 0),
                        (byte)(swap ? 255 : 0),
                        (byte)(swap ? 0 : 255),
                        (byte)(swap ? 0 : 255),
                        (byte)(swap ? 0 : 255),
                    };
                    decode = null;
                }
                else {
                    // Force a colorspace conversion to RGB.
                    int numColors = colorSpace.getNumComponents();
                    float[] tmp = new float[numColors];
                    int len = lookup.length / numColors;
                    byte[] newLookup = new byte[len * 3];
                    for (int i=0;i<len;i++) {
                        for (int j=0;j<numColors;j++)
                            tmp[j] = (float)(((int)lookup[i * numColors + j]) & 0xFF) / 255f;
                        // Palette bytes are scaled to 0–1 for toRGB and rounded back with +0.5, so
                        // 0.5 becomes 128.
                        float[] rgb = colorSpace.toRGB(tmp);
                        newLookup[i * 3 + 0] = (byte)(int)(rgb[0] * 255f + 0.5f);
                        newLookup[i * 3 + 1] = (byte)(int)(rgb[1] * 255f + 0.5f);
                        newLookup[i * 3 + 2] = (byte)(int)(rgb[2] * 255f + 0.5f);
                    }
                    lookup = newLookup;
                }
                colorSpace = PDFColorSpace.SRGB;
            }
        }

        if (debug)
            System.err.println("--> getImage(bpc=" + bitDepth + " numc=" + (lookup == null ? ("" + colorSpace.getNumComponents()) : ("1(" + colorSpace.getNumComponents() + ")")) + " w=" + width + " h=" + height + " zoom=" + zoom + " box=[" + x1 + " " + y1 + " " + x2 + " " + y2 + "]" + (hasAlpha ? " alpha" : "") +  " rgbok=" + createRGB + " srgb=" + (colorSpace == PDFColorSpace.SRGB) + " " + (imageMask ? " imagemask" : "") + (swap ? " blackis1" : "") + " filter=" + getDict().get("Filter") + ") " + this);

        //------------ DECODING STAGE --------------

        InputStream in = getDecodedStream();

        // Normalize 2, 4 and 16 bits per component to 8
        if (bitDepth == 2 || bitDepth == 4 || bitDepth == 16) {
            in = new BitDepthInputStream(in, bitDepth, width*(lookup != null ? 1 : colorSpace.getNumComponents()), lookup == null);
            if (debug) System.err.println("    In Filter: " + bitDepth + "bpc to 8bpc");
            // 2, 4 and 16-bit samples have been rescaled to 8 bits, with the row width counted in
            // samples (one per pixel for indexed data), and everything after this treats the data
            // as 8-bit.
            bitDepth = 8;
        }

        // Apply any Decode array
        if (decode != null) {
            in = new DecodeArrayInputStream(in, decode, lookup != null);
            if (debug) System.err.println("    In Filter: Decode");
        }

        // Handle indexing step
        if (lookup != null && (
                maskc != 0 ||
               (zoom >= 8 && bitDepth != 1) ||
                hasAlpha ||
                colorSpace != PDFColorSpace.SRGB)) {

            // Depending on output method we may need to convert the colorspace to sRGB
            if (createRGB && maskc == 0) {
                // De-indexing happens when the palette cannot be kept: for alpha merging, for
                // downsampling, which needs real colour values, or because the base space is not
                // sRGB. With createRGB the palette is converted to sRGB once, instead of every
                // pixel.
                int numColors = colorSpace.getNumComponents();
                float[] tmp = new float[numColors];
                int len = lookup.length / numColors;
                byte[] newLookup = new byte[len * 3];
                for (int i=0;i<len;i++) {
                    for (int j=0;j<numColors;j++)
                        tmp[j] = (float)(((int)lookup[i * numColors + j]) & 0xFF) / 255f;
                    float[] rgb = colorSpace.toRGB(tmp);
                    newLookup[i * 3 + 0] = (byte)(int)(rgb[0] * 255f + 0.5f);
                    newLookup[i * 3 + 1] = (byte)(int)(rgb[1] * 255f + 0.5f);
                    newLookup[i * 3 + 2] = (byte)(int)(rgb[2] * 255f + 0.5f);
                }
                lookup = newLookup;
                if (debug) System.err.println("    In IndexMap to sRGB");
                colorSpace = PDFColorSpace.SRGB;
            }

            // Indices are expanded into full samples using lookup.length/spp entries. For image
            // masks the palette has an alpha byte per entry, so spp counts it and the output
            // carries alpha; for example, 8 bytes with spp 4 give 2 entries.
            if (maskc != 0 || hasAlpha || !createRGB || (zoom >= 8 && bitDepth != 1)) {
                int spp = colorSpace.getNumComponents();
                if (imageMaskLookup) {
                    spp++;
                    hasAlpha = true;
                }
                in = new BitPackedInputStream(in, lookup, lookup.length / spp, width, bitDepth, spp);
                if (debug) System.err.println("    In Filter: DeIndex");
                bitDepth = 8;
                lookup = null;
            }
        }
        else if (createRGB && colorSpace != PDFColorSpace.SRGB) {
            // Non-indexed data that must be RGB is converted per pixel when the space converts
            // itself or has one component. Otherwise the space is only normalised.
            if (colorSpace instanceof ColorConverter || colorSpace.getNumComponents() == 1) {
                in = new IndexedColorInputStream(in, colorSpace);
                if (debug) System.err.println("    In Filter: toRGB");
                colorSpace = PDFColorSpace.SRGB;
            }
            else
                colorSpace = PDFColorSpace.normalizeColorSpace(colorSpace);
        }

        // The function space's table is built before any samples are converted through it.
        if (colorSpace instanceof FunctionColorSpace)
            ((FunctionColorSpace)colorSpace).buildTable();

        // For soft or stencil masks, each pixel gets room for an alpha sample, which is filled
        // from the mask image once the raster is built.
        if (hasAlpha && !imageMaskLookup) {
            if (debug) System.err.println("    In Filter: InterpolateAlpha");
            in = new AlphaPaddingInputStream(in, colorSpace.getNumComponents());
        }

        int spp = lookup != null ? 1 : colorSpace.getNumComponents();
        // Colour and alpha samples are counted and rounded up to bytes, so RGB with alpha at 8
        // bits and width 100 gives 400.
        int rowLength = (width * (spp+(hasAlpha?1:0))*bitDepth+7)>>3;
        int unZoomedRowLength = rowLength;
        // expected is the full uncropped byte count, and any shortfall is later padded with zeros.
        int expected = rowLength * height;
        ByteArrayOutputStream countOut = new ByteArrayOutputStream();
        OutputStream out = countOut;

        // Crop to the requested box; the crop is put in front of any downsampling below
        boolean crop = x1 != 0 || y1 != 0 || x2 != width || y2 != height;
        // The byte range of columns x1 to x2 within a source row. For 8-bit RGB, x1 = 10 and x2 =
        // 20 give bytes 30 to 60.
        int lineStart = (x1 * (spp+(hasAlpha?1:0))*bitDepth)>>3;
        int lineEnd = (x2*(spp+(hasAlpha?1:0))*bitDepth+7)>>3;
        if (crop) {
            width = x2 - x1;
            height = y2 - y1;
            rowLength = (width * (spp+(hasAlpha?1:0))*bitDepth+7)>>3;
            if (debug) System.err.println("    Out Filter: Crop(" + y1 + "<=y<=" + y2 + " rowstart=" + lineStart + " rowend=" + lineEnd + " rowlen=" + unZoomedRowLength + ") " + "now " + width + "x" + height + " rowlen=" + rowLength);
        }

        // Downsample for large zoom values
        if (zoom >= 8 && (bitDepth == 1 && !hasAlpha || (bitDepth == 8 && lookup == null))) {
            // Downsampling divides each axis by 8 for 1-bit data without alpha or non-indexed
            // 8-bit data, and zoom 64 or more adds a second stage. For example, 1000×800 becomes
            // 125×100 and then 16×13.
            if (zoom >= 64) {
                out = new DownsamplingOutputStream(out, (width+7)>>3, spp+(hasAlpha?1:0), 8, false); 
                if (debug) System.err.println("    Out Filter: Downsample(w=" + (width>>3) + " numc=" + spp + " bpc=8)");
            }
            // Output streams wrap one another, so bytes pass first through the stream created
            // last: the crop, then this stage, then the optional second stage.
            out = new DownsamplingOutputStream(out, width, spp+(hasAlpha?1:0), bitDepth, swap); 
            if (debug) System.err.println("    Out Filter: Downsample(w=" + width + " numc=" + spp + " bpc=" + bitDepth + ")");
            width = (width + 7) >> 3;
            height = (height + 7) >> 3;
            if (zoom >= 64)
                width = (width + 7) >> 3;
            if (zoom >= 64)
                height = (height + 7) >> 3;
            // Downsampled 1-bit data comes out as 8-bit gray, so the palette is dropped.
            if (bitDepth == 1) {
                bitDepth = 8;
                colorSpace = CalibratedGraySpace.getInstance();
                lookup = null;
            }
            rowLength = (width * (spp+(hasAlpha?1:0))*bitDepth+7)>>3;
        }
        if (crop)
            out = new CroppingOutputStream(out, lineStart, y1, lineEnd, y2, unZoomedRowLength);

        //------------ END DECODING STAGE --------------

        if (in instanceof ImageExtractable && out instanceof ByteArrayOutputStream && ((ImageExtractable)in).canExtractRenderedImage()) {
            // If the decoder can build the image itself and no output filter was added, its image
            // is returned directly in the chosen colour space.
            if (createRGB) {
                colorSpace = PDFColorSpace.normalizeColorSpace(colorSpace);
            }
            RenderedImage img = ((ImageExtractable)in).getRenderedImage(colorSpace);
            if (debug)
                System.err.println("<-- getImage: early exit with " + img + " cs=" + img.getColorModel().getColorSpace());
            return img;
        }

        //------------ COPYING STAGE --------------

        byte[] data = null;
        int doff = 0;
        int dlen = 0;
        // When the decoded bytes already sit in a buffer, that array is used instead of being
        // copied through the output stream.
        if (in instanceof ImageExtractable && out instanceof ByteArrayOutputStream) {
            ByteBuffer bb = ((ImageExtractable)in).getByteBuffer();
            if (bb != null) {        // Don't bother copying the data
                data = bb.getUnderlyingByteArray();
                doff = bb.getUnderlyingOffset();
                dlen = bb.length();
            }
        }
        else if (in instanceof BackedInputStream && out instanceof ByteArrayOutputStream) {
            ByteBuffer bb = ((BackedInputStream)in).getByteBuffer();
            if (bb != null) {        // Don't bother copying the data
                data = bb.getUnderlyingByteArray();
                doff = bb.getUnderlyingOffset();
                dlen = bb.length();
            }
        }
        if (data == null) {
            int total = 0;
            try {
                byte[] inData = new byte[unZoomedRowLength];
                int r;
                while ((r = in.read(inData, 0, inData.length)) >= 0) {
                    out.write(inData, 0, r);
                    total += r;
                }
                // Only with decodeAll is a shortfall of more than 10 bytes an error. Otherwise an
                // EOF is reported through handleError and the data read so far is used.
                if (decodeAll && expected - total > 10)
                    throw new EOFException("Image too short: expected " + expected + " bytes, got " + total);
            }
            catch (IOException e) {
                if (!decodeAll && e instanceof EOFException) 
                    PDF.handleError("IM4", "Unexpected EOF when decoding image: ", e);
                else
                    throw e;
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException e) {}
            }

            // Missing bytes are written as zeros so the raster has every row; for example,
            // expected 400 and got 390 adds 10 zero bytes.
            if (expected != total) {
                if (debug)
                    System.err.println("    Image too short: expected " + expected + " bytes, got " + total);
                for (int i=0;i<expected-total;i++)
                    out.write(0);
            }

            out.close();
            data = countOut.toByteArray();
            dlen = data.length;
        }
        // A buffer with a non-zero offset is copied into a new array that starts at 0.
        if (doff != 0) {
            byte[] ndata = new byte[dlen];
            System.arraycopy(data, doff, ndata, 0, dlen);
            data = ndata;
            doff = 0;
        }
        DataBufferByte dbuf = new DataBufferByte(data, dlen, doff);

        if (debug)
            System.err.println("<-- getImage: bpc=" + bitDepth + " numc=" + (lookup == null ? ("" + colorSpace.getNumComponents()) : ("1(" + colorSpace.getNumComponents() + ")")) + " w=" + width + " h=" + height + " srgb=" + (colorSpace == PDFColorSpace.SRGB) + " rowlen=" + rowLength + ": buffer=" + dbuf.getSize() + " bytes = [" + ByteBuffer.debug(dbuf.getData(),dbuf.getOffset(),dbuf.getSize() < 12 ? dbuf.getSize() : 12) + "]");

        int[] bpcs = new int[spp+(hasAlpha?1:0)];
        for (int i=0;i<bpcs.length;i++)
            bpcs[i] = bitDepth;

        ColorModel cm = null;
        if (lookup != null) {
            // The palette is capped at 2^bitDepth entries, so a 4-entry palette on 1-bit data
            // keeps 2.
            int len = lookup.length / 3;
            if (len > (1 << bitDepth))
                len = (1 << bitDepth);
            if (getDict().containsKey("Mask") && getDict().get("Mask") instanceof PDFArray) {
                // Color-key masking: make the masked entries of the lookup transparent
                byte[] newMap = new byte[len*4];
                for (int i=0;i<len;i++) {
                    newMap[i * 4 + 0] = lookup[i * 3 + 0];
                    newMap[i * 4 + 1] = lookup[i * 3 + 1];
                    newMap[i * 4 + 2] = lookup[i * 3 + 2];
                    newMap[i * 4 + 3] = (byte)255;
                }
                PDFArray arr = getDict().getArray("Mask");
                // Each pair in the Mask array is an inclusive index range whose alpha becomes 0;
                // for example, [0 0] hides index 0.
                for (int i=0;i<arr.size();i+=2) {
                    int a1 = arr.getNumber(i).getInt();
                    int a2 = arr.getNumber(i+1).getInt();
                    for (int j=a1;j<=a2;j++)
                        newMap[j * 4 + 3] = (byte)0;
                }
                lookup = newMap;
                imageMaskLookup = true;
            }

            // imageMaskLookup tells IndexColorModel whether each palette entry carries an alpha
            // byte.
            cm = new IndexColorModel(bitDepth, len, lookup, 0, imageMaskLookup);
        }
        else
            cm = new ComponentColorModel(colorSpace, bpcs, hasAlpha, false, hasAlpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        SampleModel sm = null;
        if (cm instanceof IndexColorModel) {
            // 8-bit indices use one byte per pixel, while smaller depths pack several pixels per
            // byte with rowLength as the stride.
            if (bitDepth == 8)
                sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, new int[] { 255 });
            else
                sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bitDepth, rowLength, 0);
        }
        else {
            // bpcs is reused as the band offsets 0, 1, 2 … of the interleaved bytes.
            for (int i=0;i<bpcs.length;i++)
                bpcs[i] = i;
            sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, spp+(hasAlpha?1:0), rowLength, bpcs);
        }
        WritableRaster raster = WritableRaster.createWritableRaster(sm, dbuf, null);
        BufferedImage img = new BufferedImage(cm, raster, false, null);
        // The alpha band is filled from the mask image rendered with the same zoom and box, so the
        // sizes match. An SMask's values are copied straight in, while a stencil Mask sets alpha
        // to 0 wherever its sample is non-zero.
        if (hasAlpha) {
            WritableRaster mraster = img.getAlphaRaster();
            if (mraster != null) {
                if (getDict().get("SMask") instanceof PDFImage) {
                    BufferedImage msk = ((PDFImage)getDict().getStream("SMask")).renderBufferedImage(Color.black, false, decodeAll, zoom, x1, y1, x2, y2);
                    mraster.setRect(msk.getRaster());
                }
                else if (getDict().get("Mask") instanceof PDFImage) {
                    Raster msk = ((PDFImage)getDict().getStream("Mask")).renderBufferedImage(Color.black, false, decodeAll, zoom, x1, y1, x2, y2).getRaster();
                    for (int x=0;x<width;x++) {
                        for (int y=0;y<height;y++) {
                            if (msk.getSample(x,y,0) != 0)
                                mraster.setSample(x, y, 0, 0);
                        }
                    }
                }
            }
        }

        return img;
    }
}
