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
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.lucene.document.Document;
import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;

/**
 * Parses an existing PDF for viewing.
 * <p>
 * To view or print a PDF, create a PDFParser from an existing {@link PDF}. Then
 * {@link #getPagePainter} to paint on a <code>Graphics2D</code> canvas, or {@link #getPrintable} to print directly.
 * To extract the information on the page for display or indexing, call 
 * {@link #getPageExtractor(PDFPage) }.
 */
public class PDFParser implements Pageable {

	private final PDF pdf;
	/**
	 * Shared by every painter and extractor created from this parser.
	 */
	private Map cache;
	private FontMapper fontRegistry;
	/**
	 * Element 0 counts pages rendered so far and element 1 holds the page count of the current
	 * writeAsTIFF call; getWriteAsTIFFProgress reads both while a write runs.
	 */
	volatile int[] writeProgress;
	private WeakHashMap extractors;

    /** A <code>ColorModel</code> of black and white, with one bit per pixel. */
	public static final ColorModel BLACKANDWHITE;
	/** A <code>ColorModel</code> of grayscale, with 8 bits per pixel. */
	public static final ColorModel GRAYSCALE;
	/** A <code>ColorModel</code> of RGB, with 8 bits per component. */
	public static final ColorModel RGB;
	/** A <code>ColorModel</code> of RGB and Alpha, with 8 bits per component. */
	public static final ColorModel RGBA;
	/** A <code>ColorModel</code> of CMYK, with 8 bits per component. */
	public static final ColorModel CMYK;

	/**
	 * Create a new PDFParser for the given PDF
	 * @param pdf The PDF to parse
     */
	public PDFParser(PDF pdf) {
		if (pdf==null) 
			throw new NullPointerException("PDF is null");
		// The Class is looked up once and kept in a static field for later constructions.
		PDF.checkSecurity(pdfParserClass==null ? (pdfParserClass=classForName("org.galteza.pdf2.PDFParser")) : pdfParserClass);
		extractors = new WeakHashMap();
		this.pdf = pdf;
		fontRegistry = new FontMapper();
		cache = new HashMap();
		writeProgress = new int[2];
	}

	/**
	 * Return the <code>PDF</code> this <code>PDFParser</code> is parsing
	 */
	public final PDF getPDF() {
		return pdf;
	}

	/**
     * Retrieve a new PagePainter for the given page in the PDF.
     * @param page the page index within the PDF (starting from 0)
     * @return the PagePainter for the given page
     * @see #getPagePainter(PDFPage)
     */
	public PagePainter getPagePainter(int page) {
		return getPagePainter(pdf.getPage(page));
	}

	/**
     * Retrieve a new PagePainter for the given page in the PDF.
     * @param page the page
     * @return the PagePainter for the given page
     * @throws IllegalArgumentException if the PDFPage does'nt belong to this PDFParser's PDF
     * @see #getPagePainter(int)
     */
	public PagePainter getPagePainter(PDFPage page) {
		if (page.getDocument()!=pdf)
			throw new IllegalArgumentException("Page is not part of this PDF");
		// Each call builds a new painter. Only the cache and font registry are shared, and the
		// print permission is fixed when the painter is created.
		return new PagePainter(page, cache, isPrintable(), fontRegistry);
	}

	/**
     * Retrieve a PageExtractor for the given page in the PDF.
     * @param page the page index within the PDF (starting from 0)
     * @return the PageExtractor for the given page
     * @see #getPageExtractor(PDFPage)
     * @throws SecurityException if PDF encryption prevents text extraction
     */
	public PageExtractor getPageExtractor(int page) {
		return getPageExtractor(pdf.getPage(page));
	}

	/**
     * Retrieve a PageExtractor for extracting information about the given page in the PDF.
     * @param page the page
     * @return the PageExtractor for the given page. At any given time there can only be one of
     * these, if one already has been created it will be returned.
     * @throws IllegalArgumentException if the PDFPage does'nt belong to this PDFParser's PDF
     * @throws SecurityException if PDF encryption prevents text extraction
     * @see #getPageExtractor(int)
     */
	public PageExtractor getPageExtractor(PDFPage page) {
		if (page.getDocument()!=pdf)
			throw new IllegalArgumentException("Page is not part of this PDF");
		// Without the "Extract" right, the call is allowed only if some frame on the current stack
		// belongs to a class in the org.galteza.pdf2.viewer2 package.
		if (!isExtractable()) {
			boolean trusted=false;
			try {
				StackTraceElement[] e = new Exception().getStackTrace();
				for (int i=0;!trusted && i<e.length;i++) {
					trusted |= e[i].getClassName().startsWith("org.galteza.pdf2.viewer2.");
				}
			} catch (Throwable e) {
				// if the stack can't be inspected the caller is treated as untrusted
			}
			if (!trusted)
				throw new SecurityException("You do not have permission to extract data from this Document");
		}
		// The lock ensures that two threads asking for the same page share one extractor. Entries
		// are weakly keyed on the page, so an entry is dropped once nothing else holds that page.
		synchronized(extractors) {
			PageExtractor pe = (PageExtractor)extractors.get(page);
			if (pe==null) {
				pe = new PageExtractor(page, cache);
				extractors.put(page, pe);
			}
			return pe;
		}
	}

	/**
	 * Set the real font to use when a font with the given name needs to be looked up in the system.
	 * @param name the name to substitute within the PDF
	 * @param font the real font to use
	 */
	public void setFont(String name, Font font) {
		fontRegistry.putFont(name, font);
	}

	/**
	 * Returns <tt>true</tt> if the PDF can be printed
	 * from this application.
     * @return <tt>true</tt> for unencrypted PDFs, otherwise whether the
     * {@link EncryptionHandler#hasRight EncryptionHandler} grants the "Print" right.
     */
	public boolean isPrintable() {
		EncryptionHandler handler = pdf.getEncryptionHandler();
		// No encryption handler means all rights are granted.
		return handler==null ? true : handler.hasRight("Print");
	}
	
	/**
	 * Returns <tt>true</tt> if data can be extracted from the PDF
	 * @see #getPageExtractor(PDFPage) 
     * @return <tt>true</tt> for unencrypted PDFs, otherwise whether the
     * {@link EncryptionHandler#hasRight EncryptionHandler} grants the "Extract" right.
     */
	public boolean isExtractable() {
		EncryptionHandler handler = pdf.getEncryptionHandler();
		// No encryption handler means all rights are granted.
		return handler==null ? true : handler.hasRight("Extract");
	}

	/**
     * Render the entire PDF as a TIFF file at the given DPI.
     * @param out the OutputStream to write the TIFF data to
     * @param dpi the DPI to render each page at. The low 16 bits give the horizontal and the high
     * 16 bits the vertical resolution (0 for the same as the horizontal). -1 selects 204x196,
     * -2 selects 204x96, and any value below -2 is negated and turns on compression.
     * @param cm a color model to determine the format of the output. See {@link #BLACKANDWHITE},
     * {@link #GRAYSCALE}, {@link #RGB}, {@link #RGBA} and {@link #CMYK} for valid values.
     * @throws IOException if the TIFF is unavailable for writing, or another I/O problem occurs
     * @throws IllegalStateException if there are no pages to convert
     */
	public void writeAsTIFF(OutputStream out, int dpi, ColorModel cm) throws IOException {
		writeAsTIFF(out, dpi, cm, null);
	}
	
	/**
     * Render the entire PDF as a TIFF file at the given DPI.
     * @param out the OutputStream to write the TIFF data to
     * @param dpi the DPI to render each page at. The low 16 bits give the horizontal and the high
     * 16 bits the vertical resolution (0 for the same as the horizontal). -1 selects 204x196,
     * -2 selects 204x96, and any value below -2 is negated and turns on compression.
     * @param cm a color model to determine the format of the output. See {@link #BLACKANDWHITE},
     * {@link #GRAYSCALE}, {@link #RGB}, {@link #RGBA} and {@link #CMYK} for valid values.
     * @param hints a set of RenderingHints determining the image quality
     * @throws IOException if the TIFF is unavailable for writing, or another I/O problem occurs
     * @throws IllegalStateException if there are no pages to convert
     */
	public void writeAsTIFF(OutputStream out, int dpi, ColorModel cm, final RenderingHints hints) throws IOException {	
		final int numpages = getNumberOfPages();
		if (numpages==0)
			throw new IllegalStateException("No pages in PDF");
		writeProgress[0] = 0;
		writeProgress[1] = numpages;
		Tiff tiff = new Tiff(out);
		boolean compress = false;
		// This negation runs before the -1 and -2 checks. For example, -300 turns on compression
		// and gives 300, while -1 and -2 are left for the presets.
		if (dpi < -2) {
			compress = true;
			dpi = -dpi;
		}
		if (dpi == -1) {
			// 12845260 is (196<<16)|204, so 204 horizontal and 196 vertical.
			dpi=12845260;
		}
		if (dpi == -2) {
			// 6291660 is (96<<16)|204, so 204 horizontal and 96 vertical.
			dpi=6291660;
		}
		if (dpi < 0)
			dpi = -dpi;
		// For example, 300 gives 300x300, and (200<<16)|300 gives 300 horizontal and 200 vertical.
		int dpix = dpi&65535;
		int dpiy = (dpi>>16)&65535;
		if (dpiy == 0)
			dpiy = dpix;
		// With a single worker, pages are rendered one after another in this thread.
		int threads = PDF.getThreadCount("TIFF");
		if (threads==1) {
			for (int i=0;i<numpages;i++) {
				PagePainter pp = getPagePainter(i);
				pp.setRenderingHints(hints);
				// A translucent model gets no background, so unpainted areas stay transparent.
				if (cm.getTransparency()==Transparency.TRANSLUCENT) {
					pp.setBackground(null);
				}
				TiffImage image = pp.createTiffImage(dpix, dpiy, cm);
				if (compress)
					image.setTagInt(org.galteza.tiff.Tag.Compression, 8);
				tiff.addImage(image);
				writeProgress[0]++;
			}
		} else {
			// Slot states: null means unclaimed, Boolean.TRUE means claimed by a worker, and a
			// TiffImage or Throwable means done. Every worker walks all pages and claims free
			// slots under this lock, so each page is rendered by exactly one thread.
			final Object[] pageSlots=new Object[numpages];
			for (int i=0;i<threads;i++) {
				final int dpix2=dpix, dpiy2=dpiy;
				final ColorModel cm2=cm;
				final boolean compress2=compress;
				Thread t=new Thread() {
					public void run() {
						for (int i=0;i<numpages;i++) {
							synchronized(pageSlots) {
								if (pageSlots[i]!=null)
									continue;
								pageSlots[i] = Boolean.TRUE;
							}
							try {
								PagePainter pp = getPagePainter(i);
								pp.setRenderingHints(hints);
								if (cm2.getTransparency()==Transparency.TRANSLUCENT) {
									pp.setBackground(null);
								}
								TiffImage image = pp.createTiffImage(dpix2, dpiy2, cm2);
								if (compress2)
									image.setTagInt(org.galteza.tiff.Tag.Compression, 8);
								synchronized(pageSlots) {
									pageSlots[i] = image;
									writeProgress[0]++;
									pageSlots.notifyAll();
								}
							} catch (Throwable t) {
								synchronized(pageSlots) {
									pageSlots[i] = t;
									pageSlots.notifyAll();
								}
							}
						}
					}
				};
				t.start();
			}
			// Images are added strictly in page order, so the TIFF page order matches the PDF
			// whichever worker finishes first.
			for (int i=0;i<numpages;i++) {
				synchronized(pageSlots) {
					try {
						while (pageSlots[i]==null || pageSlots[i]==Boolean.TRUE)
							pageSlots.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("Interrupted while writing TIFF");
					}
					Object image = pageSlots[i];
					// Clearing the slot drops the reference to the image once it has been handed
					// to the Tiff; FALSE keeps a worker from claiming the page again.
					pageSlots[i]=Boolean.FALSE;
					if (image instanceof TiffImage)
						tiff.addImage((TiffImage)image);
					else if (image instanceof IOException)
						throw (IOException)image;
					else if (image instanceof Error)
						throw (Error)image;
					else if (image instanceof RuntimeException)
						throw (RuntimeException)image;
				}
			}
		}
		// The TIFF is closed only after every page has been added.
		tiff.close();
	}

	/**
	 * Returns a progress fraction between 0.0f and 1.0f for a writeAsTIFF()
	 * call, by monitoring the number of pages that have been generated.
	 * @return a number between 0.0f and 1.0f asserting the fraction currently completed
	 */
	public float getWriteAsTIFFProgress() {
		// Before any write the total is 0, so this reports 1.
		return writeProgress[1]==0 ? 1f : (float)writeProgress[0]/writeProgress[1];
	}

	/** 
 	 * Returns the number of pages in the PDF document.
     * @return the number of pages in the document
     */
	public int getNumberOfPages() {
		return pdf.getNumberOfPages();
	}
	
	/** 
	 * Returns a <code>PageFormat</code> object describing the 
	 * size and orientation of the page, taken from its MediaBox.
	 * @param index the page number
	 */
	public PageFormat getPageFormat(int index) {
		PDFPage p = pdf.getPage(index);
		float[] box = p.getBox("MediaBox");
		p.flush();
		float width = box[2]-box[0];
		float height = box[3]-box[1];
		int orientation = PageFormat.PORTRAIT;
		// The Paper is always kept portrait, with width no larger than height, and the orientation
		// carries the rotation. For example, MediaBox 0 0 842 595 gives a 595x842 paper in
		// landscape.
		if (width>height) {		
			orientation = PageFormat.LANDSCAPE;
			float x = width;
			width = height;
			height = x;
		}
		PageFormat pf = new PageFormat();
		Paper p2 = new Paper();
		p2.setSize(width, height);
		// The whole page is imageable, with no margins.
		p2.setImageableArea(0,0,p2.getWidth(),p2.getHeight());
		pf.setPaper(p2);
		pf.setOrientation(orientation);
		return pf;
	}
	
	/** 
	 * Returns the Printable for the nth page of the document.
	 * 
     * @param index the page index in the document
     * @return a <code>PagePainter</code> for the nth page.
     */
	public Printable getPrintable(int index) {
		return getPagePainter(index);
	}

	/**
	 * Return a Lucene Document containing all the text from this PDF.
	 * @param storetext whether to store the text in the Document
	 * @param addinfo whether to add fields from the {@link DocumentInfo}
	 * @param addbookmarks whether to add the bookmarks in the PDF
     */
	public Document getLuceneDocument(boolean storetext, boolean addinfo, boolean addbookmarks) {
		return new PdfIndexer(this, storetext, addinfo, addbookmarks).getDocument();
	}
	
	/**
	 * Return a <tt>ColorModel</tt> appropriate for writing a 1-bpp Tiff image with the specified
	 * black value. The output of this command will be usable with {@link #writeAsTIFF(OutputStream, int, ColorModel)}
	 * @param rgb the value for black, for example 0x000000 or 0xffffff
	 */
	public static ColorModel getBlackAndWhiteColorModel(int rgb) {
		return new ZeroComponentColorModel(rgb);
	}

	static {
		// A byte of -1 is 0xFF, so index 0 is black and index 1 is white on every channel.
		byte[] map = new byte[] { 0, -1 };
		BLACKANDWHITE = new IndexColorModel(1, 2, map, map, map);
		GRAYSCALE = new ComponentColorModel(CalibratedGraySpace.getInstance(), new int[] { 8 } , false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		RGB = new ComponentColorModel(Color.red.getColorSpace(),new int[] {8,8,8}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		RGBA = new ComponentColorModel(Color.red.getColorSpace(),new int[] {8,8,8,8}, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		CMYK = new ComponentColorModel(CMYKColorSpace.getInstance(), new int[]{8, 8, 8, 8}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
	}
	/**
	 * Reports 8 bits per pixel and 0 for every component. The only information it carries is the
	 * black value from getBlackAndWhiteColorModel, read back through getValue.
	 */
	static final class ZeroComponentColorModel extends ColorModel {
		private final int value;
		ZeroComponentColorModel(int value) {
			super(8);
			this.value = value;
		}
		int getValue() {
			return value;
		}
		public int getAlpha(int pixel) { return 0; }
        public int getBlue(int pixel) { return 0; }
        public int getRed(int pixel) { return 0; }
        public int getGreen(int pixel) { return 0; }
	}
	static Class pdfParserClass;
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// A missing class is reported as an Error rather than a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
