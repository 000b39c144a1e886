/*
 * Runs on the Swing event thread once an import has loaded a PDF: wraps each page of that PDF in a
 * new SinglePagePanel of size 100 and hands the array to the task's thumbnail panel for insertion
 * at the target index, then relays out and repaints it.
 */
package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

class PageImportRunnable implements Runnable {

    private final PDF pdf;
    private final int target;
    private final PageImportTask task;

    PageImportRunnable(PageImportTask task, PDF pdf, int target) {
        this.task = task;
        this.pdf = pdf;
        this.target = target;
    }

    @Override
    public void run() {
        SinglePagePanel[] pages = new SinglePagePanel[pdf.getNumberOfPages()];
        for (int j = 0; j < pages.length; j++) {
            PDFPage newpage = pdf.getPage(j);
            pages[j] = new SinglePagePanel(newpage, 100);
        }
        task.panel.moveThumbnails(pages, target);
        task.panel.revalidate();
        task.panel.repaint();
    }
}
