/*
 * Page panel listener that, on the first redrawn event, unregisters itself. It raises page-changed
 * for the document panel only if that panel is still the tracker's current one.
 */
package org.galteza.pdf2.viewer2;

class PageRedrawListener implements PagePanelListener {
  final DocumentPanel docpanel;
  final MultiPageDocumentViewport.PageTracker pageTracker;

  PageRedrawListener(MultiPageDocumentViewport.PageTracker tracker, DocumentPanel docpanel) {
    this.pageTracker = tracker;
    this.docpanel = docpanel;
  }

  public void pageUpdated(PagePanelEvent e) {
    if (e.getType()=="redrawn") {
      e.getPagePanel().removePagePanelListener(this);
      if (e.getPagePanel()==pageTracker.pagePanel) {
        docpanel.raiseDocumentPanelEvent(DocumentPanelEvent.createPageChanged(docpanel));
      }
    }
  }
}
