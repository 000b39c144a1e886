/*
 * Maps codes to CIDs through the CMap, and CIDs back to the lowest code recorded by
 * StandardCJKFont.buildEncoding.
 */
package org.galteza.pdf2;

/**
 * Maps between character codes and CIDs using a CMap.
 * 
 * @see CMap
 */
class CidCodeEncoding extends CIDEncodingMap.CidMapper {

    final StandardCJKFont owner;

	final CMap cmap;
    final int[] cidToCode; //sparse
    final CIDEncodingMap encoding;
    final int[] cidRanges;
	
	CidCodeEncoding(StandardCJKFont owner, CIDEncodingMap owner2, CMap cmap, int[] cidToCode, CIDEncodingMap encoding, int[] cidranges) {
		// CidMapper is an inner class, so its superclass constructor needs the enclosing
		// CIDEncodingMap instance.
		owner2.super();
		this.owner = owner;
		this.cmap = cmap;
		this.cidToCode = cidToCode;
		this.encoding = encoding;
		this.cidRanges = cidranges;
	}

	@Override
	int mapCodeToCid(int code) {
		// A no-break space is looked up as a plain space, so both get the same CID.
		if (code == 0xA0) { //nobreaksp->sp
			code = 0x20;
		}
		code = PDFFont.toUtf16Code(code);
		return cmap.getCID(code);
	}

	@Override
	int mapCidToCode(int cid) {
		// Returns 0 for CIDs that buildEncoding never assigned a code.
		return cidToCode[cid];
	}
    
	@Override
    String getEncodingName() {
        // Names the full CMap when any used CID lacks a fallback mapping, and the fallback CMap's
        // name otherwise.
        return encoding.hasUtf16Cids() ? cmap.getName() : cmap.getFallback().getName();
    }
	    
	@Override
    CMap getCMap() {
        return null;
    }

	@Override
	int[] getCidRanges() {
		return cidRanges;
	}	
}
