/*
 * Deletes one keystore entry, fixed when the listener is built, after the user confirms in a
 * yes/no dialog. Failures are shown to the user.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.Util;

class DeleteEntryListener implements ActionListener {
  private final ManageIdentities identities;
  private final JComponent root;
  private final String alias;
  private final JList list;

  DeleteEntryListener(ManageIdentities identities, JComponent root, String alias, JList list) {
      this.identities = identities;
      this.root = root;
      this.alias = alias;
      this.list = list;
  }

  public void actionPerformed(ActionEvent evt) {
      // Only an explicit Yes deletes; No or closing the dialog leaves the keystore untouched.
      if (JOptionPane.showConfirmDialog(root, UIManager.getString("PDFViewer.ConfirmDeleteText"), UIManager.getString("PDFViewer.Confirm"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          try {
              identities.keyStoreManager.deleteEntry(alias);
              // Clears the selection so that the alias just deleted no longer stays selected in
              // the list.
              list.clearSelection();
          } catch (Exception e) {
              Util.displayThrowable(e, root);
          }
      }
  }
}
