/*
 * Opens a new PDFViewer and, if a file was given, loads that file into it.
 */
package org.galteza.pdf2.viewer;

import java.io.File;

import org.galteza.pdf2.viewer2.PDFViewer;

final class PDFViewerFileLoader implements Runnable {
	final File file;
	PDFViewerFileLoader(File file) {
		this.file = file;
	}
	public void run() {
		PDFViewer viewer = PDFViewer.newPDFViewer();
		if (file!=null) {
			viewer.loadPDF(file);
		}
	}
}
