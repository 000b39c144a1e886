package org.galteza.pdf2.viewer2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.galteza.pdf2.viewer2.KeyStoreManager;

/**
 * A list of the aliases in the KeyStore of a {@link KeyStoreManager} that
 * {@link #isDisplayed} accepts, kept up to date as the KeyStore changes.
 */
public class KeyStoreAliasList extends JList implements ChangeListener {
    private final boolean canDelete, canCreateSelfSigned;
    private KeyStoreManager manager;

    /**
     * @param canDelete whether the user may delete the entries listed
     * @param canCreateSelfSigned whether the user may create new self-signed identities here
     */
    public KeyStoreAliasList(boolean canDelete, boolean canCreateSelfSigned) {
        super(new DefaultListModel());
        this.canDelete = canDelete;
        this.canCreateSelfSigned = canCreateSelfSigned;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public boolean canDelete() {
        return canDelete;
    }

    public boolean canCreateSelfSigned() {
        return canCreateSelfSigned;
    }

    /**
     * Whether the alias is listed. True for every alias by default.
     */
    public boolean isDisplayed(KeyStore keystore, String alias) {
        return true;
    }

    public KeyStoreManager getKeyStoreManager() {
        return manager;
    }

    /**
     * List the aliases of the manager's KeyStore, now and whenever it changes
     */
    public void setKeyStoreManager(KeyStoreManager manager) {
        if (this.manager != null) {
            this.manager.removeChangeListener(this);
        }
        this.manager = manager;
        if (manager != null) {
            manager.addChangeListener(this);
        }
        refresh();
    }

    public void stateChanged(ChangeEvent e) {
        refresh();
    }

    /**
     * Read the aliases again, keeping the selection where it can
     */
    public void refresh() {
        Object selected = getSelectedValue();
        DefaultListModel model = (DefaultListModel)getModel();
        model.clear();
        KeyStore ks = manager == null ? null : manager.getKeyStore();
        if (ks != null) {
            try {
                List aliases = new ArrayList();
                for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                    String alias = (String)e.nextElement();
                    if (isDisplayed(ks, alias)) {
                        aliases.add(alias);
                    }
                }
                Collections.sort(aliases);
                for (int i = 0; i < aliases.size(); i++) {
                    model.addElement(aliases.get(i));
                }
            } catch (KeyStoreException e) {
                // An unloaded KeyStore lists nothing
            }
        }
        if (selected != null) {
            setSelectedValue(selected, true);
        }
    }
}
