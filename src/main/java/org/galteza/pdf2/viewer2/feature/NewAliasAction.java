/*
 * Listener that calls identities.a with root, the alias list and a null third argument. Any
 * exception it throws is shown against root instead of propagating out of the event thread.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class NewAliasAction implements ActionListener {
    private ManageIdentities identities;
    private JComponent root;
    private KeyStoreAliasList list;
    NewAliasAction(ManageIdentities identities, JComponent root, KeyStoreAliasList list) {
        this.identities=identities;
        this.root=root;
        this.list=list;
    }
    public void actionPerformed(ActionEvent e) {
        try {
            identities.a(root, list, null);
        }
        catch(Exception ex) {
            Util.displayThrowable(ex, root);
        }
    }
}
