/*
 * Reloads the keystore and swaps in a newly built body panel when the reload succeeds. Errors are
 * shown in a dialog over the root component.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.galteza.pdf2.viewer2.Util;

class ReloadKeyStoreAction extends AbstractAction {
  private final ManageIdentities identities;
  private final JComponent root;
  private final JPanel body;

  ReloadKeyStoreAction(ManageIdentities identities, JComponent root, JPanel body) {
      this.identities = identities;
      this.root = root;
      this.body = body;
  }
  public void actionPerformed(ActionEvent e) {
      try {
          // The body is replaced only when loadKeyStore returns true; otherwise the current view
          // stays.
          if (identities.keyStoreManager.loadKeyStore(root)) {
              // Removes the first child, which is assumed to be the old body, before adding the
              // new one.
              body.remove(0);
              body.add(identities.createBody(root));
              // validate lays the panel out again so the new child appears.
              body.validate();
          }
      } catch (Exception ex) {
          Util.displayThrowable(ex, root);
      }
  }
}
