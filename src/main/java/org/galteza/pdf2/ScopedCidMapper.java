/*
 * Maps codes to CIDs through a sparse table, returning 0 for codes not found, and reports a fixed
 * base name.
 */
package org.galteza.pdf2;

import org.galteza.util.SparseArray;

class ScopedCidMapper extends CIDFontEncoding.CidFontMapping {
    final String baseName;
    final SparseArray unicodeToCid;
    final CIDFontEncoding outer;

    ScopedCidMapper(CIDFontEncoding outer, CIDFontEncoding clone, int cidCharSize, String baseName, SparseArray unicodeToCid) {
        // The superclass is built on the clone encoding, while the outer encoding is only stored
        // in a field.
        super(clone, cidCharSize);
        this.outer = outer;
        this.baseName = baseName;
        this.unicodeToCid = unicodeToCid;
    }
    
    @Override
    String getBaseName() {
        return baseName;
    }
    
    @Override
    int mapToCid(int i) {
        Integer num = (Integer)unicodeToCid.get(i);
        return (num == null) ? 0 : num.intValue();
    }
}
