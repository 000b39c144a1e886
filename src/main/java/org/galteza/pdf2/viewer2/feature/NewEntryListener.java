/*
 * Starts creating a new keystore entry for the given alias list when an action fires, and shows
 * any exception in a dialog over the root component.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class NewEntryListener implements ActionListener {
  private final ManageIdentities identities;
  private final JComponent root;
  private final KeyStoreAliasList list;

  NewEntryListener(ManageIdentities identities, JComponent root, KeyStoreAliasList list) {
      this.identities = identities;
      this.root = root;
      this.list = list;
  }

  public void actionPerformed(ActionEvent evt) {
      try {
          // The third argument is passed as null, so the new entry is not tied to an existing
          // value here.
          identities.createNewEntry(root, list, null);
      } catch (Exception e) {
          Util.displayThrowable(e, root);
      }
  }
}
