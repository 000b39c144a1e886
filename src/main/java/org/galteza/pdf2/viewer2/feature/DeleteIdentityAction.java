/*
 * Deletes one keystore entry by its alias after a yes/no confirmation anchored on root. Any other
 * answer, including closing the prompt, leaves the entry untouched.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;

class DeleteIdentityAction implements ActionListener {
    private ManageIdentities identities;
    private JComponent root;
    private String alias;
    private JList list;
    DeleteIdentityAction(ManageIdentities identities, JComponent root, String alias, JList list) {
        this.identities=identities;
        this.root=root;
        this.alias=alias;
        this.list=list;
    }
    public void actionPerformed(ActionEvent e) {
        if (JOptionPane.showConfirmDialog(root, UIManager.getString("PDFViewer.ConfirmDeleteText"), UIManager.getString("PDFViewer.Confirm"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
            try {
                identities.r.deleteEntry(alias);
                // The selection is cleared only after a successful delete, so it no longer points
                // at the removed alias. If the delete fails, the error is shown and the selection
                // stays.
                list.clearSelection();
            }
            catch(Exception ex) {
                Util.displayThrowable(ex, root);
            }
        }
    }
}
