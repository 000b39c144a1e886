/*
 * Opens a new PDFViewer and, if a PDF was given, loads it under the given file name; with no PDF
 * the viewer stays empty.
 */
package org.galteza.pdf2.viewer;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.PDFViewer;

final class PDFToolLoader implements Runnable {
	final PDF pdf;
	final String filename;
	PDFToolLoader(PDF pdf, String filename) {
		this.pdf = pdf;
		this.filename = filename;
	}
	public void run() {
		PDFViewer viewer = PDFViewer.newPDFViewer();
		if (pdf!=null) {
			viewer.loadPDF(pdf, filename);
		}
	}
}
