package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * A list to choose the ending of a line (such as the end of a callout): one of the line ending
 * names of PDF. Subclasses act on the choice in {@link #itemStateChanged}.
 */
class LineEndingSelector extends JComboBox implements ItemListener {

    static final String[] ENDINGS = { "None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt", "ROpenArrow", "RClosedArrow", "Slash" };

    /**
     * @param ending the ending chosen first
     * @param enabled whether the user may choose another
     */
    LineEndingSelector(String ending, boolean enabled) {
        super(ENDINGS);
        setSelectedItem(ending == null ? "None" : ending);
        setEnabled(enabled);
        addItemListener(this);
    }

    /**
     * Return the name of the ending chosen
     */
    String getSelectedEnding() {
        return (String)getSelectedItem();
    }

    /**
     * Called when the choice changes: shows the ending chosen as the tooltip
     */
    public void itemStateChanged(ItemEvent e) {
        setToolTipText(getSelectedEnding());
    }
}
