/*
 * Passes an action on to ManageIdentities.runListCommand for the given alias list, and shows any
 * exception in a dialog over the root component.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class ListCommandListener implements ActionListener {
  private final ManageIdentities identities;
  private final KeyStoreAliasList list;
  private final JComponent root;
  ListCommandListener(ManageIdentities identities, JComponent root, KeyStoreAliasList list) {
      this.identities = identities;
      this.root = root;
      this.list = list;
  }

  public void actionPerformed(ActionEvent evt) {
      try {
          identities.runListCommand(root, list);
      } catch (Exception e) {
          Util.displayThrowable(e, root);
      }
  }
}
