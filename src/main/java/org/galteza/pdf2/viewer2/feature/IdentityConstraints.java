/*
 * Grid-bag constraints preset to take all spare vertical space and to span to the last row.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.GridBagConstraints;

class IdentityConstraints extends GridBagConstraints {
    IdentityConstraints() {
        weighty=1;
        gridheight=GridBagConstraints.REMAINDER;
    }
}
