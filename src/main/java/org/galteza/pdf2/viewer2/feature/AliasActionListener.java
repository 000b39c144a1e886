/*
 * Forwards a button or menu action to ManageIdentities.processAlias, using the list's current
 * selection and a stored file name, and shows any failure in a dialog over the root component.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;

import javax.swing.JComponent;
import javax.swing.JList;

import org.galteza.pdf2.viewer2.Util;

class AliasActionListener implements ActionListener {
  private final ManageIdentities identities;
  private final JComponent root;
  private final KeyStore keyStore;
  private final JList list;
  private final String fileName;

  AliasActionListener(ManageIdentities identities, JComponent root, KeyStore k, JList list, String fileName) {
      this.identities = identities;
      this.root = root;
      this.keyStore = k;
      this.list = list;
      this.fileName = fileName;
  }
  public void actionPerformed(ActionEvent evt) {
      try {
          // getSelectedValue returns null when nothing is selected, and that null is passed on
          // unchanged.
          identities.processAlias(root, keyStore, (String)list.getSelectedValue(), fileName);
      } catch (Exception e) {
          Util.displayThrowable(e, root);
      }
  }
}
