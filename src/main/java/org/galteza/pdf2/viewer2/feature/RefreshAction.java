/*
 * Listener that calls identities.c with the root component. Any exception is shown in an error
 * display against root rather than thrown out of the event thread.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;

class RefreshAction implements ActionListener {
    private ManageIdentities identities;
    private JComponent root;
    RefreshAction(ManageIdentities identities, JComponent root) {
        this.identities=identities;
        this.root=root;
    }
    public void actionPerformed(ActionEvent e) {
        try {
            identities.c(root);
        }
        catch(Exception ex) {
            Util.displayThrowable(ex, root);
        }
    }
}
