/*
 * Maps a code to a CID by looking it up in a sparse table and reports a fixed base name. Codes
 * missing from the table map to CID 0.
 */
package org.galteza.pdf2;

import org.galteza.util.SparseArray;

final class BaseCidMapper extends CIDFontEncoding.CidFontMapping {
    final SparseArray unicodeToCid;
    final String baseName;

    BaseCidMapper(CIDFontEncoding encoding, int cidCharSize, SparseArray unicodeToCid, String baseName) {
        super(encoding, cidCharSize);
        this.unicodeToCid = unicodeToCid;
        this.baseName = baseName;
    }
    
    @Override
    int mapToCid(int i) {
        // Values are cast to Integer, so the table must hold Integer entries for this lookup to
        // succeed.
        Integer num = (Integer)unicodeToCid.get(i);
        return (num == null) ? 0 : num.intValue();
    }
    
    @Override
    String getBaseName() {
        return baseName;
    }
}
