/*
 * Maps Unicode code points to CIDs through a sparse table, with CID 0 for absent ones, reports the
 * given base font name, and keeps the outer CmapEncoding in owner.
 */
package org.galteza.pdf2;

import org.galteza.util.SparseArray;

class CmapEncoding$3 extends CmapEncoding.CharMapping {
	final CmapEncoding owner;
	final String baseName;
	final SparseArray uni2cid;
	CmapEncoding$3(CmapEncoding outer, CmapEncoding encoding, int value, String baseName, SparseArray uni2cid)
	{
		super(encoding, value);
		this.owner=outer;
		this.baseName=baseName;
		this.uni2cid=uni2cid;
	}

	@Override
	String baseFontName()
	{
		return baseName;
	}

	@Override
	int unicodeToCid(int uni)
	{
		final Integer i=(Integer)uni2cid.get(uni);
		return i==null?0:i.intValue();
	}

}
