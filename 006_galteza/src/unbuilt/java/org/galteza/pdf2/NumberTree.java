/*
 * Keeps a PDF number tree as one flat Nums array of alternating keys and values, addressed by a
 * 1-based position n.
 */
package org.galteza.pdf2;

class NumberTree extends PdfDictionary {
	NumberTree() {
		prepare();
		putEntry("Nums", new PDFArray(2));
	}

	// Each value follows its key in the "Nums" array
	PdfObject getValue(final int n) {
		// For example, n=3 gives index 5; an index past the end gives null.
		final int index = (n-1) * 2 + 1;
		final PDFArray nums = getArrayEntry("Nums");
		if (index>=nums.length())
			return null;
		return nums.getObject(index);
	}

	PDFArray getArray(final int n) {
		final PdfObject obj = getValue(n);
		return (obj instanceof PDFArray) ? (PDFArray)obj : null;
	}

        void setValue(final int n, final PdfObject value) {
                final int index = (n-1) * 2;
                final int index1 = index + 1;
                final PDFArray nums = getArrayEntry("Nums");
                if (index1>=nums.length()) {}
                // Position n is stored under key n-1, so n=1 writes key 0 at index 0 and its value
                // at index 1.
                nums.setObject(index, NumberObject.valueOf(n-1));
                nums.setObject(index1, value);
        }


}
