/*
 * Reloads the keystore through identities.r. Only when loadKeyStore reports true does it replace
 * the body panel's first child with a fresh component from identities.b, and any errors are shown
 * against root.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.galteza.pdf2.viewer2.Util;

class ReloadKeyStoreAction extends AbstractAction {
    private ManageIdentities identities;
    private JComponent root;
    private JPanel body;
    ReloadKeyStoreAction(ManageIdentities identities, JComponent root, JPanel body) {
        this.identities=identities;
        this.root=root;
        this.body=body;
    }
    public void actionPerformed(ActionEvent e) {
        try {
            if (identities.r.loadKeyStore(root)) {
                body.remove(0);
                body.add(identities.b(root));
                // The panel must be laid out again because its children changed after it was
                // already shown.
                body.validate();
            }
        }
        catch(Exception ex) {
            Util.displayThrowable(ex, root);
        }
    }
}
