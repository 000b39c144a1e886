package org.galteza.pdf2.viewer2.feature;

import java.awt.GridBagConstraints;

/**
 * Sets the weights and grid row for one row of a GridBagLayout form.
 */
class RowConstraints extends GridBagConstraints {

    final int row;
    RowConstraints(int row) {
        super();
        this.row = row;
        weighty = 1;
        weightx = 1;
        gridy = row;
        // The cell spans the rest of its row, and is one row high so that the next row goes
        // under it.
        gridwidth = GridBagConstraints.REMAINDER;
    }
    
}
