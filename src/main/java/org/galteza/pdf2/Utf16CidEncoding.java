package org.galteza.pdf2;

import java.util.BitSet;

/*
 * Encoding that records which CIDs have no mapping in the fallback CMap.
 */
class Utf16CidEncoding extends CIDEncodingMap {

	final StandardCJKFont owner;
	final BitSet utf16Cids;
	

	Utf16CidEncoding(StandardCJKFont owner, CMap cmap, CMap sortCmap, BitSet u16Cids) {
		super(cmap, sortCmap);
		this.owner = owner;
		this.utf16Cids = u16Cids;
	}
	
	/**
	 * True when any CID in use has no mapping in the fallback CMap. Both branches give the same
	 * answer; the second works on a copy so the shared utf16Cids set is left unchanged.
	 */
	@Override
	boolean hasUtf16Cids() {
        if (PDF.javaMajorVersion >= 5) {
        	return utf16Cids.intersects(getCidSet());
        }
        BitSet b = (BitSet)utf16Cids.clone();
        b.and(getCidSet());
        return b.length() > 0;
	}
}
