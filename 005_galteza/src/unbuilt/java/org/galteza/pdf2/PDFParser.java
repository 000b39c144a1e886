package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.lucene.document.Document;
import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;

/**
 * <p>Gives access to the pages of a PDF document, from which pages can be
 * {@link PagePainter Painted} or {@link PageExtractor Extracted}.
 */
public class PDFParser implements Pageable
{
    private final PDF pdf;
    private PagePainterFactory renderer;
    private FontRegistry fontRegistry;
    volatile int[] tiffProgress;
    private WeakHashMap extractors; // weak keys
    
    /**
     * The {@link ColorModel} used when creating 1 bit per pixel black and white images.
     * @see PDFParser#getBlackAndWhiteColorModel
     */
    public static final ColorModel BLACKANDWHITE; 
    
    /**
     * This {@link ColorModel} used when creating 8 bit per pixel grayscale images.
     */
    public static final ColorModel GRAYSCALE;

    /**
     * This {@link ColorModel} used when creating 24 bit per RGB pixel images.
     */
    public static final ColorModel RGB;

    /**
     * This {@link ColorModel} used when creating 32 bit per RGB pixel images,
     * where the additional 8 bits per pixel is used as the alpha channel for transparency.
     */
    public static final ColorModel RGBA;


    /**
     * This {@link ColorModel} used when creating 32 bit per CMYK pixel images.
     */
    public static final ColorModel CMYK;

    
    static
    {
        // Index 0 is black and index 1 is white, giving a two-entry, 1-bit palette with equal red,
        // green and blue.
        byte[] black = new byte[] { (byte)0, (byte)255 };
        BLACKANDWHITE = new IndexColorModel(1, 2, black, black, black);
        GRAYSCALE = new ComponentColorModel(CalibratedRGBSpace.getInstance(), new int[] { 8 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        RGB = new ComponentColorModel(Color.red.getColorSpace(), new int[] { 8, 8, 8 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        // The only model here with an alpha channel; alpha is not premultiplied.
        RGBA = new ComponentColorModel(Color.red.getColorSpace(), new int[] { 8, 8, 8, 8 }, true, false, ColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        CMYK = new ComponentColorModel(CmykColorSpaces.getInstance(), new int[] { 8, 8, 8, 8 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
    }
    
    /**
     * Create a new PDFParser managing the given PDF.
     * @param pdf the PDF node managed by this class.
     * @throws NullPointerException if the PDF is <code>null</code>
     */
    public PDFParser(PDF pdf)
    {
        if (pdf == null)
        {
            throw new NullPointerException("PDF is null");
        }
        PDF.registerClass(PDFParser.class);
        this.extractors = new WeakHashMap();
        this.pdf = pdf;
        this.fontRegistry = new FontRegistry();
        this.renderer = new PagePainterFactory(fontRegistry);
        this.tiffProgress = new int[2];
    }

    /**
     * Return the PDF managed by this class.
     * @return the PDF managed by this class.
     */
    public final PDF getPDF()
    {
        return pdf;
    }

    /**
     * Get the PagePainter representing the page at the given index.
     * @param index the index of the page to return
     * @return a PagePainter representing the page at the given index
     */
    public PagePainter getPagePainter(int index)
    {
        return getPagePainter(pdf.getPage(index));
    }
    
    
    /*
     * Get the PagePainter representing the given page, ensuring that this PDF
     * owns that page.
     */
    public PagePainter getPagePainter(final PDFPage page)
    {
        final PDF p2 = page.getDocument();
        // A page with no owner PDF is accepted; only a page owned by a different PDF is rejected.
        if (p2 != null && p2 != pdf)
        {
            throw new IllegalArgumentException("Page is not part of this PDF");
        }
        return new PagePainter(page, renderer, isPrintable());
    }

    /**
     * Get the PageExtractor representing the page at the given index.
     * This method returns the same PageExtractor (compared with <code>==</code>)
     * for any two calls to <code>getPageExtractor()</code> with the
     * same <code>index</code> argument.
     * @param index the index of the page starting at 0
     * @return a PageExtractor representing the page at the given index
     */
    public PageExtractor getPageExtractor(int index)
    {
        return getPageExtractor(pdf.getPage(index));
    }

    /*
     * Get the PageExtractor for the given page, ensuring that this PDF
     * owns that page.
     */
    public PageExtractor getPageExtractor(final PDFPage page)
    {
        // Unlike getPagePainter, a page with no owner is rejected here; the owner must be exactly
        // this PDF.
        if (page.getDocument() != pdf)
        {
            throw new IllegalArgumentException("Page is not part of this PDF");
        }
        if (!isExtractable())
        {
            boolean ok = false;
            try
            {
                // Extraction is still allowed when called from the viewer classes
                StackTraceElement[] stack = new Exception().getStackTrace();
                for (int i=0; !ok && i<stack.length; i++)
                {
                    // The loop ends at the first frame from the viewer package.
                    ok |= stack[i].getClassName().startsWith("org.galteza.pdf2.viewer2.");
                }
            }
            catch (Throwable e) {}
            if (!ok)
            {
                throw new SecurityException("You do not have permission to extract data from this Document");
            }
        }
        // At most one extractor is kept per page, so repeated calls return the same instance. The
        // weak keys let an entry go once its page is no longer referenced elsewhere.
        synchronized(extractors)
        {
            PageExtractor pe = (PageExtractor)extractors.get(page);
            if (pe == null)
            {
                pe = new PageExtractor(page, new PageContentExtractor(page, renderer));
                extractors.put(page, pe);
            }
            return pe;
        }
    }
    
    /*
     * Discard the cached PageExtractor for the given page.
     */
    public void resetPageExtractor(PDFPage page)
    {
        synchronized(extractors)
        {
            // The next getPageExtractor call for this page builds a new extractor.
            extractors.remove(page);
        }
    }
    
    /**
     * Return a List of {@link PageExtractor}s, one for each page in the document.
     * @return a List of {@link PageExtractor}s, one for each page in the document
     */
    public List getPageExtractors()
    {
        ArrayList list = new ArrayList(getNumberOfPages());
        List pages = pdf.getPages();
        for (int i=0;i<pages.size();i++)
        {
            // Each page passes the ownership and permission checks, so this throws
            // SecurityException when extraction is not permitted.
            list.add(getPageExtractor((PDFPage)pages.get(i)));
        }
        return list;
    }
    
    /**
     * Set a font to use when rendering a PDF.
     * @param basefont the PostScript BaseFont name of the font, eg "Times-Roman"
     * @param font the new font to use.
     */
    public void setFont(String basefont, Font font)
    {
        fontRegistry.setFont(basefont, font);
    }
    
    /**
     * Return false if the permissions for the PDF stipulate that the document should
     * not be printable.
     * @return whether a user should be able to print this PDF
     * @see PDFParser#isExtractable()
     */
    public boolean isPrintable()
    {
        EncryptionHandler eh = pdf.getEncryptionHandler();
        // A document with no encryption handler grants every right.
        return eh == null ? true : eh.hasRight("Print");
    }

    /**
     * Return false if the permissions for the PDF stipulate that data should not
     * be extracted from the document. If this returns false,
     * {@link #getPageExtractor(PDFPage)} throws a {@link SecurityException}
     * unless called from the viewer classes.
     * @return whether a user can copy text from this PDF
     * @see PDFParser#isPrintable()
     */
    public boolean isExtractable()
    {
        EncryptionHandler eh = pdf.getEncryptionHandler();
        return eh == null ? true : eh.hasRight("Extract");
    }
    
    /**
     * Write the PDF as a TIFF file to the given OutputStream. The returned
     * TIFF will export every page of the PDF with a specified resolution
     * and {@link ColorModel}.
     * @param os the OutputStream to write the PDF
     * @param dpi the resolution of the image. The lower 16 bits specify the
     * horizontal resolution, and the upper 16 bits specify the vertical,
     * although if the upper 16 bits are zero then the vertical resolution
     * will be assumed to be the same as the horizontal. The values -1 and -2
     * select preset resolutions; any other negative value is negated and the
     * pages are written with Deflate compression.
     * @param model the ColorModel to use when creating the pages
     * @throws IllegalStateException if there are no pages in the PDF
     */
    public void writeAsTIFF(OutputStream os, int dpi, ColorModel model) throws IOException
    {
        writeAsTIFF(os, dpi, model, null);
    }

    /**
     * Write the PDF as a TIFF file to the given OutputStream. The returned
     * TIFF will export every page of the PDF with a specified resolution
     * and {@link ColorModel}.
     * @param os the OutputStream to write the PDF
     * @param res the resolution of the image. The lower 16 bits specify the
     * horizontal resolution, and the upper 16 bits specify the vertical,
     * although if the upper 16 bits are zero then the vertical resolution
     * will be assumed to be the same as the horizontal. The values -1 and -2
     * select preset resolutions; any other negative value is negated and the
     * pages are written with Deflate compression.
     * @param model the ColorModel to use when creating the pages
     * @param hints Any RenderingHints to use when rendering the image. May be null.
     * @throws IllegalStateException if there are no pages in the PDF
     */
    public void writeAsTIFF(OutputStream os, int res, final ColorModel model, final RenderingHints hints) throws IOException
    {
        final int numpages = getNumberOfPages();
        if (numpages == 0)
        {
            throw new IllegalStateException("No pages in PDF");
        }
        tiffProgress[0] = 0;
        tiffProgress[1] = numpages;
        Tiff tiff = new Tiff(os);
        
        // Computed before res is rewritten below, so only negative values other than -1 and -2
        // turn on compression; the two presets never do.
        final boolean flate = res < -2;
        if (res == -1)
        {
            // Preset -1 packs 196 in the upper half and 204 in the lower, giving dpix 204 and dpiy
            // 196.
            res = (196 << 16) + 204;
        }
        else if (res == -2)
        {
            // Preset -2 gives dpix 204 and dpiy 96.
            res = (96 << 16) + 204;
        }
        else if (res < 0)
        {
            res = -res;
        }
        final int dpix = (res & 0xFFFF);
        // Upper 16 bits are the vertical resolution, falling back to horizontal when zero. For
        // example 300 gives 300x300, while (200 << 16) + 100 gives dpix 100 and dpiy 200.
        final int dpiy = ((res >> 16) & 0xFFFF) == 0 ? dpix : (res >> 16) & 0xFFFF;
        
        int nThreads = PDF.getThreadCount("TIFF");
        if (nThreads == 1)
        {
            for (int i=0;i<numpages;i++)
            {
                PagePainter pp = getPagePainter(i);
                pp.setRenderingHints(hints);
                // With a translucent model the background is cleared so unpainted areas keep zero
                // alpha instead of being filled.
                if (model.getTransparency() == Transparency.TRANSLUCENT)
                {
                    pp.setBackground(null);
                }
                TiffImage strip = pp.renderTiffImage(dpix, dpiy, model);
                if (flate)
                {
                    // TIFF Compression value 8 is Deflate, as described for negative resolutions
                    // above.
                    strip.setTagInt(Tag.Compression, 8);
                }
                tiff.addImage(strip);
                // In this path the counter advances after each page is added, so progress reflects
                // finished pages.
                tiffProgress[0]++;
            }
        }
        else
        {
            // Worker threads render pages in parallel; each result (image or
            // Throwable) is stored at its page index and collected in page order
            final Object[] output = new Object[numpages];
            for (int j=0;j<nThreads;j++)
            {
                final int threadNo = j;
                new Thread()
                {
                    public void run()
                    {
                        for (;;)
                        {
                            int pno;
                            // tiffProgress is both the lock and the shared counter. Each worker
                            // claims the next unrendered page index under the lock, so no page is
                            // rendered twice. In this path the counter counts claimed pages rather
                            // than finished ones.
                            synchronized(tiffProgress)
                            {
                                if (tiffProgress[0] >= numpages)
                                {
                                    break;
                                }
                                pno = tiffProgress[0]++;
                            }
                            try 
                            {
                                PagePainter pp = getPagePainter(pno);
                                pp.setRenderingHints(hints);
                                if (model.getTransparency() == Transparency.TRANSLUCENT)
                                {
                                    pp.setBackground(null);
                                }
                                TiffImage strip = pp.renderTiffImage(dpix, dpiy, model);
                                if (flate)
                                {
                                    strip.setTagInt(Tag.Compression, 8);
                                }
                                output[pno] = strip;
                                synchronized(output) 
                                {
                                    output.notifyAll();
                                }
                            }
                            catch (Throwable e)
                            {
                                // The failure is stored in the page's slot so the collecting loop
                                // sees it in page order. This worker then stops, while the others
                                // keep claiming pages.
                                output[pno] = e;
                                synchronized(output) 
                                {
                                    output.notifyAll();
                                }
                                break;
                            }
                        }
                        
                    }
                }.start();
            }
            for (int j=0;j<numpages;j++)
            {
                synchronized(output)
                {
                    try 
                    {
                        // Pages are appended strictly in index order, so this waits for page j
                        // even if later pages have already finished.
                        while (output[j] == null)
                        {
                            output.wait();
                        }
                    } 
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Interrupted while writing TIFF");
                    }
                    Object strip = output[j];
                    // The slot is cleared once taken so the rendered image is not kept by the
                    // array after being added.
                    output[j] = null;
                    if (strip instanceof TiffImage)
                    {
                        tiff.addImage((TiffImage)strip);
                    }
                    else if (strip instanceof IOException)
                    {
                        // The first failure in page order is rethrown here, and pages after it are
                        // not added.
                        throw (IOException)strip;
                    }
                    else if (strip instanceof Error)
                    {
                        throw (Error)strip;
                    }
                    else if (strip instanceof RuntimeException)
                    {
                        throw (RuntimeException)strip;
                    }
                }
            }
        }
        tiff.close();
    }

    
    /**
     * Return progressive status on a call to {@link #writeAsTIFF}.
     * This can be called from a different thread when writing
     * asynchronously.
     * @return a fraction between 0 and 1 inclusive for how you are
     * currently through writing this file.
     */
    public float getWriteAsTIFFProgress()
    {
        // A total of zero reports complete; the constructor sets both counts to zero, so this
        // returns 1 before any write starts.
        return tiffProgress[1] == 0 ? 1f : (float)tiffProgress[0] / tiffProgress[1];
    }

    
    // Set the OutputProfile in use when rendering.
    void applyOutputProfile(OutputProfile op)
    {
        renderer.setOutputProfile(op);
    }

    
    /**
     * Return the number of pages in the PDF.
     */
    public int getNumberOfPages()
    {
        return pdf.getNumberOfPages();
    }
    
    /**
     * {@inheritDoc}
     */
    public PageFormat getPageFormat(int n)
    {
        PDFPage page = pdf.getPage(n);
        float[] box = page.getBox("MediaBox");
        page.flush();
        // The MediaBox is read as [llx, lly, urx, ury], so width and height are the differences of
        // opposite corners.
        float width = (box[2]-box[0]);
        float height = (box[3]-box[1]);
        int orient = PageFormat.PORTRAIT;
        // Paper is always given portrait dimensions, with wide pages expressed through the
        // orientation instead. For example, a 842x595 box becomes 595x842 paper in LANDSCAPE.
        if (width > height)
        {
            float f = width;
            width = height;
            height = f;
            orient = PageFormat.LANDSCAPE;
        }
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(width, height);
        // The imageable area is the whole sheet, with no margins.
        paper.setImageableArea(0,0,paper.getWidth(),paper.getHeight());
        pf.setPaper(paper);
        pf.setOrientation(orient);
        return pf;
    }

    /**
     * {@inheritDoc}
     */
    public Printable getPrintable(int pageIndex)
    {
        return getPagePainter(pageIndex);
    }

    
    /**
     * Return a Lucene {@link org.apache.lucene.document.Document}
     * representing this PDF.
     * @return a Lucene Document representing this File
     */
    public Document getLuceneDocument(boolean getTextIndex, boolean doCharsets, boolean throwExceptions)
    {
        return new LuceneDocumentBuilder(this, getTextIndex, doCharsets, throwExceptions).build();
    }

    /**
     * Return a ColorModel for black and white images that carries the given size.
     */
    public static ColorModel getBlackAndWhiteColorModel(int size)
    {
        // The size is only stored on the returned model and can be read back through getBits.
        return new ZeroColorModel(size);
    }

    static final class ZeroColorModel extends ColorModel
    {
        private final int bits;
        ZeroColorModel(int bits)
        {
            // The model reports 8 bits per pixel whatever size it was given. That size is kept
            // separately in bits.
            super(8);
            this.bits = bits;
        }
        int getBits()
        {
            return bits;
        }
        /**
         * Every pixel maps to zero in all four components, including alpha.
         */
        public int getAlpha(int pixel)
        {
            return 0;
        }
        public int getBlue(int pixel)
        {
            return 0;
        }
        public int getRed(int pixel)
        {
            return 0;
        }
        public int getGreen(int pixel)
        {
            return 0;
        }
    };
}
