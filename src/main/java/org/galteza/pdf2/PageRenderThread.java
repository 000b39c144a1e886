package org.galteza.pdf2;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.io.InterruptedIOException;

import org.galteza.tiff.Tag;
import org.galteza.tiff.TiffImage;

// Renders pages of the parser to TIFF images. Each rendered image, or the Throwable
// that prevented it, is stored in the output array and waiting threads are notified.
// The thread stops after the first failure.
class PageRenderThread extends Thread {

	final int numPages;
	final RenderingHints hints;
	final ColorModel model;
	final int dpix, dpiy;
	final boolean flate;
	final Object[] output;
	final PDFParser parser;

	PageRenderThread(PDFParser parser, int numPages, RenderingHints hints, ColorModel model, int dpix, int dpiy, boolean flate, Object[] output) {
		this.parser = parser;
		this.numPages = numPages;
		this.hints = hints;
		this.model = model;
		this.dpix = dpix;
		this.dpiy = dpiy;
		this.flate = flate;
		this.output = output;
    }

    @Override
    public void run() {
		// Threads share parser.nextPage. This unlocked read is only a hint; the increment under
		// the lock decides which page a thread gets.
		for (;parser.nextPage[0]<numPages;) {
			int page;
			synchronized(parser.nextPage) {
				page = parser.nextPage[0]++;
			}
			// Another thread may have taken the last page between the loop test and the increment.
			if (page>=numPages)
				return;
			try {
				PagePainter pp = parser.getPagePainter(page);
				pp.setRenderingHints(hints);
				// Translucent output gets no background, so unpainted areas stay transparent.
				if (model.getTransparency()==Transparency.TRANSLUCENT)
					pp.setBackground(null);
				TiffImage timg = pp.renderTiff(dpix, dpiy, model);
				if (timg==null)
					throw new InterruptedIOException("Conversion to TIFF interrupted on page "+page);
				if (flate)
					timg.setTagInt(Tag.Compression, 8); // Deflate
				// The slot is filled before notifyAll so that woken waiters find it.
				output[page] = timg;
				synchronized(output) {
					output.notifyAll();
				}
			} catch (Throwable t) {
				output[page] = t;
				synchronized(output) {
					output.notifyAll();
				}
				// After a failure this thread stops. Other threads keep claiming pages.
				return;
			}
		}
    }
}
