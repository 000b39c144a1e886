/*
 * Dialog panel for identity management that ties its buttons to the keystore manager. Cancel
 * discards pending keystore changes, and accept saves them first if any exist.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

class ManagementDialog extends DialogPanel {
  private final ManageIdentities identities;
  private final JComponent root;

  ManagementDialog(ManageIdentities identities, boolean display, JComponent root) {
      super(display);
      this.identities = identities;
      this.root = root;
  }

  @Override
  public void cancelDialog() {
      super.cancelDialog();
      // The keystore is reverted after the base cancel has run.
      identities.keyStoreManager.cancelKeyStore();
  }

  @Override
  public void acceptDialog() {
      try {
          // Nothing is written when the keystore is unchanged.
          if (identities.keyStoreManager.isChanged()) {
              try {
                  identities.keyStoreManager.saveKeyStore();
              } catch (Exception e) {
                  Util.displayThrowable(e, root);
                  // If the direct save fails, the error is shown and the interactive save with the
                  // root component is tried instead. If that returns false, the dialog stays open
                  // because super.acceptDialog is skipped.
                  if (!identities.keyStoreManager.saveKeyStore(root))
                      return;
              }
          }
          super.acceptDialog();
      }
      catch (Exception e) {
          Util.displayThrowable(e, root);
      }
  }
}
