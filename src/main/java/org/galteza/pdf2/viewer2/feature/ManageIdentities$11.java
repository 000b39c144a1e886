package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * This listCellRenderer translates a country code into a full country name
 */
class ManageIdentities$11 extends DefaultListCellRenderer {
  
  ManageIdentities$11(ManageIdentities manageIdentities) {
    super();
    this.this$0 = manageIdentities;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSel, boolean hasF) {
    return super.getListCellRendererComponent(list, UIManager.getString("iso3166."+value), index, isSel, hasF);
  }

  final ManageIdentities this$0;
}
