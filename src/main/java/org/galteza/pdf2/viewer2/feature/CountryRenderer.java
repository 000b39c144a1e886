/*
 * Renders each list value as the UI string stored under the key "iso3166." followed by the value,
 * instead of the raw value itself.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

class CountryRenderer extends DefaultListCellRenderer {
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      return super.getListCellRendererComponent(list, UIManager.getString("iso3166."+value), index, isSelected, cellHasFocus);
  }
}
