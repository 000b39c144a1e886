/*
 * Listener that passes root, the keystore, the list's current selection cast to String and the
 * stored fname to identities.a, reporting any exception against root.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;

import javax.swing.JComponent;
import javax.swing.JList;

import org.galteza.pdf2.viewer2.Util;

class SelectedEntryAction implements ActionListener {
    private ManageIdentities identities;
    private JComponent root;
    private KeyStore keystore;
    private JList list;
    private String fname;
    SelectedEntryAction(ManageIdentities identities, JComponent root, KeyStore keystore, JList list, String fname) {
        this.identities=identities;
        this.root=root;
        this.keystore=keystore;
        this.list=list;
        this.fname=fname;
    }
    public void actionPerformed(ActionEvent e) {
        try {
            // The selection is read at click time, not at construction; with nothing selected, the
            // alias passed is null.
            identities.a(root, keystore, (String)list.getSelectedValue(), fname);
        }
        catch(Exception ex) {
            Util.displayThrowable(ex, root);
        }
    }
}
