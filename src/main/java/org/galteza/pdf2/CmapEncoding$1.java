/*
 * Maps Unicode code points to CIDs through a sparse table and reports no base font name.
 */
package org.galteza.pdf2;

import org.galteza.util.SparseArray;

final class CmapEncoding$1 extends CmapEncoding.CharMapping {
	final SparseArray uni2cid;
	CmapEncoding$1(CmapEncoding encoding, int value, SparseArray uni2cid)
	{
		super(encoding, value);
		this.uni2cid=uni2cid;
	}

	@Override
	int unicodeToCid(int uni)
	{
		final Integer i=(Integer)uni2cid.get(uni);
		// Code points absent from the table give CID 0.
		return i==null?0:i.intValue();
	}

	@Override
	String baseFontName()
	{
		return null;
	}
}
