/*
 * Swing action that shows the page before the viewport's current one; enabled only while a page
 * after the first is shown.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

final class PreviousPageAction extends AbstractAction {
  final DocumentPanel panel;

  PreviousPageAction(String actionName, DocumentPanel panel) {
    super(actionName);
    this.panel = panel;
  }

  public boolean isEnabled() {
    PDFPage page = panel.getViewport().getRenderingPage();
    return (page!=null && page.getPageNumber()>1);
  }

  public void actionPerformed(ActionEvent e) {
    DocumentViewport p = panel.getViewport();
    PDFPage page = p.getRenderingPage();
    if (page!=null && page.getPageNumber()>1) {
      PDF pdf = page.getPDF();
      // From page 3 this asks for getPage(1), the second page, since page numbers count from 1 and
      // indexes from 0.
      panel.setPage(pdf.getPage(page.getPageNumber()-2));
    }
  }
}
