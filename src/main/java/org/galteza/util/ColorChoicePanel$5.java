package org.galteza.util;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Stores the chooser's current colour in out[0] and then closes the dialog. The one-element array
 * lets the caller read the choice after the dialog has gone.
 */
final class ColorChoicePanel$5 extends AbstractAction {
    final Color[] out;
    final ColorChoicePanel chooser;
    final JDialog dialog;

    ColorChoicePanel$5(Color[] out, ColorChoicePanel chooser, JDialog dialog) {
        super();
        this.out = out;
        this.chooser = chooser;
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        out[0] = chooser.getColor();
        dialog.dispose();
    }
}
