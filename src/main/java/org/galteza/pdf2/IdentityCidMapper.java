/*
 * Identity CID mapping: each code maps to the same CID and back unchanged, over a single reported
 * range value of 65535.
 */
package org.galteza.pdf2;

class IdentityCidMapper extends CIDEncodingMap.CidMapper {
    final CIDEncodingMap encodingMap;

    IdentityCidMapper(CIDEncodingMap encodingMap) {
        // CidMapper is an inner class of CIDEncodingMap, so its enclosing instance has to be
        // supplied explicitly before the field is set.
        encodingMap.super();
        this.encodingMap = encodingMap;
    }

    @Override
    int[] getCidRange() {
        return new int[]{65535};
    }
    
    @Override
    int mapToCid(int cid) {
        return cid;
    }

    @Override
    int mapFromCid(int cid) {
        return cid;
    }
}
