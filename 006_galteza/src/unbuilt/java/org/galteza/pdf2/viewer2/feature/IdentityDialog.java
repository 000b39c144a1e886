/*
 * Wraps a dialog panel around a ManageIdentities instance so that cancelling and accepting reach
 * its r field. Cancelling discards keystore changes after the normal cancel, and accepting saves
 * pending changes before the dialog may close.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

class IdentityDialog extends DialogPanel {
    private ManageIdentities identities;
    private JComponent root;
    IdentityDialog(ManageIdentities identities, boolean multi, JComponent root) {
        super(multi);
        this.identities=identities;
        this.root=root;
    }
    public void cancelDialog() {
        super.cancelDialog();
        identities.r.cancelKeyStore();
    }
    public void acceptDialog() {
        try {
            if (identities.r.isChanged()) {
                try {
                    identities.r.saveKeyStore();
                }
                catch(Exception e) {
                    Util.displayThrowable(e, root);
                    // If the plain save throws, the error is shown and a second save is tried with
                    // root. A false result returns early, so super.acceptDialog is skipped and the
                    // dialog stays open.
                    if (!identities.r.saveKeyStore(root))
                        return;
                }
            }
            super.acceptDialog();
        }
        catch(Exception e) {
            Util.displayThrowable(e, root);
        }
    }
}
