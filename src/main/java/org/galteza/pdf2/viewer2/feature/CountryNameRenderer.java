/*
 * List renderer that shows each value as the UIManager string stored under "iso3166." plus that
 * value. The model keeps the raw values, and a key with no entry yields null, which the default
 * renderer shows as empty text.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

class CountryNameRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, UIManager.getString("iso3166."+value), index, isSelected, cellHasFocus);
    }
}
