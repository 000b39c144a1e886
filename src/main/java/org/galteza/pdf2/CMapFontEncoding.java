/*
 * Encodes text for a CID font through a CMap: codes map to CIDs through the CMap, CIDs map to
 * Unicode through a separate map loaded on demand, and writing needs an inverse map from CID back
 * to code. The inverse is built lazily and exists only for Identity-H and for CMaps whose name
 * contains "-UCS2-"; any other CMap throws when one is first needed. Every CID written is recorded
 * in the inverse's bit set. updateFontDictionary later uses that set to fix the Encoding, raise
 * the CIDSystemInfo Supplement and add a ToUnicode stream.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

import org.galteza.util.SparseArray;

class CMapFontEncoding extends FontEncoding {
    private CMap unicodeMap;
    private CMap toUnicodeMap; // The font's ToUnicode, keyed by code
	private final CMap cmap;
    private InverseMap inverse;
    /**
     * CID to substitute string, so a CID always gets the same substitute and the warning is
     * reported once per CID.
     */
    private SparseArray substitutions;
    /**
     * Next Private Use character for a CID with no Unicode value; the first such CID gets U+EE00,
     * the next U+EE01.
     */
    private char nextSubstitute = 0xee00;

	CMapFontEncoding(CMap cmap, CMap unicodemap) {
		this(cmap, unicodemap, null);
	}

	CMapFontEncoding(CMap cmap, CMap unicodemap, CMap tounicode) {
		this.cmap = cmap;
        this.unicodeMap = unicodemap;
        this.toUnicodeMap = tounicode;
	}

    boolean isSameEncoding(FontEncoding enc) {
        if (!(enc instanceof CMapFontEncoding))
            return false;
        CMapFontEncoding cmenc = (CMapFontEncoding)enc;
        // Equal CMaps, with unicode and ToUnicode maps that are either both null or equal.
        return cmap.equals(cmenc.cmap) && (unicodeMap==null && cmenc.unicodeMap==null || unicodeMap!=null && unicodeMap.equals(cmenc.unicodeMap))
            && (toUnicodeMap==null && cmenc.toUnicodeMap==null || toUnicodeMap!=null && toUnicodeMap.equals(cmenc.toUnicodeMap));
    }

	void setInverse(InverseMap im) {
		this.inverse = im;
	}

    boolean hasInverse() {
        return inverse!=null;
    }

    boolean isSingleByte() {
        return false;
    }

    int codeToCid(int code) {
        return getInverse().cidOf(code);
    }

    int getCid(int code) {
        return cmap.getCID(code);
    }

    boolean hasCompleteCode(int code, int len) {
        return cmap.isCompleteCode(code, len);
    }

    String getUnicodeFor(int cid, boolean failsafe) {
        // Loaded once from the registry and ordering plus "-UCS2"; with no registry ordering the
        // map stays null and only substitution can supply text.
        if (unicodeMap == null && cmap.getRegistryOrdering()!=null) {
            unicodeMap = CMap.loadCMap(cmap.getRegistryOrdering()+"-UCS2");
        }
        String s = unicodeMap==null ? null : unicodeMap.getUnicode(cid);
        if (s==null && failsafe) {
            if (substitutions == null)
                substitutions = new SparseArray();
            s = (String)substitutions.get(cid);
            if (s == null) {
                PDF.reportWarning("E21","No Unicode value for CID "+cid+" - substituting U+"+Integer.toHexString(nextSubstitute));
                s = ""+nextSubstitute++;
                substitutions.put(cid, s);
            }
        }
        return s;
    }

	void writeCode(int cid, OutputStream str) throws IOException {
		// getInverse throws IllegalStateException for an unsupported CMap; a result of 0 means no
		// code maps to this CID.
		int code = getInverse().codeOf(cid);
		if (code==0) {
			throw new CharConversionException("Unable to encode CID "+cid+" using "+cmap.getName());
		}
		// Recorded so getUsedCids and updateFontDictionary see the CID.
		if (!inverse.usedCids.get(cid)) {
			inverse.usedCids.set(cid);
		}
		cmap.writeCode(code, str);
	}

	BitSet getUsedCids() {
		return inverse==null ? null : inverse.usedCids;
	}

	/**
	 * Needs an inverse already set, or the field access throws NullPointerException.
	 */
	void markUsed(BitSet usedcids) {
		inverse.usedCids.or(usedcids);
	}

    CMap getCMap() {
        return cmap;
    }

    // The FontEncoding members, in terms of the ones above

    int mapCode(int code) {
        return getCid(code);
    }

    /**
     * For a "-UCS2-" CMap the code of a character is its Unicode value
     */
    int remap(int uni) {
        return codeToCid(uni);
    }

    String toUnicode(int cid, boolean create) {
        return getUnicodeFor(cid, create);
    }

    /**
     * A code in the ToUnicode map has its text from there, any other that of its CID
     */
    String codeToUnicode(int code, boolean create) {
        String s = toUnicodeMap==null ? null : toUnicodeMap.getUnicode(code);
        return s!=null ? s : super.codeToUnicode(code, create);
    }

    BitSet usedCids() {
        BitSet used = getUsedCids();
        // Callers get an empty set rather than null before any inverse exists.
        return used==null ? new BitSet() : used;
    }

    void writeEncoding(PDFFont font) {
        updateFontDictionary(font);
    }

    boolean isEquivalent(FontEncoding e) {
        return isSameEncoding(e);
    }

    boolean isCompleteCode(int code, int len) {
        return hasCompleteCode(code, len);
    }

    boolean isUtf16() {
        return cmap.getName().indexOf("-UCS2-")>=0;
    }

	void updateFontDictionary(PDFFont font) {
		// Does nothing until an inverse exists, that is until a code has been written or
		// setInverse called.
		if (hasInverse()) {
            InverseMap inverse = getInverse();
			if (!font.containsKey("Encoding") || !font.get("Encoding").equals(inverse.getCMapName())) {
				font.put("Encoding", new PDFName(inverse.getCMapName()));
			}
			PDFDictionary cidinfo = font.getArray("DescendantFonts").getDictionary(0).getDictionary("CIDSystemInfo");
			int supplement = cidinfo.getNumber("Supplement").getInt();
			// Highest used CID, or -1 if none. Supplement is raised to the index of the first
			// CID limit not below it, and never lowered.
			int maxcid = inverse.usedCids.length()-1;
			int minSupplement =0;
            int[] limits = inverse.getCidLimits();
			// Example: with limits {65535} and CIDs 5 and 300 used, maxcid is 300 and the loop
			// stops at once, giving 0; with no CIDs used maxcid is -1, also 0.
			while(maxcid>limits[minSupplement]) {
				minSupplement++;
			}
			if (supplement < minSupplement) {
				cidinfo.put("Supplement", new PDFNumber(minSupplement));
			}
			// An existing ToUnicode entry is kept; a new one is written only when the Unicode map
			// is non-null, and it may still be null here.
			if (!font.containsKey("ToUnicode")) {
                CMap unicodeMap = inverse.getUnicodeMap();
				if (unicodeMap!=null) {
					try {
						PDFStream tostr = new PDFStream();
						font.put("ToUnicode", tostr);
						PDFStreamWriter w = new PDFStreamWriter(tostr);
						unicodeMap.writeToUnicode(w.getOutputStream());
						w.finish();
					} catch(IOException e) {
						// IOException is rethrown unchecked because this method declares none.
						throw PDFObject.wrapException(e);
					}
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent callers build at most one inverse.
	 */
	private synchronized InverseMap getInverse() {
		if (inverse==null) {
			if (cmap.getName().indexOf("-UCS2-")>=0) {
				setInverse(new InverseMap() {
                    int[] getCidLimits() {
                        return new int[] { cmap.getMaxCID() };
                    }
					int cidOf(int code) {
						return cmap.getCID(code);
					}
					int codeOf(int cid) {
						// A CID maps back only if its Unicode text is a single char whose CMap
						// lookup gives the same CID again; a two-char string or a mismatch yields
						// 0, which writeCode rejects.
						String ucs = getUnicodeFor(cid, false);
						if (ucs!=null && ucs.length()==1) {
							char c = ucs.charAt(0);
							return cmap.getCID(c)==cid ? (int)c : 0;
						}
						else
							return 0;
					}
				});
			}
			else if (cmap.getName().equals("Identity-H")) {
				setInverse(new InverseMap() {
                    int[] getCidLimits() {
                        // Codes and CIDs are one to one here, so the only limit is the largest
                        // two-byte value.
                        return new int[] { 0xffff };
                    }
					int cidOf(int code) {
						return code;
					}
					int codeOf(int cid) {
						return cid;
					}
				});
			}
			else {
				throw new IllegalStateException("Unable to create inverse for "+cmap.getName()+" CMap");
			}
		}
		return inverse;
	}

    /**
     * Inner class, so its members read the enclosing encoding's cmap and unicodeMap directly, and
     * the outer class reaches usedCids.
     */
    abstract class InverseMap {

		private BitSet usedCids = new BitSet();

        CMap getUnicodeMap() {
            return unicodeMap;
        }

        String getCMapName() {
            return cmap.getName();
        }

		// Ascending CID limits; the position of the first limit not below the
		// highest used CID is the minimum Supplement written to CIDSystemInfo.
		abstract int[] getCidLimits();

		abstract int cidOf(int code);
		abstract int codeOf(int cid);
    }
}
