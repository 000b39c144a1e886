package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterGraphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;

import org.galteza.tiff.Tag;
import org.galteza.tiff.TiffImage;
import org.galteza.util.DebugGraphics;
import org.galteza.util.RuntimeInterruptedException;

/**
 * Renders a PDF page to a <tt>Graphics2D</tt> or raster image, or prints
 * it as a <tt>Printable</tt>.
 */
public class PagePainter implements Printable {

    /**
     * The PDFPage this PagePainter is rendering
     */
    private final PDFPage page;

    /**
     * Page media width in points
     */
    private final float mediaWidth;

    /**
     * Page media height in points
     */
    private final float mediaHeight;

    /**
     * Page view rectangle in points
     */
    private final float viewLeft;

    /**
     * Page view rectangle in points
     */
    private final float viewBottom;

    /**
     * Page view rectangle in points
     */
    private final float viewRight;

    /**
     * Page view rectangle in points
     */
    private final float viewTop;

    /**
     * Page view rectangle in points
     */
    private final float viewWidth;

    /**
     * Page view rectangle in points
     */
    private final float viewHeight;

    /**
     * True if printing is allowed
     */
    private boolean printAllowed;

    /**
     * True if annotations are to be painted
     */
    private boolean paintAnnotations;

    /**
     * True if actually painting
     */
    private volatile boolean painting;

    /**
     * True if the user has aborted the paint
     */
    private volatile boolean interrupted;

    /**
     * The background color/paint. Defaults to white
     */
    private Paint background;

    /**
     * The RenderingHints to apply before painting
     */
    private RenderingHints renderingHints;

    /**
     * A PageExtractor to send the Document content to.
     */
    private PageExtractor extractor;

    /**
     * The object that actually does the rendering.
     */
    private TransformFormatter renderer;
    
    /**
     * The PagePainterFactory to use for loading the page's resources
     */
    private PagePainterFactory resources;

    /**
     * A cached image for when the page is printed as an image
     */
    private SoftReference cachedImage;
    
    /**
     * Key used to indicate whether to allow colorspaces to be left alone
     */ 
    public static final RenderingHints.Key KEY_COLORCONVERTRGB = new RenderingHints.Key(-12345) {
        // Only these three identity objects are accepted, so RenderingHints rejects any other
        // value for this key. Values are compared with ==.
        public boolean isCompatibleValue(Object val) {
            return (val==VALUE_COLORCONVERTRGB_DEFAULT || val==VALUE_COLORCONVERTRGB_ON || val==VALUE_COLORCONVERTRGB_OFF);
        }
        public String toString() {
            return "Convert colors to RGB key";
        }
    };

    /**
     * Default value for {@link #KEY_COLORCONVERTRGB} RenderingHints auto-detects from context
     */ 
    public static final Object VALUE_COLORCONVERTRGB_DEFAULT = new Object() {
        public String toString() {
            return "Default RGB color conversion mode";
        }
    };
    
    /**
     * Value for {@link #KEY_COLORCONVERTRGB} RenderingHints which tells the engine
     * all colors must be converted to RGB
     */ 
    public static final Object VALUE_COLORCONVERTRGB_ON = new Object() {
        public String toString() {
            return "Convert all colors to RGB";
        }
    };
    
    /**
     * Value for {@link #KEY_COLORCONVERTRGB} RenderingHints which tells the engine
     * to do its best to keep colorspaces native where possible
     */ 
    public static final Object VALUE_COLORCONVERTRGB_OFF = new Object() {
        public String toString() {
            return "Do not convert colors to RGB";
        }
    };

    /**
     * Key used to indicate whether text should be drawn as paths
     */ 
    public static final RenderingHints.Key KEY_SHAPETEXT = new RenderingHints.Key(-12346) {
        // The same identity rule as KEY_COLORCONVERTRGB applies here.
        public boolean isCompatibleValue(Object val) {
            return (val==VALUE_SHAPETEXT_ON || val==VALUE_SHAPETEXT_OFF || val==VALUE_SHAPETEXT_DEFAULT);
        }
        public String toString() {
            return "Draw text as shapes";
        }
    };

    /**
     * Value for {@link #KEY_SHAPETEXT} RenderingHints which indicates that text
     * should never be drawn as shapes.
     */ 
    public static final Object VALUE_SHAPETEXT_OFF = new Object() {
        public String toString() {
            return "Never draw text as shapes";
        }
    };
    
    /**
     * Value for {@link #KEY_SHAPETEXT} RenderingHints which indicates that text
     * should always be drawn as shapes.
     */ 
    public static final Object VALUE_SHAPETEXT_ON = new Object() {
        public String toString() {
            return "Always draw text as shapes";
        }
    };
    
    /**
     * Value for {@link #KEY_SHAPETEXT} RenderingHints which indicates that text
     * may be drawn as shapes, depending on context.
     */ 
    public static final Object VALUE_SHAPETEXT_DEFAULT = new Object() {
        public String toString() {
            return "Use default text-as-shapes rule";
        }
    };

    /**
     * Media size comes from MediaBox and the rendered area from ViewBox, both read as [left,
     * bottom, right, top]. Annotations are painted by default.
     */
    PagePainter(PDFPage page, PagePainterFactory resources, boolean printAllowed) {
        this.page = page;
        this.renderer = new TransformFormatter();
        this.printAllowed = printAllowed;
        this.resources = resources;
        this.background = Color.white;

        float[] array = page.getBox("MediaBox");
        mediaWidth = array[2]-array[0];
        mediaHeight = array[3]-array[1];
        array = page.getBox("ViewBox");
        viewLeft = array[0];
        viewBottom = array[1];
        viewRight = array[2];
        viewTop = array[3];
        viewWidth = array[2] - array[0];
        viewHeight = array[3] - array[1];

        page.flush();
        setPaintAnnotations(true);
    }

    /**
     * Set the background color/paint. <em>Defaults to white</em>.
     */
    public void setBackground(Paint p) {
        this.background = p;
    }

    /**
     * Set whether annotations should be painted (defaults to true)
     */
    public void setPaintAnnotations(boolean b) {
        this.paintAnnotations = b;
    }

    /**
     *  Return the <tt>PDFPage</tt> this object will be rendering to
     */ 
    public PDFPage getPage() {
        return page;
    }

    /**
     * Set a PageExtractor to receive the page content while it is rendered
     * @throws IllegalArgumentException if the PageExtractor was
     * initalized for a different Page than this painter's.
     */
    public void setPageExtractor(PageExtractor ex) {
        // A null extractor is accepted and detaches the current one.
        if (ex!=null && ex.getPage()!=page) {
            throw new IllegalArgumentException("Extractor does not match this page");
        }
        this.extractor = ex;
    }

    /**
     * Set a group of rendering hints to apply whenever this
     * <tt>PagePainter</tt> renders the page
     * @see #getImage
     */
    public void setRenderingHints(RenderingHints hints) {
        renderingHints = hints;
    }

    /**
     * Return a <tt>BufferedImage</tt> representation of this PDF page, at the
     * specified resolution. This is equivalent to calling 
     * <tt>getSubImage(viewLeft, viewBottom, viewRight, viewTop, dpi)</tt>
     * @param dpi The desired number of dots per inch
     */
    public BufferedImage getImage(float dpi) {
        return getSubImage(viewLeft, viewBottom, viewRight, viewTop, dpi);
    }
    
    /**
     * Return a <tt>BufferedImage</tt> representation of this PDF page, at the
     * specified resolution, using the specified {@link java.awt.image.ColorModel} 
     * @param dpi The desired number of dots per inch
     * @param colorModel The desired ColorModel
     * An <tt>IndexedColorModel</tt> is best for black and white.
     */
    public BufferedImage getImage(float dpi, ColorModel colorModel) {
        return getSubImage(viewLeft, viewBottom, viewRight, viewTop, dpi, colorModel);
    }

    /**
     * Render a section of the Page to a <tt>BufferedImage</tt>.
     * The x and y values are in PDF units (typically 1/72nd of an inch)
     */
    public BufferedImage getSubImage(double x0, double y0, double x1, double y1, float dpi) {
        return getSubImage(x0, y0, x1, y1, dpi, ColorModel.getRGBdefault());
    }

    /**
     * Render a section of the Page to a <tt>BufferedImage</tt>, using the specified {@link java.awt.image.ColorModel} 
     * The x and y values are in PDF units (typically 1/72nd of an inch)
     */
    public BufferedImage getSubImage(double x0, double y0, double x1, double y1, float dpi, ColorModel colorModel) {
        BufferedImage im = createRasterImage(x0, y0, x1, y1, dpi, dpi, colorModel);
        Graphics2D g = im.createGraphics();
        applyRenderHints(g);
        boolean ret = renderPage(g, x0, y0, x1, y1, dpi, false, colorModel);
        g.dispose();
        // Null is returned when rendering was interrupted or failed. The image was still allocated
        // and partly drawn.
        return ret ? im : null;
    }

    /**
     * Render to a <tt>BufferedImage</tt> in the specified ColorModel, scaling the output
     * at the same time. This method is used internally by {@link #toTiffImage(int, int, ColorModel)}
     */
    private BufferedImage createScaledImage(float widthdpi, float heightdpi, ColorModel colorModel) {
        BufferedImage im = createRasterImage(viewLeft, viewBottom, viewRight, viewTop, widthdpi, heightdpi, colorModel);
        Graphics2D g = im.createGraphics();
        applyRenderHints(g);
        // The raster is sized per axis, but rendering uses the larger dpi and the smaller axis is
        // scaled down. At 200 x 100 dpi, y is scaled by 0.5. The render result is ignored, so an
        // interrupted render still returns the image.
        float dpi = widthdpi>heightdpi ? widthdpi : heightdpi;
        if (widthdpi != heightdpi)
            g.transform(new AffineTransform(widthdpi/dpi,0,0,heightdpi/dpi,0,0));
        renderPage(g, viewLeft, viewBottom, viewRight, viewTop, dpi, false, colorModel);
        g.dispose();
        return im;
    }

    /**
     * Create a raster image to draw into, given a certain area (in PDF units) and pixels-per-inch (PDF units are 1/72 inch)
     */
    private BufferedImage createRasterImage(double x0, double y0, double x1, double y1, float widthdpi, float heightdpi, ColorModel colorModel) {
        // Pixel size is the area in points times dpi / 72, rounded. A 612 x 792 point page at 150
        // dpi gives 1275 x 1650 pixels.
        int width = (int)Math.round(Math.abs(x1-x0)*widthdpi/72);
        int height = (int)Math.round(Math.abs(y1-y0)*heightdpi/72);
        WritableRaster writeraster;
        long numberOfBytes=1;
        try {
            // Models of class PDFParser.a_ are replaced by the default RGB model, so both the
            // raster and the returned image are built with it.
            if (colorModel instanceof PDFParser.a_) {
                colorModel = ColorModel.getRGBdefault();
            }
            if (colorModel instanceof IndexColorModel) {
                // Figure out smallest number of bits required in IndexColorModel
                int bits = ((IndexColorModel)colorModel).getMapSize();
                // Map size picks the packed bits per pixel: up to 2 entries use 1 bit, up to 4 use
                // 2, and up to 16 use 4. Larger maps use one byte per pixel.
                if (bits <= 2)
                    writeraster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, 1, null);
                else if (bits <= 4)
                    writeraster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, 2, null);
                else if (bits <= 8)
                    writeraster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, 4, null);
                else if (bits <= 16)
                    writeraster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, 4, null);
                else 
                    writeraster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, 1, null);
            } else {
                // The numberOfBytes value only feeds the memory estimate in the error message: 1
                // byte per pixel for indexed rasters, 4 otherwise.
                numberOfBytes=4;
                writeraster = colorModel.createCompatibleWritableRaster(width,height);
            }
        } catch (OutOfMemoryError e) {
            // The needed and free memory are logged, and the same error is rethrown.
            String e2 = "Creating raster of "+width+"x"+height+" pixels requires "+((long)width*(long)height*numberOfBytes)+" bytes, available memory is "+Runtime.getRuntime().freeMemory()+" bytes";
            PDF.LOGGER.warning("PP3",e2);
            throw e;
        }
        BufferedImage im = new BufferedImage(colorModel, writeraster, false, null);
        return im;
    }

    /**
     * Draw the Page to a <tt>Graphics2D</tt>, scaled and translated as specified.
     * The x and y arguments are in PDF units (typically 1/72nd of an inch)
     * @return true if the whole page was rendered successfully, false if some
     * or all of the page failed to render.
     */
    public boolean drawSubImage(Graphics2D g, double x0, double y0, double x1, double y1, float dpi) {
        return renderPage(g, x0, y0, x1, y1, dpi, false, null);
    }
    
    /**
     * Render this Page as a single Tiff image of the desired resolution and pixel format.
     */
    TiffImage toTiffImage(int widthdpi, int heightdpi, ColorModel colorModel) {
        BufferedImage im;
        // For PDFParser.a_, the background and rendering hints of this painter are replaced and
        // stay that way after the call. Hints set earlier with setRenderingHints are discarded.
        if (colorModel instanceof PDFParser.a_) {
            setBackground(Color.white);
            setRenderingHints(new RenderingHints(KEY_COLORCONVERTRGB, VALUE_COLORCONVERTRGB_ON));
            im = createScaledImage(widthdpi, heightdpi, colorModel);
        } else {
            im = createScaledImage(widthdpi, heightdpi, colorModel);
        }
        TiffImage tiff = new TiffImage(im);
        tiff.setResolution(widthdpi, heightdpi);
        tiff.setTagInt(Tag.ResolutionUnit, 2);
        if (colorModel instanceof PDFParser.a_) {
            tiff.setTagInt(Tag.BlackThreshold, ((PDFParser.a_)colorModel).getBits());
            tiff.setTagInt(Tag.Compression, 4);            
        }
        Map info = page.getDocument().getInfo();
        DateFormat tiffDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // ModDate wins over CreationDate. A ModDate that is not a Date is skipped, and
        // CreationDate is then not tried.
        if (info.containsKey("ModDate")) {
            try {
                String dateTime = tiffDateFormat.format((Date)info.get("ModDate"));
                tiff.setTagString(Tag.DateTime, dateTime);
            } catch (ClassCastException e) {
            }
        } else if (info.containsKey("CreationDate")) {
            try {
                String dateTime = tiffDateFormat.format((Date)info.get("CreationDate"));
                tiff.setTagString(Tag.DateTime, dateTime);
            } catch (ClassCastException e) {
            }
        }
        String s = (String)info.get("Title");
        if (page.getDocument().getNumberOfPages() > 1) {
            if (s != null) {
                tiff.setTagString(Tag.ImageDescription, s +" ("+page.getPageNumber()+"/"+page.getDocument().getNumberOfPages()+")");
            }
            // PageNumber holds the zero-based page index and the page count. Page 3 of 10 gives
            // {2, 10}, and title T becomes "T (3/10)". Single-page documents get neither.
            tiff.setTagIntArray(Tag.PageNumber, new int[] { page.getPageNumber() - 1, page.getDocument().getNumberOfPages() });
        } else {
            if (s != null) {
                tiff.setTagString(Tag.ImageDescription, s);
            }
        }
        if (info.containsKey("Author"))
            tiff.setTagString(Tag.Artist, (String)info.get("Author"));
        tiff.setTagString(Tag.Software, "http://bfo.com/products/pdf?version="+PDF.VERSION);
        try {
            // XMP metadata is copied char by char and stored as UTF-8. A read error drops the tag
            // without failing the image.
            Reader r = this.page.getDocument().getMetaData();
            if (r!=null) {
                try {
                    StringWriter sr = new StringWriter();
                    int c;
                    while ((c=r.read())>=0) sr.write((char)c);
                    tiff.setTagByteArray(Tag.XMPMetaData, sr.toString().getBytes("UTF-8"));
                } finally {
                    r.close();
                }
            }
        } catch (IOException e) {
        }
        return tiff;
    }

    /**
     * Sets the initial graphics rendering hints.
     */
    private void applyRenderHints(Graphics2D g) {
        // Antialiasing is set to DEFAULT so that applyColorHints makes the choice. Hints from
        // setRenderingHints are added later, in renderPage, and override these.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /**
     * Sets the graphics rendering hints to the best settings based on the ColorModel being used,
     * if they haven't been determined already.
     */
    private void applyColorHints(Graphics2D g, float dpi, ColorModel colorModel) {
        if (g instanceof NullGraphics) {
            return;
        }
        // This check compares exact classes, unlike the instanceof tests elsewhere, so a subclass
        // of PDFParser.a_ matches only if it is PDFParser.BLACKANDWHITE. The class is looked up
        // once and cached in colorModelClass.
        boolean blackAndWhite = colorModel!=null && (colorModel.getClass()==(colorModelClass==null ? (colorModelClass = loadClass("org.galteza.pdf2.PDFParser$a_")) : colorModelClass) || colorModel==PDFParser.BLACKANDWHITE);
        boolean rgbAndAlpha = colorModel!=null && colorModel.getColorSpace()==Color.red.getColorSpace();
        boolean printGraphics = g instanceof PrinterGraphics;

        Object colorConvertHint = g.getRenderingHint(KEY_COLORCONVERTRGB);
        // Only hints left unset or at DEFAULT are decided here. Explicit ON or OFF values, from
        // the caller's Graphics or from setRenderingHints, are kept.
        if (colorConvertHint != VALUE_COLORCONVERTRGB_ON && colorConvertHint != VALUE_COLORCONVERTRGB_OFF) {
            // RGB conversion is forced for printer graphics before Java 6 and for color models in
            // the colorspace of Color.red. Otherwise native colorspaces are kept.
            if ((g instanceof PrinterGraphics && PDF.JAVA_VERSION < 6) || rgbAndAlpha) {
                g.setRenderingHint(KEY_COLORCONVERTRGB, VALUE_COLORCONVERTRGB_ON);
            } else {
                g.setRenderingHint(KEY_COLORCONVERTRGB, VALUE_COLORCONVERTRGB_OFF);
            }
        }
        Object shapeTextHint = g.getRenderingHint(KEY_SHAPETEXT);
        if (shapeTextHint != VALUE_SHAPETEXT_ON && shapeTextHint != VALUE_SHAPETEXT_OFF) {
            // Text stays as glyphs for printers, black-and-white models, output above 200 dpi,
            // speed rendering, or when text antialiasing is off. Otherwise it is drawn as shapes.
            if (printGraphics || blackAndWhite || dpi>200 || g.getRenderingHint(RenderingHints.KEY_RENDERING)==RenderingHints.VALUE_RENDER_SPEED || g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)==RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
                g.setRenderingHint(KEY_SHAPETEXT, VALUE_SHAPETEXT_OFF);
            } else {
                g.setRenderingHint(KEY_SHAPETEXT, VALUE_SHAPETEXT_ON);
            }
        }
        if (g.getRenderingHint(RenderingHints.KEY_ANTIALIASING)!=RenderingHints.VALUE_ANTIALIAS_ON && g.getRenderingHint(RenderingHints.KEY_ANTIALIASING)!=RenderingHints.VALUE_ANTIALIAS_OFF) {
            // Black-and-white output gets antialiasing off for shapes and text, and everything
            // else gets it on, again only where the hint is unset or DEFAULT.
            if (blackAndWhite) {
               g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            } else {
               g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
        }
        if (g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)!=RenderingHints.VALUE_TEXT_ANTIALIAS_OFF && g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)!=RenderingHints.VALUE_TEXT_ANTIALIAS_ON) {
            if (blackAndWhite) {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            } else {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
        }
    }

    /**
     * Renders the given area at the given dpi into g. It is synchronized because the single
     * renderer and its content extractor are reconfigured on every call. It returns false when
     * interrupted.
     */
    private synchronized boolean renderPage(Graphics2D g, double actx0, double acty0, double actx1, double acty1, float dpi, boolean isPrintJob, ColorModel colorModel) {
        if (g==null) {
            throw new NullPointerException("Graphics object is null");
        }
        // The painting flag is set before any work. It is cleared, together with interrupted, only
        // in the finally block, so an interrupt() made while no render is running stays set and
        // stops the next render.
        painting = true;
        if (PDF.isDebugEnabled("AWT")) g = new DebugGraphics(g);
        // Work happens on a copy, so the transforms, clip, hints and paint set here never reach
        // the caller's Graphics. The copy is disposed in the finally block. Debug wrapping comes
        // first so the copy is also wrapped.
        g = (Graphics2D)g.create();
        boolean rendered;
        try {
            if (renderingHints!=null) {
                g.addRenderingHints(renderingHints);
            }

            applyColorHints(g, dpi, colorModel);

            double x0 = actx0, y0 = acty0, x1 = actx1, y1 = acty1;
            // Corners may be given in either order. After these swaps x0 <= x1 and y0 <= y1, while
            // actx0..acty1 keep the caller's values.
            if (y1<y0) {
                y0 = y1; y1 = acty0; // flip values
            }
            if (x1<x0) {
                x0 = x1; x1 = actx0;
            }
            final double w = (x1 - x0), h = (y1 - y0);
            // Scale is the rounded pixel count divided by the width, so the area covers a whole
            // number of pixels and matches the raster size that createRasterImage rounds to. For w
            // = 100 points at 100 dpi, 138.9 rounds to 139 pixels, so sx = 1.39 rather than 1.389.
            final double sx = (Math.round(w * dpi/72)) / w;
            final double sy = (Math.round(h * dpi/72)) / h;

            // This is the area to be drawn, in PDF units
            final Rectangle2D.Double rect = new Rectangle2D.Double(x0,y0,w,h);
            // This is our 'virtual' co-ordinate system
            final AffineTransform atrans = new AffineTransform(sx, 0, 0, -sy, -x0*sx, (h+y0)*sy);
            // The y axis is flipped because PDF y grows upward and device rows grow downward.
            // Point (x0, y0+h) lands on pixel (0,0) and (x1, y0) lands on (w*sx, h*sy).
            g.transform(atrans);
            g.clip(rect);
            // Print jobs are not filled, leaving the paper as the background. A null background
            // also leaves the area unfilled.
            if (!isPrintJob && background!=null) {
                g.setPaint(background);
                g.fill(rect);
            }
            try { try {
                // The transform without the page's content transform is kept, so annotations are
                // drawn after it is restored, in page coordinates rather than content-stream
                // coordinates.
                AffineTransform at = g.getTransform();
                g.transform(page.getContentTransform());
                final InputStream in = page.getContentStream();
                try {
                PageContentExtractor pagex = new PageContentExtractor(page, resources);
                renderer.setContentExtractor(pagex);
                renderer.setBaseTransform(g.getTransform());
                pagex.setDeviceConfiguration(g.getDeviceConfiguration());
                boolean hasExtractor = false;
                if (extractor!=null && extractor.isActive()) {
                    renderer.setPageExtractor(extractor);
                    hasExtractor = true;
                }
                try {
                    renderer.render(in, g);
                } catch (Exception e) {
                    // An exception is swallowed only when it is an IOException,
                    // EmptyStackException or NumberFormatException and the IgnoreRenderErrors
                    // property is set. It is then logged, and the extractor and annotation steps
                    // still run. Anything else is rethrown.
                    if (!(e instanceof IOException || e instanceof EmptyStackException || e instanceof NumberFormatException) || PDF.getPropertyManager().getProperty("IgnoreRenderErrors")==null) {
                       if (e instanceof IOException) throw (IOException)e;
                       if (e instanceof InterruptedException) throw (InterruptedException)e;
                       throw (RuntimeException)e;
                    } else {
                        PDF.LOGGER.warning("PP2", "Exception during render", e);
                    }
                }
                // An interrupted render releases the extractor instead of finishing it. Either way
                // it is detached afterwards, and a later render reattaches it only if it is still
                // active.
                if (hasExtractor) {
                    if (interrupted) {
                        extractor.release();
                    } else {
                        extractor.finish();
                    }
                    renderer.setPageExtractor((PageExtractor)null);
                }
                } finally {
                    in.close();
                }
                g.setTransform(at);
                // Annotations are skipped once interrupted. The result is read after they are
                // drawn, so an interrupt during annotations still yields false.
                if (!interrupted && paintAnnotations) {
                    drawAnnotations(g, isPrintJob);
                }
                rendered = !interrupted;
            } catch (InterruptedException e) {
                throw PDFObject.toRuntimeException(e);
            } catch (IOException e) {
                throw PDFObject.toRuntimeException(e);
            }} catch (RuntimeInterruptedException e) {
                rendered = false;
            }

            // Without a license, put a watermark across the page
            if (!PDF.isLicensed() && !(g instanceof NullGraphics)) {
                boolean drawWatermarkOutlineOnly = (colorModel instanceof IndexColorModel) || (colorModel instanceof PDFParser.a_);
                // Font size is the smaller of a quarter of the height and an eighth of the width.
                // A 612 x 792 area gives min(198, 76.5) = 76.5 points.
                float fontsize = (float)Math.min(h / 4, w / 8);
                Font f = new Font("Helvetica", Font.PLAIN, 1).deriveFont(fontsize);
                g.setFont(f);
                GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), new char[] { 'D', 'E', 'M', 'O' });
                float x = (float)(x0+x1-gv.getLogicalBounds().getWidth())/2;
                // The text is centred on the area, using 80% of the logical height for the
                // vertical centring.
                float y = (float)(y0+y1-gv.getLogicalBounds().getHeight()*.8)/2;
                Color gtext;
                if (isPrintJob)
                    gtext = CMYKColorSpace.getColor(0f,1f,1f,0f);
                else if (drawWatermarkOutlineOnly)
                    gtext = Color.black;
                else
                    gtext = new Color(1f,0f,0f,.2f);

                // When colors must be RGB, the color is rebuilt from its RGB components, so a CMYK
                // color chosen for printing is not passed on in its own colorspace.
                if (g.getRenderingHint(KEY_COLORCONVERTRGB) == VALUE_COLORCONVERTRGB_ON) {
                    float[] c = gtext.getRGBComponents(null);
                    gtext = new Color(c[0], c[1], c[2], c[3]);
                }
                g.setColor(gtext);

                // This y flip undoes the page transform's flip, which would otherwise draw the
                // glyphs upside down.
                AffineTransform textTransform = new AffineTransform(1,0,0,-1, x, y);
                Shape outline = textTransform.createTransformedShape(gv.getOutline());
                // Printers and the IndexColorModel or PDFParser.a_ models get a 2-unit outline.
                // Other targets get a translucent fill.
                if (isPrintJob || drawWatermarkOutlineOnly) {
                    g.setStroke(new BasicStroke(2f));
                    g.draw(outline);
                } else {
                    g.fill(outline);
                }
            }
        } finally {
            g.dispose();
            painting = false;
            interrupted = false;
        }
        return rendered;
    }

    /**
     * Implements {@link java.awt.print.Printable#print}
     */
    public int print(Graphics graphics, PageFormat pageformat, int i) {
        // Permission is checked before the page index, so a disallowed print throws even for
        // indexes that would return NO_SUCH_PAGE.
        if (!printAllowed)
            throw new SecurityException("You do not have permission to print this Document");
        // Index 0 or this page's zero-based number is accepted, for a one-page job or a
        // whole-document job. Any other index gives NO_SUCH_PAGE.
        if (i == 0 || i==(page.getPageNumber()-1)) {
            Object imagest = page.getDocument().getOption("print.scaling");
            // Unknown scaling values also fall through to ShrinkToFit.
            if (imagest==null || "AppDefault".equals(imagest)) {
                imagest = "ShrinkToFit";
            }

            int dpi = 0;
            if (page.getDocument().getOption("bfo.printasimage")!=null) {
                // A non-numeric bfo.printasimage value means 300 dpi. Without the option, the page
                // is printed as vector content.
                try { dpi = Integer.parseInt(page.getDocument().getOption("bfo.printasimage").toString()); }
                catch (NumberFormatException e) { dpi = 300; }
            }

            Graphics2D g2d = (Graphics2D)graphics;
            double printwidth = pageformat.getWidth(), printheight = pageformat.getHeight();
            double scalex, scaley;
            if ("Fit".equals(imagest)) {
                scalex = scaley = Math.min(printwidth / mediaWidth, printheight / mediaHeight);
            } else if ("ShrinkToFitUnlocked".equals(imagest)) {
                scalex = Math.min(1.0, printwidth / mediaWidth);
                scaley = Math.min(1.0, printheight / mediaHeight);
            } else if ("FitUnlocked".equals(imagest)) {
                scalex = printwidth / mediaWidth;
                scaley = printheight / mediaHeight;
            } else if ("None".equals(imagest)) {
                scalex = scaley = 1;
            } else { // Default "ShrinkToFit"
                // ShrinkToFit never enlarges. 595 x 842 paper with a 612 x 792 page gives min(1,
                // 0.972, 1.063) = 0.972. The Unlocked modes scale each axis independently.
                scalex = scaley = Math.min(1.0, Math.min(printwidth / mediaWidth, printheight / mediaHeight));
            }

            // Scale the page and center it on the paper
            AffineTransform at = new AffineTransform(scalex, 0, 0, scaley, 
                    (printwidth-mediaWidth*scalex)/2,
                    (printheight-mediaHeight*scaley)/2);
            if (PDF.isDebugEnabled("PrintScale"))
                PDF.LOGGER.debug("PrintScale","Page "+page.getPageNumber()+". Paper="+printwidth+"x"+printheight+" Image="+page.getWidth()+"x"+page.getHeight()+" print.scaling="+imagest+" tran = g="+g2d.getTransform()+" x p="+at);

            // Continuing that example, the centring offsets are (595 - 595)/2 = 0 and (842 -
            // 770)/2 = 36 points.
            g2d.transform(at);
            if (dpi != 0) {
                // The rasterized page is held through a SoftReference. Repeated print calls for
                // this page reuse it, and it can be reclaimed under memory pressure.
                BufferedImage image = cachedImage==null ? null : (BufferedImage)cachedImage.get();
                if (image==null) {
                    image = getImage(dpi);
                    cachedImage = new SoftReference(image);
                }
                g2d.drawImage(image, 0, 0, (int)mediaWidth, (int)mediaHeight, null);
            } else {
                // Vector printing renders the media box at 72 dpi in the printer's coordinates, so
                // sx and sy stay close to 1.
                renderPage(g2d, 0, 0, mediaWidth, mediaHeight, 72, true, null);
            }
            return PAGE_EXISTS;
        }
        return NO_SUCH_PAGE;
    }

    private void drawAnnotations(Graphics2D g, boolean isPrintJob) {
        // Rebuilding works on a copy of the list. The painting pass re-reads the page's list so it
        // sees the current annotations. Widgets from another PDF are not rebuilt here.
        List annotations = new ArrayList(page.getAnnotations());
        for (int i=0;i<annotations.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)annotations.get(i);
            // Locking each annotation serializes this with paintAnnotation and any other code
            // synchronized on it.
            synchronized(annot) {
                if (annot instanceof WidgetAnnotation) {
                    WidgetAnnotation widget = (WidgetAnnotation)annot;
                    if (widget.getField().getForm().getPDF()==page.getPDF() && widget.getField().isRebuildNeeded()) {
                        widget.getField().rebuild();
                    }
                } else if (annot.isRebuildRequired()) {
                    annot.rebuild();
                }
            }
        }
        annotations = page.getAnnotations();
        for (int i=0;i<annotations.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)annotations.get(i);
            synchronized(annot) {
                // Skip annotations whose flags exclude them from this kind of output
                if (!annot.hasFlag(2) && !(isPrintJob && !annot.hasFlag(3))
                    && !(!isPrintJob && annot.hasFlag(6))) {
                    // Only the normal appearance is painted during page rendering.
                    paintAnnotation(annot, "N", g, annot.getRectangle());
                }
            }
        }
    }
    
    /**
     * Returns true if the specified {@link PDFAnnotation} has an appearance
     * stream for the specified appearance state.
     */
    public static boolean hasAnnotationState(PDFAnnotation annot, String state) {
        return annot.hasAppearanceState(state);
    }

    /**
     * Paint a <i>specific state</i> of an annotation. This
     * method can be useful to render a static image of what the annotation
     * looks like in a given state.
     * @param annot The Annotation to paint
     * @param state The state. Typically "N" (normal), "R" (rollover), or "D" (down)
     * @param g The Graphics context to paint the Annotation to
     * @param rect The rectangle, in PDF units, that represents the actual box to
     * paint the Annotation in. This would usually be from <tt>{PDFAnnotation#getRectangle}</tt>
     * @return true if the image was entirely drawn successfully, false if it wasn't
     */
    public boolean paintAnnotation(PDFAnnotation annot, String state, Graphics2D g, float[] rect) {
        if (g==null) {
            throw new NullPointerException("Graphics is null");
        }
        if (annot==null) {
            throw new NullPointerException("Annotation is null");
        }
        synchronized(annot) {
            if (annot instanceof WidgetAnnotation) {
                WidgetAnnotation widget = (WidgetAnnotation)annot;
                // Widgets belonging to another PDF are refused with false.
                if (widget.getField().getForm().getPDF()!=page.getPDF()) {
                    PDF.LOGGER.warning("PP4", "Trying to paint a WidgetAnnotation from another PDF");
                    return false;
                } else if (widget.getField().isRebuildNeeded()) {
                    widget.getField().rebuild();
                    if (widget.getField()==null) {
                        PDF.LOGGER.warning("PP4", "Trying to paint a WidgetAnnotation that's been removed from its Field");
                        return false;
                    }
                }
            } else if (annot.isRebuildRequired()) {
               annot.rebuild();
            }
            boolean ret = true;
            g = (Graphics2D)g.create();
            try { try {
                PDFStream form = null;
                PDFDictionary ap = annot.getDictionaryValue("AP");
                // A missing AP dictionary triggers one rebuild. If there is still none, nothing is
                // drawn and true is returned.
                if (ap==null) {
                   annot.rebuild();
                   ap = annot.getDictionaryValue("AP");
                }
                if (ap!=null) {
                    PDFObject waN = ap.get(state);
                    // A stream under the state is the appearance itself. A dictionary holds one
                    // stream per state, chosen by AS, or by "Off" when AS is absent. A missing
                    // entry leaves form null and nothing is drawn.
                    if (waN==null || waN instanceof PDFStream) {
                        form = (PDFStream)waN;
                    } else {
                        PDFName as = annot.getNameValue("AS");
                        if (as==null) as = new PDFName("Off");
                        form = ((PDFDictionary)waN).getStream(as.getValue());
                    }
                }
                if (form!=null) {
                    int orientation = page.getPageOrientation();
                    AffineTransform at;
                    float[] mediabox = page.getBox("RawMediaBox");
                    if (orientation==90)        at = new AffineTransform(0,1,-1,0,mediabox[3]-mediabox[1],0);
                    else if (orientation==180)  at = new AffineTransform(-1,0,0,-1,mediabox[2]-mediabox[0],mediabox[3]-mediabox[1]);
                    else if (orientation==270)  at = new AffineTransform(0,-1,1,0,0,mediabox[2]-mediabox[0]);
                    else                        at = new AffineTransform(1,0,0,1,0,0);
                    // The rect array is rewritten in place into rotated coordinates and
                    // normalized, so the caller's array changes. The transform built next is the
                    // inverse: for 90 degrees the first maps (x, y) to (H - y, x) and the second
                    // maps that back.
                    at.transform(rect, 0, rect, 0, 2);
                    PDFArray.normalizeRectangle(rect);
                    if (orientation==90)        at = new AffineTransform(0,-1,1,0,0,mediabox[3]-mediabox[1]);
                    else if (orientation==180)  at = new AffineTransform(-1,0,0,-1,mediabox[2]-mediabox[0],mediabox[3]-mediabox[1]);
                    else if (orientation==270)  at = new AffineTransform(0,1,-1,0,mediabox[2]-mediabox[0],0);
                    else                        at = new AffineTransform(1,0,0,1,0,0);

                    float[] bbox = form.getDictionary().getArray("BBox").toFloatArray((float[])null);
                    Rectangle2D.Float clip = new Rectangle2D.Float(bbox[0],bbox[1],bbox[2]-bbox[0],bbox[3]-bbox[1]);
                    AffineTransform matrix = null;

                    // With a Matrix, bbox becomes the bounds of the transformed BBox. The clip
                    // keeps the untransformed BBox, which is in form space once the Matrix is
                    // applied. Concatenation applies the Matrix first, then the bbox-to-rect
                    // scale, then the orientation transform.
                    if (form.getDictionary().containsKey("Matrix")) {
                        matrix = new AffineTransform(form.getDictionary().getArray("Matrix").toFloatArray((float[])null));
                        Shape bbox2 = matrix.createTransformedShape(clip);
                        Rectangle2D bounds = bbox2.getBounds2D();
                        bbox[0] = (float)bounds.getMinX(); bbox[1] = (float)bounds.getMinY();
                        bbox[2] = (float)bounds.getMaxX(); bbox[3] = (float)bounds.getMaxY();
                    }
                    // Map the bbox onto the annotation rectangle
                    at.concatenate(new AffineTransform((rect[2]-rect[0])/(bbox[2]-bbox[0]), 0, 0, (rect[3]-rect[1])/(bbox[3]-bbox[1]), rect[0]-bbox[0]*(rect[2]-rect[0])/(bbox[2]-bbox[0]), rect[1]-bbox[1]*(rect[3]-rect[1])/(bbox[3]-bbox[1])));
                    // Now apply the form's matrix, if it has one
                    if (matrix!=null) at.concatenate(matrix);
                    // A zero determinant, such as one from a zero-width rect, skips drawing and
                    // still returns true.
                    if (at.getDeterminant() != 0d) { // Skip degenerate transforms
                        g.transform(at);
                        InputStream in = form.getInputStream();
                        // The form gets its own content extractor built from the page's one. The
                        // previous extractor is restored in finally so the enclosing render keeps
                        // its own.
                        PageContentExtractor previous = renderer.getContentExtractor();
                        PageContentExtractor pagex = new PageContentExtractor(form, previous);
                        renderer.setContentExtractor(pagex);

                        // This setClip replaces the clip inherited from g rather than intersecting
                        // it. The clip is then converted to device pixels and grown by 2 on each
                        // side.
                        g.setClip(clip);
                        AffineTransform globaltrans = g.getTransform();
                        g.setTransform(new AffineTransform());
                        Rectangle bounds = g.getClip().getBounds();
                        bounds.width+=4; bounds.height+=4; bounds.x-=2; bounds.y-=2; // enlarge the clip by 2 pixels on each side
                        g.setClip(bounds);
                        g.setTransform(globaltrans);
                        try {
                            ret = renderer.render(in, g);
                        } catch (UnterminatedStringException e) {
                            PDF.LOGGER.warning("PP1", "Unterminated string literal in stream", e);
                        } finally {
                            renderer.setContentExtractor(previous);
                            in.close();
                        }
                    }
                }
            } catch (InterruptedException e) {
                throw PDFObject.toRuntimeException(e);
            } catch (IOException e) {
                throw PDFObject.toRuntimeException(e);
            }} catch (RuntimeInterruptedException e) {
                return false;
            } finally {
                g.dispose();
            }
            return ret;
        }
    }

    /**
     * CompositeContext used to render AnnotationState appearances
     */
    public Composite getAnnotationComposite() {
        return renderer.getComposite();
    }

    /**
     * Calling this function causes the PDF to stop rendering and return control to the calling
     * function fairly quickly. When the PagePainter is interrupted the {@link #getImage} method
     * returns <tt>null</tt>, which can then be safely disposed of. 
     */
    public void interrupt() {
        // Setting the flag and stopping the renderer makes renderPage return false and getImage
        // return null. The flag is cleared only when a render ends.
        interrupted = true;
        renderer.interrupt();
    }

    /**
     * Returns true if currently actually painting, false otherwise
     */
    public boolean isPainting() {
        return painting;
    }

    static Class colorModelClass;
    /**
     * ClassNotFoundException is turned into NoClassDefFoundError, so a missing class surfaces as
     * an unchecked error.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
