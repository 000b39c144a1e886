package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterGraphics;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.galteza.tiff.Tag;
import org.galteza.tiff.TiffImage;
import org.galteza.util.RuntimeInterruptedException;
import org.galteza.util.TransformGraphics;

/**
 * <p>Renders a single {@link PDFPage}, or part of one, to a {@link BufferedImage}, a {@link Graphics2D} or a printer.</p>
 */

public class PagePainter implements Printable {
    private PDFPage page;
    private final ContentProcessor processor;
    private final float mediaWidth, mediaHeight,viewX,viewY,viewRight,viewTop,viewWidth,viewHeight;
    private boolean printAllowed, painting, interrupted, paintAnnotations;
    private Paint  background;
    private RenderingHints hints;
    private PageExtractor extractor;
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    
    PagePainter(PDFPage page, Map options, boolean printAllowed, FontMapper context) {
        this.page = page;
        this.processor = new ContentProcessor(options, context);
        this.printAllowed = printAllowed;
        this.background = Color.white;
        // Box sizes are captured once here, so later box changes to the page are not seen by this
        // painter.
        float[] box = page.getBox("MediaBox");
        mediaWidth = box[2]-box[0];
        mediaHeight = box[3]-box[1];
        box = page.getBox("ViewBox");
        viewX = box[0];
        viewY = box[1];
        viewRight = box[2];
        viewTop = box[3];
        viewWidth = box[2]-box[0];
        viewHeight = box[3]-box[1];
        page.flush();
        setPaintAnnotations(true);
    }

    /**
     * Set the background colour to be drawn underneath the page.
     */
    public void setBackground(Paint paint) {
        background = paint;
    }
    
    /**
     * Turn on or off the painting of annotations. By default annotations are painted.
     */
    public void setPaintAnnotations(boolean b) {
        paintAnnotations = b;
    }

    /** 
     * Set the extractor that will be used when rendering this page.
     */
    public void setPageExtractor(PageExtractor extractor) {
        // The extractor must come from the same page object. Null clears it.
        if (extractor!=null && extractor.getPage()!=page) {
            throw new IllegalArgumentException("Extractor does not match this page");
        }
        this.extractor = extractor;
    }
    
    /**
     * Set the rendering hints to add to the Graphics2D when painting the page. Hints set here
     * replace the matching hints of the Graphics2D while the page is painted.
     * 
     * @param hints the rendering hints, or null
     */
    public void setRenderingHints(RenderingHints hints) {
        this.hints = hints;
    }
    
    /**
     * Return a {@link BufferedImage} of the page's view box, using the default RGB colour model.
     * 
     * @param scaling the resolution to render at, in dots per inch
     * @return a BufferedImage containing the page contents, or null if creation of the
     * image was interrupted
     */
    public BufferedImage getImage(float scaling) {
        return getSubImage(viewX,viewY,viewRight,viewTop,scaling);
    }
        
    /**
     * Paint the page like {@link #getImage(float)}, but explicitly specifying the colour model to use. This can be useful for
     * constructing a monochrome image, for example
     */
    public BufferedImage getImage(float scaling, ColorModel cm) {
        return getSubImage(viewX,viewY,viewRight,viewTop,scaling,cm);
    }

        
    /**
     * Create a new {@link BufferedImage} at a given resolution containing a subsection of the page, using the
     * default RGB colour model.
     * 
     * @param x1 the page-space X-coordinate at one side of the region
     * @param y1 the page-space Y-coordinate at one side of the region
     * @param x2 the page-space X-coordinate at the other side of the region
     * @param y2 the page-space Y-coordinate at the other side of the region
     * @param scaling the resolution to render at, in dots per inch
     * @return a BufferedImage containing the region, or <code>null</code> if creation of the image was interrupted
     */
    public BufferedImage getSubImage(double x1, double y1, double x2, double y2, float scaling) {
        return getSubImage(x1,y1,x2,y2,scaling, ColorModel.getRGBdefault());
    }
        
        
    /**
     * Return a subsection of the page, as {@link #getSubImage(double,double,double,double,float)}, but using the colour model specified. This
     * can be useful for creating monochrome images.
     */
    public BufferedImage getSubImage(double x1, double y1, double x2, double y2, float scaling, ColorModel cm) {
        BufferedImage crop = createBufferedImage(x1,y1,x2,y2,scaling,scaling,cm);
        Graphics2D g2 = crop.createGraphics();
        applyAntialiasing(g2);
        // Returns null if interrupted, otherwise the filled image.
        return renderRegion(g2,x1,y1,x2,y2,scaling,false,cm)?crop:null;
    }
        
    private BufferedImage createScaledImage(float xscaling, float yscaling, ColorModel cm) {
        BufferedImage crop = createBufferedImage(viewX,viewY,viewRight,viewTop,xscaling,yscaling,cm);
        Graphics2D g2 = crop.createGraphics();
        applyAntialiasing(g2);
        // With unequal resolutions the page is rendered at the larger one and the other axis is
        // shrunk. For 200x100 dpi this renders at 200 with a y factor of 0.5.
        float scaling = xscaling;
        if (yscaling>xscaling) scaling = yscaling;
        if (xscaling!=yscaling) {
            g2.transform(new AffineTransform(xscaling/scaling,0f,0f,yscaling/scaling,0f,0f));
        }
        renderRegion(g2,viewX,viewY,viewRight,viewTop,scaling,false,cm);
        return crop;
    }
        
    private BufferedImage createBufferedImage(double x1, double y1, double x2, double y2, float xscaling, float yscaling, ColorModel cm) {
        // Pixel size is the extent in points times dpi over 72, e.g. 612 points at 150 dpi is 1275
        // pixels.
        int xsize = (int)Math.round((Math.abs(x2-x1)*xscaling)/72);
        int ysize = (int)Math.round((Math.abs(y2-y1)*yscaling)/72);
        int ptype = 0;
        // A threshold model is swapped for default RGB for the raster and image.
        if (cm instanceof PDFParser.ZeroComponentColorModel) {
            cm = ColorModel.getRGBdefault();
        }
        WritableRaster wr;
        if (cm instanceof IndexColorModel) {
            // Buckets the palette size into bits per pixel for a packed byte raster: up to 2
            // entries gives 1 bit, up to 4 gives 2, up to 16 gives 4. Larger palettes use one
            // byte per pixel.
            int bits = ((IndexColorModel)cm).getMapSize();
            if (bits<=2) ptype = 1;
            else if (bits<=4) ptype = 2;
            else if (bits<=16) ptype = 4;
            else ptype = 0;
            if (ptype==0)
                wr = Raster.createInterleavedRaster(ptype,xsize,ysize,1,null);
            else
                wr = Raster.createPackedRaster(0,xsize,ysize,1,ptype,null);
        } else {
            wr = cm.createCompatibleWritableRaster(xsize,ysize);
        }
        return new BufferedImage(cm,wr,false,null);
    }

    /**
     * Paint a region of the page onto the specified Graphics2D, filling it with the background first.
     * 
     * @param graphics the graphics to draw on to
     * @param x1 the page-space X-coordinate at one side of the region
     * @param y1 the page-space Y-coordinate at one side of the region
     * @param x2 the page-space X-coordinate at the other side of the region
     * @param y2 the page-space Y-coordinate at the other side of the region
     * @param scaling the resolution to render at, in dots per inch
     * @return true if it completed successfully, false if it was interrupted
     */
    public boolean drawSubImage(Graphics2D graphics, double x1,double y1,double x2,double y2, float scaling) {
        return renderRegion(graphics,x1,y1,x2,y2,scaling,false,null);
    }

    TiffImage createTiffImage(int xres, int yres, ColorModel cm) {
        boolean isthresh = cm instanceof PDFParser.ZeroComponentColorModel;
        BufferedImage bufimg;
        if (isthresh) {
            // Threshold output always gets a white background and forced RGB conversion. These
            // settings stay on this painter after the call.
            setBackground(Color.white);
            setRenderingHints(new RenderingHints(KEY_COLORCONVERTRGB,VALUE_COLORCONVERTRGB_ON));
            bufimg = createScaledImage(xres,yres,cm);
        } else {
            bufimg = createScaledImage(xres,yres,cm);
        }
        TiffImage tiff = new TiffImage(bufimg);
        tiff.setResolution(xres,yres);
        tiff.setTagInt(Tag.ResolutionUnit,2);
        if (isthresh) {
            tiff.setTagInt(Tag.BlackThreshold,((PDFParser.ZeroComponentColorModel)cm).getValue());
            tiff.setTagInt(Tag.Compression,4);
        }
        Map props = page.getDocument().getInfo();
        // ModDate is preferred. CreationDate is used only when ModDate is absent.
        if (props.containsKey("ModDate")) {
            try {
                // The shared format is cloned because SimpleDateFormat holds mutable state. A
                // value that is not a Date is ignored.
                tiff.setTagString(Tag.DateTime,((DateFormat)dateFormat.clone()).format((Date)props.get("ModDate")));
            } catch(ClassCastException e) {
            }
        } else if (props.containsKey("CreationDate")) {
            try {
                tiff.setTagString(Tag.DateTime,((DateFormat)dateFormat.clone()).format((Date)props.get("CreationDate")));
            } catch(ClassCastException e) {
            }
        }
        String title = (String)props.get("Title");
        if (page.getDocument().getNumberOfPages()>1) {
            if (title!=null)
                tiff.setTagString(Tag.ImageDescription,title+" ("+page.getPageNumber()+"/"+page.getDocument().getNumberOfPages()+")");
            // PageNumber is written as the zero-based page index, then the total page count.
            tiff.setTagIntArray(Tag.PageNumber,new int[] { page.getPageNumber()-1,page.getDocument().getNumberOfPages() });
        } else if (title!=null) {
            tiff.setTagString(Tag.ImageDescription,title);
        }
        if (props.containsKey("Author")) {
            tiff.setTagString(Tag.Artist,(String)props.get("Author"));
        }
        tiff.setTagString(Tag.Software,"http://vendor.example/products/pdf?version="+PDF.VERSION);
        try {
            Reader reader = page.getDocument().getMetaData();
            if (reader!=null) {
                try {
                    StringWriter writer = new StringWriter();
                    int i;
                    while ((i=reader.read())>=0) writer.write(i);
                    tiff.setTagByteArray(Tag.XMPMetaData,writer.toString().getBytes("UTF-8"));
                } finally {
                    reader.close();
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return tiff;
    }

    private void applyAntialiasing(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
    }
    
    private void applyRenderingHints(Graphics2D g2, float scaling, ColorModel cm) {
        // Uses an exact class match against the lazily loaded threshold model class, so subclasses
        // don't count here. Other methods use instanceof.
        boolean isbw = cm!=null && (cm.getClass()==PDFParser.ZeroComponentColorModel.class || cm==PDFParser.BLACKANDWHITE);
        boolean isaw = cm!=null && cm.getColorSpace()==Color.red.getColorSpace();
        boolean isprint = g2 instanceof PrinterGraphics;
        // Only fills in hints the caller left unset. Hints from setRenderingHints are added before
        // this call, so an explicit ON or OFF always wins.
        if (g2.getRenderingHint(KEY_COLORCONVERTRGB)!=VALUE_COLORCONVERTRGB_ON && g2.getRenderingHint(KEY_COLORCONVERTRGB)!=VALUE_COLORCONVERTRGB_OFF) {
            // Reads as (printer graphics on Java before 6) or an sRGB colour model.
            if (g2 instanceof PrinterGraphics && PDF.javaMajorVersion<6 || isaw) {
                g2.setRenderingHint(KEY_COLORCONVERTRGB,VALUE_COLORCONVERTRGB_ON);
            } else {
                g2.setRenderingHint(KEY_COLORCONVERTRGB,VALUE_COLORCONVERTRGB_OFF);
            }
        }
        if (g2.getRenderingHint(KEY_SHAPETEXT)!=VALUE_SHAPETEXT_ON && g2.getRenderingHint(KEY_SHAPETEXT)!=VALUE_SHAPETEXT_OFF) {
            // Text is left as glyphs for printing, black-and-white output, more than 200 dpi,
            // speed rendering, or when text antialiasing is already off.
            if (isprint || isbw || scaling>200 || g2.getRenderingHint(RenderingHints.KEY_RENDERING)==RenderingHints.VALUE_RENDER_SPEED || g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)==RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
                g2.setRenderingHint(KEY_SHAPETEXT,VALUE_SHAPETEXT_OFF);
            } else {
                g2.setRenderingHint(KEY_SHAPETEXT,VALUE_SHAPETEXT_ON);
            }
        }
        if (g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)!=RenderingHints.VALUE_ANTIALIAS_ON && g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)!=RenderingHints.VALUE_ANTIALIAS_OFF) {
            if (isbw) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
            } else {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            }
        }
        if (g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)!=RenderingHints.VALUE_TEXT_ANTIALIAS_OFF && g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)!=RenderingHints.VALUE_TEXT_ANTIALIAS_ON) {
            if (isbw) {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            } else {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
        }
    }
    
    private boolean renderRegion(Graphics2D g2, double x1, double y1, double x2, double y2, float scaling, boolean isprinting, ColorModel cm) {
        boolean complete = true;
        if (g2==null) {
            throw new NullPointerException("Graphics object is null");
        }
            
        painting = true;
        AffineTransform origTransform = g2.getTransform();
        Shape origClip = g2.getClip();
        RenderingHints origRenderingHints = g2.getRenderingHints();
            
        try {
            if (hints!=null)
                g2.addRenderingHints(hints);
    
            applyRenderingHints(g2,scaling,cm);
    
            // Corners may come in any order; after these swaps x1,y1 is the minimum.
            if (y2<y1) { double s=y1; y1=y2; y2=s; }
            if (x2<x1) { double s=x1; x1=x2; x2=s; }
            double width = x2-x1, height=y2-y1;
            // Converts dpi to a scale factor, e.g. 144 dpi gives 2.
            scaling /= 72f;
    
            Rectangle2D.Double clipRect = new Rectangle2D.Double(x1,y1,width,height);
            // Maps page space (y up) to device space (y down) with the region's top-left at the
            // origin. For the region 0,0 to 612,792 at 72 dpi the page point (0,792) lands on
            // (0,0). The clip and the background fill that follow are in page units because they
            // come after this transform.
            g2.transform(new AffineTransform(scaling,0,0,-scaling,-x1*scaling,(y1+height)*scaling));
            g2.clip(clipRect);
            if (!isprinting && background!=null) {
                g2.setPaint(background);
                g2.fill(clipRect);
            }
    
            // Serialises with any other code locking the same page while its content stream and
            // resources are read.
            synchronized(page) {
                try {
                    try {
                        AffineTransform origTransform2 = g2.getTransform();
                        float[] mtx = new float[6];
                        page.getTransform().getMatrix(mtx);
                        g2.transform(new AffineTransform(mtx));
                        InputStream in = page.getContentStream();
                        try {
                        processor.setResources(page.getDictionary("Resources"));
                        if (extractor!=null && extractor.isOpen())
                            processor.setPageExtractor(extractor);
                        processor.paintStream(in, new TransformGraphics(g2));
                        // The extractor is finished and detached after the content stream, before
                        // annotations are painted.
                        if (extractor!=null) {
                            extractor.layout();
                            processor.setPageExtractor(null);
                        }
                        } finally {
                            in.close();
                        }
                            
                        // Annotations are drawn with the region transform only. The page's own
                        // transform applied above is for the content stream alone.
                        g2.setTransform(origTransform2);
                
                        // Annotations don't go to the extractor.
                        if (!interrupted && paintAnnotations)
                            paintAnnotations(g2,isprinting);
                            // This line runs whatever the condition above decided. Only the
                            // paintAnnotations call depends on it.
                            complete = !interrupted;
                    } catch(IOException e) {
                        throw PDFObject.wrapException(e);
                    }
                } catch(RuntimeInterruptedException e) {
                    complete = false;
                }
            }
                
            // The label is scaled to the region, e.g. a 612x792 region gives min(198, 76.5) =
            // 76.5. It is centred on the region, and its outline is flipped vertically below
            // because the graphics are y-up here.
            if (!PDF.isLicensed()) {
                boolean isbw = cm instanceof IndexColorModel || cm instanceof PDFParser.ZeroComponentColorModel;
                float scale = (float)Math.min(height/4,width/8);
                Font font = new Font("Helvetica",Font.PLAIN,1).deriveFont(scale);
                g2.setFont(font);
                GlyphVector v = font.createGlyphVector(g2.getFontRenderContext(),new char[] { 'D','E','M','O' });
                float tx = (float)(x1+x2-v.getLogicalBounds().getWidth())/2;
                float ty = (float)(y1+y2-v.getLogicalBounds().getHeight()*0.8)/2;
                Color c;
                if (isprinting)
                    c = CMYKColorSpace.getColor(0f,1f,1f,0f);
                else if (isbw)
                    c = Color.black;
                else
                    c = new Color(1f,0f,0f,0.2f);
                if (g2.getRenderingHint(KEY_COLORCONVERTRGB)==VALUE_COLORCONVERTRGB_ON) {
                    float[] rgb = c.getRGBComponents(null);
                    c = new Color(rgb[0],rgb[1],rgb[2],rgb[3]);
                }
                g2.setColor(c);
                Shape glyphShape = new AffineTransform(1,0,0,-1,tx,ty).createTransformedShape(v.getOutline());
                if (!isprinting && !isbw) {
                    g2.fill(glyphShape);
                } else {
                    g2.setStroke(new BasicStroke(2f));
                    g2.draw(glyphShape);
                }
            }
                
        } finally {
            // Restores the caller's graphics state even when an exception or interrupt occurs. It
            // also clears the interrupt flag so the next paint starts fresh.
            g2.setRenderingHints(origRenderingHints);
            g2.setTransform(origTransform);
            g2.setClip(origClip);
            painting = false;
            interrupted = false;
        }
        return complete;
    }
    
    public int print(Graphics graphics, PageFormat format, int pageIndex) {
        if (!printAllowed)
            throw new SecurityException("You do not have permission to print this Document");
        // Accepts index 0 or this page's own zero-based index, and refuses any other.
        if (pageIndex!=0 && pageIndex!=page.getPageNumber()-1)
            return NO_SUCH_PAGE;
            
        Object scaling = page.getDocument().getOption("print.scaling");
        if (scaling==null || "AppDefault".equals(scaling))
            scaling = "ShrinkToFit";
                
        Graphics2D g2 = (Graphics2D)graphics;
        double pw = format.getWidth(), ph = format.getHeight();
        double xs, ys;
        if ("Fit".equals(scaling)) {
            xs = ys = Math.min(pw/mediaWidth,ph/mediaHeight);
        } else if ("ShrinkToFitUnlocked".equals(scaling)) {
            xs = Math.min(1,pw/mediaWidth);
            ys = Math.min(1,ph/mediaHeight);
        } else if ("FitUnlocked".equals(scaling)) {
            xs = pw/mediaWidth;
            ys = ph/mediaHeight;
        } else if ("None".equals(scaling)) {
            xs = ys = 1;
        } else {
            // ShrinkToFit, the default: one uniform scale, never above 1. A 595x842 page on
            // 612x792 paper gives 0.9406 and an x offset of (612-559.7)/2 = 26.2.
            xs = ys = Math.min(1,Math.min(pw/mediaWidth,ph/mediaHeight));
        }
        AffineTransform t = new AffineTransform(xs,0,0,ys,(pw-mediaWidth*xs)/2,(ph-mediaHeight*ys)/2);
        if (PDF.hasProperty("PrintScale")) 
            System.out.println("Page "+page.getPageNumber()+". Paper="+pw+"x"+ph+" Image="+page.getWidth()+"x"+page.getHeight()+" print.scaling="+scaling+" tran = g="+g2.getTransform()+" x p="+t);
        g2.transform(t);
        // Scaling is already in t, so the whole media box is drawn at 72 dpi, a factor of 1. The
        // printing flag suppresses the background fill.
        renderRegion(g2,0,0,mediaWidth,mediaHeight,72,true,null);
        return Printable.PAGE_EXISTS;
    }

    private void paintAnnotations(Graphics2D graphics, boolean isprinting) {
        // The rebuild pass works on a copy, so the loop is unaffected if rebuilding changes the
        // page's list. The list is read again afterwards for painting.
        List annots = new ArrayList(page.getAnnotations());
        for (int i=0;i<annots.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)annots.get(i);
            if (annot instanceof WidgetAnnotation) {
                if (((WidgetAnnotation)annot).getField().isRebuilding()) 
                    ((WidgetAnnotation)annot).getField().rebuild();
            } else {
                if (annot.isRebuildRequired())
                    annot.updateAppearanceStreams();
            }
        }
        annots = page.getAnnotations();
        for (int i=0;i<annots.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)annots.get(i);
            // skip annotations whose flags keep them off this kind of output
            if (!annot.isFlagSet(2) && (!isprinting || annot.isFlagSet(3)) && (isprinting || !annot.isFlagSet(6)))
                paintAnnotation(annot,"N",graphics,annot.getRectangle());
        }
    }
    
    /**
     * Determine if a particular annotation has the specified appearance state.
     * Same as {@link PDFAnnotation#hasAppearanceState}.
     */
    public static boolean hasAnnotationState(PDFAnnotation annot, String name) {
        return annot.hasAppearanceState(name);
    }

    /**
     * <p>Paint an annotation's appearance stream into the specified rectangle, taking the page and annotation
     * rotation into account.</p>
     * @param annot the annotation to draw
     * @param appearance the appearance key to use from the annotation's <code>/AP</code> dictionary, eg "N"
     * @param graphics the graphics to draw on to
     * @param bounds the page-space rectangle in which the annotation should be drawn 
     * @return true if the annotation was painted, false if it was interrupted
     */
    public boolean paintAnnotation(PDFAnnotation annot, String appearance, Graphics2D graphics, float bounds[]) {
        if (graphics==null) 
            throw new NullPointerException("Graphics is null");
        if (annot instanceof WidgetAnnotation) {
            if (((WidgetAnnotation)annot).getField()!=null && ((WidgetAnnotation)annot).getField().isRebuilding()) {
                ((WidgetAnnotation)annot).getField().rebuild();
                if (((WidgetAnnotation)annot).getField()==null)
                    throw new IllegalStateException("Trying to paint an annotation that has been removed from it's field");
            }
        } else {
            if (annot.isRebuildRequired())
                annot.updateAppearanceStreams();
        }
                
        boolean complete = true;
        AffineTransform origTransform = graphics.getTransform();
        Shape origClip = graphics.getClip();
        try {
            try {
                int rot = annot.getRotation();
                int prot = page.getPageOrientation();
                PDFStream stream = null;
                PDFDictionary ap = annot.getDictionary("AP");
                if (ap!=null) {
                    PDFObject st = ap.get(appearance);
                    // An AP entry is either one stream or a dictionary of states keyed by /AS,
                    // with "Off" used when /AS is absent. If no stream is found nothing is drawn
                    // and the method returns true.
                    if (st==null || st instanceof PDFStream) {
                        stream = (PDFStream)st;
                    } else {
                        PDFName as = annot.getName("AS");
                        if (as==null)
                            as = new PDFName("Off");
                        stream = ((PDFDictionary)st).getStream(as.getName());
                    }
                }
                
                if (stream!=null) {
                    AffineTransform mtx = new AffineTransform();
                    if (stream.getDict().containsKey("Matrix")) 
                        mtx = new AffineTransform(stream.getDict().getArray("Matrix").toFloats((float[])null));
                    float[] bbox = new float[4];
                    // Only the two BBox corners go through Matrix. A rotating matrix can swap
                    // them, so the next two lines put min before max again.
                    mtx.transform(stream.getDict().getArray("BBox").toFloats((float[])null),0,bbox,0,2);
                    if (bbox[0]>bbox[2]) { float s=bbox[0]; bbox[0]=bbox[2]; bbox[2]=s; }
                    if (bbox[1]>bbox[3]) { float s=bbox[1]; bbox[1]=bbox[3]; bbox[3]=s; }
                    // On pages oriented 90 or 270 the bounds are measured across the rotated axes,
                    // so width and height swap.
                    float w = (prot==90||prot==270)?(bounds[3]-bounds[1]):(bounds[2]-bounds[0]), h = (prot==90||prot==270)?(bounds[2]-bounds[0]):(bounds[3]-bounds[1]);
                    // Scales the BBox onto the bounds. For BBox 0,0,100,20 and bounds
                    // 50,700,150,720 the scale is 1 and the translation is (50,700).
                    AffineTransform tr = new AffineTransform(w/(bbox[2]-bbox[0]),0,0,h/(bbox[3]-bbox[1]),bounds[0]-bbox[0]*w/(bbox[2]-bbox[0]),bounds[1]-bbox[1]*h/(bbox[3]-bbox[1]));
                    tr.concatenate(mtx);
                    graphics.transform(tr);
                        
                    synchronized(stream) {
                        // An appearance drawn in this session may still be open, as the page is above
                        if (stream instanceof PDFCanvas)
                            ((PDFCanvas)stream).flush();
                        InputStream in = stream.getDecodedStream();

                        float bboxw = bbox[2]-bbox[0], bboxh = bbox[3]-bbox[1];
                        float x = 0, y = 0;
                        String matrix;
                        if (prot==90) {
                            matrix = "0 -1 1 0";
                            if (rot==0) { x=0; y=bboxw; }
                            if (rot==90) { x=bboxw-bboxh; y=bboxh; }
                            if (rot==180) { x=bboxh-bboxw; y=bboxh; }
                            if (rot==270) { x=0; y=bboxw; }
                        } else if (prot==180) {
                            matrix = "-1 0 0 -1";
                            if (rot==0) { x=bboxw; y=bboxh; }
                            if (rot==90) { x=bboxh; y=bboxw; }
                            if (rot==180) { x=bboxw; y=bboxh; }
                            if (rot==270) { x=bboxh; y=bboxw; }
                        } else if (prot==270) {
                            matrix = "0 1 -1 0";
                            if (rot==0) { x=bboxh; y=0; }
                            if (rot==90) { x=bboxh; y=0; }
                            if (rot==180) { x=bboxw; y=bboxw-bboxh; }
                            if (rot==270) { x=bboxw; y=bboxh-bboxw; }
                        } else {
                            matrix = "1 0 0 1";
                        }
                        // Prepends a cm operator that counter-rotates the appearance against the
                        // page orientation. Offsets are truncated to whole units. For page
                        // orientation 180, rotation 0 and a 100x20 BBox it gives "-1 0 0 -1 100 20
                        // cm".
                        String matrix2 = matrix+" "+(int)x+" "+(int)y+" cm\n";
                        in = new SequenceInputStream(new ByteArrayInputStream(PDFObject.toBytes(matrix2)),in);
                        processor.setResources(stream.getDict().getDictionary("Resources"));
                        try {
                            complete = processor.paintStream(in,graphics);
                        } catch(PDFException e) {
                            // A syntax error goes to handleError and painting of the remaining
                            // annotations continues. The result stays true.
                            PDF.handleError("PP1","Unterminated string literal in stream",e);
                        } finally {
                            in.close();
                        }
                    }
                }
            } catch(IOException e) {
                throw PDFObject.wrapException(e);
            }
        } catch(RuntimeInterruptedException e) {
            complete = false;
        } finally {
            // Keeps annotation painting from feeding a page extractor.
            processor.setPageExtractor(null);
            graphics.setTransform(origTransform);
            graphics.setClip(origClip);
        }
        return complete;
    }
    
    /**
     * Interrupt painting, if it is taking too long. The painting method in progress will return false.
     * To continue painting, the application must call one of the painting methods again.
     */
    public void interrupt() {
        // The flag makes this painter skip annotations. The processor call stops the stream being
        // painted. Both are reset when the paint ends.
        interrupted = true;
        processor.interrupt();
    }
    
    /**
     * Determine if the page is in the middle of painting.
     */
    public synchronized boolean isPainting() {
        return painting;
    }
    
    /**
     * A RenderingHints key for forcing a particlar colour conversion scheme. See below for possible settings. 
     */
    public static final RenderingHints.Key KEY_COLORCONVERTRGB = new RenderingHints.Key(-12345) {
        // Values are compared by identity, so only the three singleton objects below are accepted.
        public boolean isCompatibleValue(Object v) {
            return v==VALUE_COLORCONVERTRGB_DEFAULT || v==VALUE_COLORCONVERTRGB_ON || v==VALUE_COLORCONVERTRGB_OFF;
        }
        public String toString() {
            return "Convert colors to RGB key";
        }
    };
    
    /**
     * Convert colors to RGB by the default criteria for this rendering environment.
     */
    public static final Object VALUE_COLORCONVERTRGB_DEFAULT = new Object() {
        public String toString() {
            return "Default RGB color conversion mode";
        }
    };
    
    /**
     * Convert all colors to RGB.
     */
    public static final Object VALUE_COLORCONVERTRGB_ON = new Object() {
        public String toString() {
            return "Convert all colors to RGB";
        }
    };

    /**
     * Do not convert colors to RGB.
     */
    public static final Object VALUE_COLORCONVERTRGB_OFF = new Object() {
        public String toString() {
            return "Do not convert colors to RGB";
        }
    };
    
    /**
     * A RenderingHints key for controlling whether text is drawn as shapes. See below for possible settings.
     */
    public static final RenderingHints.Key KEY_SHAPETEXT = new RenderingHints.Key(-12346) {
        // Values are compared by identity, so only the three singleton objects below are accepted.
        public boolean isCompatibleValue(Object v) {
            return v==VALUE_SHAPETEXT_ON || v==VALUE_SHAPETEXT_OFF || v==VALUE_SHAPETEXT_DEFAULT;
        }
        public String toString() {
            return "Draw text as shapes";
        }
    };
        
    /**
     * Never draw text as shapes.
     */
    public static final Object VALUE_SHAPETEXT_OFF = new Object() {
        public String toString() {
            return "Never draw text as shapes";
        }
    };

    /**
     * Always draw text as shapes.
     */
    public static final Object VALUE_SHAPETEXT_ON = new Object() {
        public String toString() {
            return "Always draw text as shapes";
        }
    };
        
    /**
     * Use the default rule for text shaping.
     */
    public static final Object VALUE_SHAPETEXT_DEFAULT = new Object() {
        public String toString() {
            return "Use default text-as-shapes rule";
        }
    };
}
