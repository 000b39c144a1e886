/*
 * Maps character codes to CIDs through the encoding map's CID table, optionally treating codes as
 * UTF-16 pairs, and maps CIDs back to codes through the font's Unicode text.
 */
package org.galteza.pdf2;

class UnicodeCidMapper extends CIDEncodingMap.CidMapper {
    final boolean utf16;
    final CIDEncodingMap encodingMap;

    UnicodeCidMapper(CIDEncodingMap encodingMap, boolean utf16) {
        encodingMap.super();
        this.encodingMap = encodingMap;
        this.utf16 = utf16;
    }
    
    @Override
    int[] getCidRange() {
        return new int[]{encodingMap.cidMap.getMaxCID()};
    }
    
    @Override
    int mapToCid(int cid) {
        if (utf16) {
            // In UTF-16 mode the code is converted by PDFFont.toUTF16Pair before the table lookup.
            cid = PDFFont.toUTF16Pair(cid);
        }
        return encodingMap.cidMap.getCID(cid);
    }
    
    @Override
    int mapFromCid(int cid) {
        String text = encodingMap.font.getUnicode(cid);
        // The candidate code is returned only if its forward lookup gives back the same CID; e.g.
        // text "A" yields 0x41 only when getCID(0x41) equals cid, otherwise 0. Two-character text
        // is packed as first<<16 | second, and only in UTF-16 mode.
        int r1 = 0, r2 = 0;
        if (text != null) {
            if (text.length() == 1) {
                r1 = encodingMap.cidMap.getCID(text.charAt(0));
                r2 = text.charAt(0);
            } else if (utf16 && text.length() == 2) {
                r1 = encodingMap.cidMap.getCID((text.charAt(0)<<16) | text.charAt(1));
                r2 = (text.charAt(0)<<16) | text.charAt(1);
            }
        }
        if (r1 == cid) {
            return r2;
        }
        return 0;
    }
}
