/*
 * Keeps the lower half of a split pane in step with the alias list by building a fresh details
 * panel from ManageIdentities for the current selection.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

class DetailsListener implements ListSelectionListener {
  private final ManageIdentities identities;
  private final JSplitPane pane;
  private final JComponent root;
  private final KeyStoreAliasList list;
  private final boolean management;
  DetailsListener(ManageIdentities identities, JSplitPane pane, JComponent root, KeyStoreAliasList list, boolean management) {
      this.identities = identities;
      this.pane = pane;
      this.root = root;
      this.list = list;
      this.management = management;
  }
  public void valueChanged(ListSelectionEvent evt) {
      // The panel is rebuilt on every selection event, including intermediate ones fired while a
      // selection is still adjusting.
      pane.setBottomComponent(identities.createDetailsPanel(root, list, management));
  }
}
