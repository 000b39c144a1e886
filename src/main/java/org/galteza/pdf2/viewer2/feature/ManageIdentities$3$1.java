/*
 * Disposes the dialog given at construction when a close request reaches the window it listens to.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

class ManageIdentities$3$1 extends WindowAdapter {

  ManageIdentities$3$1(ManageIdentities$3 outer, JDialog dialog) {
    super();
    this.this$1 = outer;
    this.val$cdialog = dialog;
  }

  public void windowClosing(WindowEvent windowEvent) {
    // Disposing releases the dialog's native window resources instead of only hiding it.
    this.val$cdialog.dispose();
  }

  final JDialog val$cdialog;
  final ManageIdentities$3 this$1;
}
