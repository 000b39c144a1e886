package org.galteza.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Closes the dialog without storing any colour, so the caller's result stays as it was.
 */
final class ColorChoicePanel$4 extends AbstractAction {
    final JDialog dialog;

    ColorChoicePanel$4(JDialog dialog) {
        super();
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
