/*
 * Listener that rebuilds the lower half of a split pane whenever the alias list selection changes.
 * It passes the stored root, keystore, list and management flag to identities.a and installs the
 * result as the bottom component.
 */
package org.galteza.pdf2.viewer2.feature;

import java.security.KeyStore;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class ListSelectionUpdater implements ListSelectionListener {
    private ManageIdentities identities;
    private JSplitPane pane;
    private JComponent root;
    private KeyStore keystore;
    private KeyStoreAliasList list;
    private boolean management;
    
    ListSelectionUpdater(ManageIdentities identities, JSplitPane pane, JComponent root, KeyStore keystore, KeyStoreAliasList list, boolean management){
        this.identities=identities;
        this.pane=pane;
        this.root=root;
        this.keystore=keystore;
        this.list=list;
        this.management=management;
    }
    /**
     * This runs on every selection event, including intermediate ones while a drag is still
     * adjusting, since getValueIsAdjusting is not checked.
     */
    public void valueChanged(ListSelectionEvent e) {
        pane.setBottomComponent(identities.a(root, keystore, list, management));
    }
}
