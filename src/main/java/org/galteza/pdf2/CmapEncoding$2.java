/*
 * Maps Unicode code points to CIDs through a sparse table, giving CID 0 for absent ones, and
 * reports the base font name it was given.
 */
package org.galteza.pdf2;

import org.galteza.util.SparseArray;

final class CmapEncoding$2 extends CmapEncoding.CharMapping {
	final SparseArray uni2cid;
	final String baseName;
	CmapEncoding$2(CmapEncoding encoding, int value, SparseArray uni2cid, String baseName)
	{
		super(encoding, value);
		this.uni2cid=uni2cid;
		this.baseName=baseName;
	}

	@Override
	int unicodeToCid(int uni)
	{
		final Integer i=(Integer)uni2cid.get(uni);
		return i==null?0:i.intValue();
	}

	@Override
	String baseFontName()
	{
		return baseName;
	}
}
