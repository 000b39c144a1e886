/*
 * Looks up each code's CID in a sparse table given at construction and reports a fixed base name;
 * any code not in the table maps to CID 0.
 */
package org.galteza.pdf2;

import org.galteza.util.SparseArray;

final class NamedCidMapper extends CIDFontEncoding.CidFontMapping {
    final SparseArray unicodeToCid;
    final String baseName;

    NamedCidMapper(CIDFontEncoding encoding, int cidCharSize, SparseArray unicodeToCid, String baseName) {
        super(encoding, cidCharSize);
        this.unicodeToCid = unicodeToCid;
        this.baseName = baseName;
    }

    @Override
    int mapToCid(int i) {
        // The cast assumes the table stores Integer values.
        Integer num = (Integer)unicodeToCid.get(i);
        return (num == null) ? 0 : num.intValue();
    }

    @Override
    String getBaseName() {
        return baseName;
    }
}
