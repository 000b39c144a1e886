/*
 * Runs ManageIdentities.runCommand when an action fires, and turns any exception into an error
 * dialog over the root component so it does not escape to the event thread.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;

class CommandListener implements ActionListener {
  private final ManageIdentities identities;
  private final JComponent root;

  CommandListener(ManageIdentities identities, JComponent root) {
      this.identities = identities;
      this.root = root;
  }

  public void actionPerformed(ActionEvent evt)  {
      try {
          identities.runCommand(root);
      } catch (Exception e) {
          Util.displayThrowable(e, root);
      }
  }
}
