package org.galteza.pdf2.viewer2.feature;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

/**
 * DialogPanel that discards keystore changes when Cancel is pressed,
 * and saves them when the dialog is accepted
 */
class ManageIdentities$13 extends DialogPanel {

  ManageIdentities$13(ManageIdentities manageIdentities, boolean flag, JComponent root) {
    super(flag);
    this.this$0 = manageIdentities;
    this.val$root = root;
  }

  public void cancelDialog() {
    super.cancelDialog();
    // Runs after the superclass cancel, so edits made in the dialog are thrown away.
    this$0.keyStoreManager.cancelKeyStore();
  }

  public void acceptDialog() {
    try {
      if (this$0.keyStoreManager.isChanged()) {
        try {
          this$0.keyStoreManager.saveKeyStore();
        }
        catch (Exception exception) {
          Util.displayThrowable(exception, this.val$root);
          // The error is shown first, then this second save path is tried. If it returns false,
          // the dialog stays open.
          if (!this$0.keyStoreManager.saveKeyStore(this.val$root)) {
            return;
          }
        }
      }
      // Reached only when nothing changed or a save succeeded.
      super.acceptDialog();
    }
    catch (Exception exception) {
      Util.displayThrowable(exception, this.val$root);
    }
  }

  final JComponent val$root;
  final ManageIdentities this$0;
}
