package org.galteza.pdf2.dynimage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.galteza.pdf2.DeviceNColorSpace;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFPattern;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.SpotColorSpace;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.FixedColor;
import org.galteza.util.log.BFOLogger;

/**
 * <p>A variation on {@code BufferedImage} that can have components added to it
 * at runtime. When first created, it is constructed with a {@code ColorSpace}
 * instance; if it is a subclass of {@code org.galteza.pdf2.DeviceNColorSpace},
 * then additional inks can be added to the image. Each component in the
 * color space, including components subsequently added via {@link #addInk},
 * take up one band of the image.</p>
 * 
 * <p>The color components can be read via the {@link #getRaster} and
 * {@code WriteableRaster#setPixel} methods, and drawn on via the AWT. The image
 * can be converted to a PDFImage for embedding in PDF documents.</p>
 */
public class DynamicBufferedImage extends BufferedImage {
    
    static final BFOLogger logger = BFOLogger.getLogger("org.galteza.pdf2");

    final DynamicImageHelper helper;

    private List<String> inkNames; // All inks in raster
    /**
     * Copy-on-write so notifying listeners in addInk never clashes with listeners being added or
     * removed.
     */
    private List<InkListener> listeners = new CopyOnWriteArrayList<InkListener>();
    
    // "colorModel" and "inkNames" work together to provide the full
    // colour space of this image. "inkNames" always ends with the
    // alpha channel.
    private ColorModel colorModel;
    private final boolean rgbBased; // If it's RGB-based
    /**
     * Cached result of extractInk("All"); addInk uses its data to fill new bands.
     */
    private DynamicBufferedImage allInkImage;
    
    // Indexes into "inkNames" of the inks that are active.
    private BitSet activeInks;

    private DynamicBufferedImage(ColorSpace colorSpace, InkRaster raster) {
        // The model is built from the raster's own ink names, so bands and colour components line
        // up one-to-one, with the alpha channel as the last band.
        super(new DeviceNColorModel(colorSpace, ((InkDataBuffer)raster.getDataBuffer()).getNames()), raster, false, null);
        this.activeInks = new BitSet();
        // Kept in a field because getColorModel is overridden to return it, and addInk replaces
        // it; the model held by BufferedImage itself is never updated.
        this.colorModel = super.getColorModel();
        this.inkNames = ((InkDataBuffer)raster.getDataBuffer()).getNames();
        helper = new DynamicImageHelper(this);
        rgbBased = isRgbBased(colorSpace);
    }
    
    DynamicBufferedImage(ColorSpace colorSpace, int width, int height, byte[][] data) {
        this(colorSpace, new InkRaster(new InkSampleModel(width, height, componentNames(colorSpace), isRgbBased(colorSpace)), new InkDataBuffer(data, componentNames(colorSpace), isRgbBased(colorSpace))));
    }
    
    public DynamicBufferedImage(ColorSpace colorSpace, int width, int height) {
        this(colorSpace, new InkRaster(width, height, componentNames(colorSpace), isRgbBased(colorSpace)));
    }

    // Given an arbitrary ColorSpace, return a list of the names of its colour components
    // plus a special value ALPHA_CHANNEL used to hold the alpha of this image
    private static List<String> componentNames(ColorSpace colorSpace) {
        List<String> names = new ArrayList<String>(colorSpace.getNumComponents() + 1);
        for (int i=0; i<colorSpace.getNumComponents(); i++)
            colorSpace.getName(i);
        for (int i=0;i<colorSpace.getNumComponents(); i++)
            names.add(colorSpace.getName(i));
        // Alpha is always appended last, so an RGB space gives four names.
        names.add(ALPHA_CHANNEL);
        return names;
    }
    
    static boolean isRgbBased(ColorSpace colorSpace) {
        // Checked first because a LinearColorSpace reports TYPE_GRAY even when it stands for an
        // RGB channel.
        if (colorSpace instanceof LinearColorSpace)
            return ((LinearColorSpace)colorSpace).isRgb();
        // A DeviceN space counts as RGB-based when its fallback space is RGB.
        return colorSpace.getType() == ColorSpace.TYPE_RGB || (colorSpace instanceof DeviceNColorSpace && ((DeviceNColorSpace)colorSpace).getFallbackColorSpace().getType() == ColorSpace.TYPE_RGB);
    }
    
    /**
     * Create a new {@code DynamicBufferedImage} from an existing {@code BufferedImage}.
     * @param image the existing image, in any colour space
     * @param colorSpace the colour space to place the image into, or {@code null} to
     * copy the existing {@code BufferedImage}'s colour space.
     */
    public DynamicBufferedImage(BufferedImage image, ColorSpace colorSpace) {
        // A null colour space means the image keeps the source's colour space.
        this(colorSpace == null ? image.getColorModel().getColorSpace() : colorSpace, image.getWidth(), image.getHeight());
        
        int height = getHeight();
        int width = getWidth();
        ColorSpace buffCS = getColorModel().getColorSpace();
        // Indexed images: all 256 possible palette entries are converted once, then each pixel is
        // a table lookup on the index in band 0.
        if (image.getColorModel() instanceof IndexColorModel) {
            int[][] iarray = new int[256][];
            for (int i=0;i<256;i++) {
                iarray[i] = getColorModel().getUnnormalizedComponents(new FixedColor(image.getColorModel().getRGB(i), true).getComponents(buffCS, null), 0, null, 0);
            }
            WritableRaster raster = getRaster();
            for (int j=0;j<height;j++) {
                for (int i=0;i<width;i++) {
                    int p =     image.getRaster().getSample(i, j, 0);
                    raster.setPixel(i, j, iarray[p]);
                }
            }
        } else {
            WritableRaster srcRaster = image.getRaster();
            WritableRaster newRaster = getRaster();
            ColorModel cm = image.getColorModel();
            ColorSpace cs = cm.getColorSpace();
            
            // Register any spot inks we might be missing
            if (cs instanceof DeviceNColorSpace) {
                DeviceNColorSpace dsp = (DeviceNColorSpace)cs;
                for (int i=0;i<dsp.getNumComponents(); i++) {
                    if (!dsp.isProcessComponent(i) && !getInkNames().contains(dsp.getName(i)))
                        addInk(dsp.getComponentColorSpace(i));
                }
            }
            ColorModel newCM = getColorModel();
            buffCS = newCM.getColorSpace();

            float[] source = new float[cm.getNumComponents()];
            float[] comps = new float[newCM.getNumComponents()];
            int[] iarray = new int[newCM.getNumComponents()];
            // Passing the previous array back to getDataElements lets the raster reuse it instead
            // of allocating one per pixel.
            Object p = null;
            for (int j=0;j<height;j++) {
                for (int i=0;i<width;i++) {
                    p = srcRaster.getDataElements(i, j, p);
                    cm.getNormalizedComponents(p, source, 0);
                    // Alpha is read as the last normalized component; a source without alpha is
                    // treated as fully opaque.
                    float ink = cm.hasAlpha() ? source[source.length - 1] : 1;
                    FixedColor.convert(cs, source, ink, buffCS, comps, 0);
                    newRaster.setPixel(i, j, newCM.getUnnormalizedComponents(comps, 0, iarray, 0));
                }
            }
        }
        // Marks every colour component as active, but not the alpha band. buffCS is re-read after
        // any addInk above, so added spot inks are included; e.g. CMYK plus one spot ink sets bits
        // 0 to 4.
        activeInks.set(0, buffCS.getNumComponents(), true);
    }
    
    /**
     * Return the DeviceN colour space being used by this {@code DynamicBufferedImage}.
     * If the colour space originally used to create this {@code DynamicBufferedImage},
     * was not a DeviceN colour space, a new DeviceNColorSpace will be created.
     */
    public DeviceNColorSpace getDeviceNColorSpace() {
        ColorSpace colorSpace = getColorModel().getColorSpace();
        if (colorSpace instanceof DeviceNColorSpace)
            return (DeviceNColorSpace)colorSpace;
        DeviceNColorSpace.Builder dnbuilder = new DeviceNColorSpace.Builder();
        dnbuilder.setColorSpace(colorSpace);
        // Each component becomes a spot ink whose colour is that component at full value alone,
        // e.g. Green in RGB becomes (0, 1, 0).
        for (int i=0;i<colorSpace.getNumComponents(); i++) {
            float[] f = new float[colorSpace.getNumComponents()];
            f[i] = 1.0f;
            dnbuilder.addInk(new SpotColorSpace(colorSpace.getName(i), new FixedColor(colorSpace, f, 1f)));
        }
        return dnbuilder.create();
    }
    
    /**
     * Return the String identifiers for the inks in this
     * image, including the alpha channel.
     */
    public List<String> getInkNames() {
        // addInk replaces this list rather than changing it, so a list obtained earlier keeps the
        // names it had at that time.
        return inkNames;
    }

    /**
     * Return the String identifiers for the inks in this
     * image that have been selected for display.
     */
    List<String> getActiveInkNames() {
        List<String> list = new ArrayList<String>();
        // Walks the set bits in index order, so names come back in band order.
        for (int i=activeInks.nextSetBit(0);i >= 0; i=activeInks.nextSetBit(i + 1)) {
            list.add(inkNames.get(i));
        }
        return list;
    }

    void setActiveInks(List<String> inks) {
        if (activeInks.cardinality() != inkNames.size()) {
            for (String name : inks) {
                // These names are accepted but mark no ink active; any other unknown name throws.
                if (name.equals("All") || name.equals("None") || name.equals(ALPHA_CHANNEL)) {
                    // nothing extra to do
                } else {
                    int i = inkNames.indexOf(name);
                    if (i < 0) {
                        throw new IllegalArgumentException("Ink \""+name+"\" is not in the output");
                    }
                    activeInks.set(i);
                }
            }
        }
    }

    /**
     * Add an ink to the image's DeviceN colourspace.
     * @param colorSpace the {@code SpotColorSpace} to add to this image
     */
    public void addInk(SpotColorSpace colorSpace) {
        ColorSpace oldcolorSpace = getColorModel().getColorSpace();
        if (!(oldcolorSpace instanceof DeviceNColorSpace))
            throw new IllegalStateException("DynamicBufferedImage is not based on a DeviceNColorSpace, so inks cannot be added");
        String name = colorSpace.getName(0);
        // "All" and "None" are reserved because they are used as special channel names by
        // extractInk and setActiveInks.
        if (name.equals("All") || name.equals("None")) 
            throw new IllegalArgumentException("Ink \""+name+"\" is invalid");
        if (inkNames.contains(name))
            throw new IllegalArgumentException("Ink \""+name+"\" already defined");
        
        DeviceNColorSpace.Builder builder = new DeviceNColorSpace.Builder();
        ColorSpace targetCS = oldcolorSpace instanceof DeviceNColorSpace ? ((DeviceNColorSpace)oldcolorSpace).getFallbackColorSpace() : oldcolorSpace;
        builder.setColorSpace(targetCS);
        if (oldcolorSpace instanceof DeviceNColorSpace) {
            for (int i=0;i<oldcolorSpace.getNumComponents(); i++)
                builder.addInk(((DeviceNColorSpace)oldcolorSpace).getComponentColorSpace(i));
        } else {
            for (int i=0;i<oldcolorSpace.getNumComponents(); i++) {
                float[] f = new float[oldcolorSpace.getNumComponents()];
                f[i] = 1.0f;
                builder.addInk(new SpotColorSpace(oldcolorSpace.getName(i), new FixedColor(oldcolorSpace, f, 1f)));
            }
        }
        // An ink defined against another colour space is remapped into the fallback space so every
        // ink of the DeviceN space shares one target.
        if (!colorSpace.getFallbackColorSpace().equals(targetCS)) {
            logger.warning("DB1", "Ink \""+name+"\" specified in different colorspace to target: remapping");
            colorSpace = (SpotColorSpace)colorSpace.remap(targetCS);
        }
        builder.addInk(colorSpace);
        
        DeviceNColorSpace newcolorSpace = builder.create();
        List<String> newInks = new ArrayList<String>(inkNames);
        // Inserted before the last element so the alpha channel stays last, e.g. [Cyan, Magenta,
        // Yellow, Black, alpha] plus "Orange" becomes [Cyan, Magenta, Yellow, Black, Orange,
        // alpha].
        newInks.add(newInks.size() - 1, name);
        inkNames = Collections.unmodifiableList(newInks);
        // Replaced after inkNames is updated so the model and the name list describe the same
        // bands.
        this.colorModel = new DeviceNColorModel(newcolorSpace, inkNames);
        // One byte per pixel for the new band; if the "All" image has been created, its data is
        // copied in as the starting content of the new ink, otherwise the band starts at zero.
        byte[] newData = new byte[getWidth()*getHeight()];
        if (allInkImage != null) {
            byte[] allData = ((InkDataBuffer)allInkImage.getRaster().getDataBuffer()).getBankData(0);
            System.arraycopy(allData, 0, newData, 0, allData.length);
        }
        ((InkRaster)this.getRaster()).addInk(inkNames, newData);
        // Listeners are told only after the raster holds the new band; the copy-on-write list lets
        // a listener add or remove listeners during this loop.
        for (InkListener listener : listeners) {
            listener.inkAdded(name);
        }
    }
    
    /**
     * Return {@code true} if the component at the specified index is a process component.
     * For images not based on a {@code DeviceNColorSpace}, every component except the
     * last is treated as a process component.
     */
    public boolean isProcessInk(int ink) {
        ColorSpace colorSpace = getColorModel().getColorSpace();
        int n = colorSpace.getNumComponents();
        return ink >= 0 && ink < n - 1 &&
                    (!(colorSpace instanceof DeviceNColorSpace)
                        || ((DeviceNColorSpace)colorSpace).isProcessComponent(ink));
    }

    /**
     * Returns a Greyscale-based {@code DynamicBufferedImage} based on only one specific
     * channel of this image, or based on the "All" channel formed from all the existing inks.
     */
    DynamicBufferedImage extractInk(String channel) {
        if (channel.equals("All")) {
            if (allInkImage == null) {
                // The "All" image has two bands: "All", starting at zero, and this image's alpha
                // bank. It is built once and cached.
                List<String> inkNames = Collections.unmodifiableList(Arrays.asList("All", ALPHA_CHANNEL));
                byte[][] data = new byte[2][];
                data[0] = new byte[getWidth()*getHeight()];
                // Found by name, as the alpha channel is the last entry of inkNames.
                data[1] = ((InkDataBuffer)getRaster().getDataBuffer()).getBankData(getInkNames().indexOf(ALPHA_CHANNEL));
                InkDataBuffer super_buffer = new InkDataBuffer(data, inkNames, rgbBased);
                InkSampleModel super_sampleModel = new InkSampleModel(getWidth(), getHeight(), inkNames, rgbBased);
                InkRaster raster = new InkRaster(super_sampleModel, super_buffer, getRaster());
                allInkImage = new DynamicBufferedImage(new LinearColorSpace("All", rgbBased), raster);
            }
            return allInkImage;
        } else {
            return createSubset(Arrays.asList(channel, ALPHA_CHANNEL), new LinearColorSpace(channel, rgbBased));
        }
    }

    void setInkActive(String name, boolean active) {
        ((InkRaster)getRaster()).setInkActive(name, active);
    }
    
    /**
     * Return a new {@code DynamicBufferedImage} based on a subset of the inks in this one.
     * All the values in the list must be current ink channels, excepting the value
     * {@link #ALPHA_CHANNEL}, which can be specified as the last element in the list if an
     * alpha channel is required.
     * @param names The names of the inks to copy
     */
    public DynamicBufferedImage selectInks(List<String> names) {
        return createSubset(names, null);
    }

    private DynamicBufferedImage createSubset(List<String> names, ColorSpace superColorSpace) {
        // Alpha is only recognised as the last of two or more names; the check at 350 relies on
        // this flag to count components.
        boolean alpha = names.size() > 1 && names.get(names.size() - 1).equals(ALPHA_CHANNEL);
        byte[][] data = new byte[names.size()][];
        for (int i=0;i<names.size();i++) {
            String ink = names.get(i);
            // indexOf returns the first match, so a later duplicate has a different index and is
            // rejected.
            if (names.indexOf(ink) != i) {
                throw new IllegalArgumentException("Channel \""+ink+"\" is repeated");
            }
            if (ink.equals(ALPHA_CHANNEL)) {
                if (i != names.size() - 1) {
                    throw new IllegalArgumentException("Channel \""+ink+"\" must be last");
                }
            }
            int index = getInkNames().indexOf(ink);
            if (index < 0) {
                throw new IllegalArgumentException("Channel \""+ink+"\" not in source image");
            }
            data[i] = ((InkDataBuffer)getRaster().getDataBuffer()).getBankData(index);
        }
        if (superColorSpace == null) {
            DeviceNColorSpace.Builder builder = new DeviceNColorSpace.Builder();
            ColorSpace colorSpace = getColorModel().getColorSpace();
            ColorSpace targetCS = colorSpace instanceof DeviceNColorSpace ? ((DeviceNColorSpace)colorSpace).getFallbackColorSpace() : colorSpace;
            builder.setColorSpace(targetCS);
            // The alpha channel is excluded here, so the built colour space has one component per
            // named ink.
            for (int i=0;i<names.size()-(alpha?1:0); i++) {
                String name = names.get(i);
                int index = getInkNames().indexOf(name);
                if (colorSpace instanceof DeviceNColorSpace) {
                    builder.addInk(((DeviceNColorSpace)colorSpace).getComponentColorSpace(index));
                } else {
                    float[] n = new float[colorSpace.getNumComponents()];
                    n[index] = 1f;
                    builder.addInk(new SpotColorSpace(colorSpace.getName(index), new FixedColor(colorSpace, n, 1f)));
                }
            }
            superColorSpace = builder.create();
        }
        // Component count plus alpha must equal the name count, e.g. [Cyan, Orange, alpha] needs a
        // two-component colour space.
        if (superColorSpace.getNumComponents() + (alpha?1:0) != names.size()) {
            throw new IllegalArgumentException("Wrong number of components in ColorSpace");
        }
        List<String> inkNames = Collections.unmodifiableList(new ArrayList<String>(names));
        InkDataBuffer super_buffer = new InkDataBuffer(data, inkNames, rgbBased);
        InkSampleModel super_sampleModel = new InkSampleModel(getWidth(), getHeight(), inkNames, rgbBased);
        InkRaster raster = new InkRaster(super_sampleModel, super_buffer, getRaster());
        DynamicBufferedImage image = new DynamicBufferedImage(superColorSpace, raster);
        // All inks named in the subset start active; "All", "None" and the alpha channel set no
        // bit.
        image.setActiveInks(inkNames);
        return image;
    }
    
    /**
     * Save this image as either a PDF, TIFF or a format supported by the
     * inbuilt javax.imageio classes, depending on the suffix of {@code filename}.
     * @param filename the filename to save the image as - must end with .tif, .pdf,
     * or some other standard image suffix. If the filename ends
     * in ".pdf", the PDF written contains only a single page where this image is the
     * entire graphics contents of the page.
     * @throws IllegalArgumentException If the image is saved in another format and is
     * not greyscale or RGB.
     * @throws RuntimeException for any other unexpected IOException resulting from the write
     */
    public void save(String filename) {
        try {
            if (filename.endsWith(".pdf")) {
                PDF pdf = new PDF();
                PDFPage page = pdf.newPage(getWidth(), getHeight());
                // Filled under the image so transparent areas of the image show the stripe pattern
                // in the PDF.
                PDFPattern pattern = new PDFPattern("Stripe045", 0, 0, 10, 10, new Color(0xff808080, true), new Color(0xffa0a0a0, true));
                PDFStyle style = new PDFStyle();
                style.setFillColor(pattern); 
                page.setStyle(style);
                page.drawRectangle(0, 0, getWidth(), getHeight());
                page.drawImage(new PDFImage(this), 0, 0, getWidth(), getHeight());
                FileOutputStream out = new FileOutputStream(filename);
                try {
                    pdf.render(out);
                } finally {
                    out.close();
                }
            } else if (filename.endsWith(".tif")) {
                FileOutputStream out = new FileOutputStream(filename);
                try {
                    Tiff tiff = new Tiff(out);
                    tiff.addImage(new TiffImage(this));
                    tiff.close();
                } finally {
                    out.close();
                }
            } else if (getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB || getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
                // The format name is the last three characters of the filename, e.g. "out.png"
                // gives "png".
                ImageIO.write(this, filename.substring(filename.length()-3), new File(filename));
            } else {
                throw new IllegalArgumentException("Cannot save image with inks "+getInkNames()+" to \""+filename+"\"");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void addListener(InkListener listener) {
        listeners.add(listener);
    }
    
    void removeListener(InkListener listener) {
        listeners.remove(listener);
    }
    
    // =========================================================================
    // Extra methods below are for Java2D graphics and PDFImage handling.

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public WritableRaster getAlphaRaster() {
        return this.getColorModel().getAlphaRaster(getRaster());
    }

    // ======================================================================
    // The following methods are used by Java2D to get and set data from this
    // image.

    @Override
    public int[] getRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {
        int yoff  = offset;
        int off;
        Raster raster = getRaster();
        ColorModel cm = getColorModel();
        // One byte per band, reused for every pixel in the loop.
        byte[] pixel = new byte[raster.getNumBands()];
        // Sized to hold every row at the given offset and scansize.
        if (rgbArray == null) {
            rgbArray = new int[offset + h * scansize];
        }

        for (int y=startY; y<startY+h; y++, yoff+=scansize) {
            off = yoff;
            for (int x=startX; x<startX+w; x++) {
                rgbArray[off++] = cm.getRGB(raster.getDataElements(x, y, pixel));
            }
        }
        return rgbArray;
    }

    @Override
    public void setRGB(int x, int y, int rgb) {
        getRaster().setDataElements(x, y, getColorModel().getDataElements(rgb, null));
    }

    @Override
    public void setRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {

        int yoff  = offset;
        int off;
        Object pixel = null;
        ColorModel cm = getColorModel();
        WritableRaster raster = getRaster();

        for (int y=startY; y<startY+h; y++, yoff+=scansize) {
            off = yoff;
            for (int x=startX; x<startX+w; x++) {
                pixel = cm.getDataElements(rgbArray[off++], pixel);
                raster.setDataElements(x, y, pixel);
            }
        }
    }

    @Override
    public BufferedImage getSubimage(int x, int y, int w, int h) {
        // The child raster shares this image's data, but the result is a plain BufferedImage, so
        // inks added later are not visible through it.
        return new BufferedImage(getColorModel(), getRaster().createWritableChild(x, y, w, h, 0, 0, null), getColorModel().isAlphaPremultiplied(), null);
    }
    
    @Override
    public boolean isAlphaPremultiplied() {
        // Always false; coerceData rejects any request to premultiply.
        return false;
    }

    @Override
    public int getTransparency() {
        return getColorModel().getTransparency();
    }

    @Override
    public void coerceData (boolean isAlphaPremultiplied) {
        if (isAlphaPremultiplied) {
            throw new UnsupportedOperationException();
        }
    }
    
    @Override
    public int getRGB(int x, int y) {
        return getColorModel().getRGB(getRaster().getDataElements(x, y, null));
    }
    
    @Override
    public Graphics2D createGraphics() {
        // A raster with a parent is a child raster, and drawing on it gets a SubImageGraphics
        // wrapper instead.
        boolean subImage = getRaster().getParent() != null;
        Graphics2D g2d = super.createGraphics();
        if (subImage) {
            return new SubImageGraphics(g2d, this);
        } else {
            return new InkListener(g2d, this);
        }
    }

    @Override
    public WritableRaster getRaster() {
        return (WritableRaster)super.getRaster();
    }
    
    @Override
    public Raster getData() {
        // Each bank is cloned, so the returned raster is a copy that does not change when the
        // image is drawn on.
        byte[][] data = new byte[getRaster().getNumBands()][];
        for (int b=0;b<data.length;b++) {
            data[b] = ((InkDataBuffer)getRaster().getDataBuffer()).getBankData(b).clone();
        }
        InkSampleModel super_sampleModel = new InkSampleModel(getWidth(), getHeight(), getInkNames(), rgbBased);
        InkDataBuffer super_buffer = new InkDataBuffer(data, getInkNames(), rgbBased);
        return new InkRaster(super_sampleModel, super_buffer);
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DynamicBufferedImage@"+Integer.toHexString(hashCode()));
        b.append("{names="+inkNames.toString());
        b.append(" usernames="+getActiveInkNames());
        b.append(" raster=");
        String rs = getRaster().toString();
        // Only the raster's text from its first "{" is kept.
        b.append(rs.substring(rs.indexOf("{")));
        b.append("}");
        return b.toString();
    }
    
    public static final String ALPHA_CHANNEL = "\uD835\uDEFC";
    
    static class LinearColorSpace extends ColorSpace {
        final String name;
        final boolean rgbMode;
        
        LinearColorSpace(String name, boolean rgbMode) {
            // A single grey component that takes its name from the ink it stands for.
            super(ColorSpace.TYPE_GRAY, 1);
            this.name = name;
            this.rgbMode = rgbMode;
        }
        
        @Override
        public String toString() {
            return "LinearColorSpace("+name+")";
        }
        
        // A single named component; conversion to RGB treats it as a grey level.
        public String getName(int i) {
            return name;
        }
        public float[] toRGB(float f[]) {
            return new float[] { f[0], f[0], f[0] };
        }
        public float[] fromRGB(float f[]) {
            // Plain average of the three channels, e.g. (0.3, 0.6, 0.9) gives 0.6.
            float s = f[0] + f[1] + f[2];
            return new float[] { s / 3 };
        }
        public float[] toCIEXYZ(float f[]) {
            throw new UnsupportedOperationException();
        }
        public float[] fromCIEXYZ(float f[]) {
            throw new UnsupportedOperationException();
        }
        
        public boolean isRgb() {
            // True only in RGB mode and only for a channel named "Red", "Green" or "Blue".
            return rgbMode && ("Red".equals(name) || "Green".equals(name) || "Blue".equals(name));
        }
    }
    
}
