/*
 * Window listener that ends the whole JVM with status 0 as soon as the window starts closing.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseListener extends WindowAdapter {
  final PDFToolLauncher owner;

  ExitOnCloseListener(PDFToolLauncher owner) {
    this.owner = owner;
  }

  public void windowClosing(WindowEvent e) {
    System.exit(0);
  }
}
