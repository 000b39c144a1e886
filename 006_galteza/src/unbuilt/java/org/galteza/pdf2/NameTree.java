/*
 * Flattens a PDF name tree into this dictionary's own entries and writes it back as one sorted
 * leaf. When built from a dictionary, it walks Kids recursively and takes the key/value pairs from
 * each Names array. writeTo turns the current entries into a single Names array in key order, and
 * load turns such an array back into entries.
 */
package org.galteza.pdf2;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class NameTree extends PdfDictionary {
	NameTree() {
		prepare();
	}
	NameTree(final PdfDictionary dict) {
		this();
		loadEntries(dict);
	}

	private void loadEntries(final PdfDictionary dict) {
		loadEntries(dict, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private void loadEntries(final PdfDictionary dict, final Set<PdfDictionary> visited) {
		// The identity set skips a dictionary that has already been read, so a cycle or a shared
		// kid in Kids is read only once.
		if (!visited.add(dict))
			return;
		final PDFArray names = dict.getArrayEntry("Names");
		final PDFArray kids = dict.getArrayEntry("Kids");
		// A node with Names counts as a leaf, and its Kids are then ignored.
		if (names!=null) {
			for (int n=0;n<names.length();) {
				final PDFString s = names.getString(n++);
				final PdfObject obj = names.getObject(n++);
				putEntry(s.getText(TextEncoding.UCS), obj);
			}
		}
		else if (kids!=null) {
			for (int n=0;n<kids.length();n++)
				loadEntries(kids.getDictionary(n), visited);
		}
	}

	@Override
	void writeTo(ObjectWriter writer) {
		final TreeMap<String, PdfObject> tm = new TreeMap<String, PdfObject>();
		for (String key : (Set<String>) getKeys()) {
			final PdfObject obj = getEntry(key);
			obj.prepare();
			tm.put(key, obj);
		}
		clear();
		final PDFArray names = new PDFArray(tm.size() * 2);
		putEntry("Names", names);
		for (Map.Entry<String, PdfObject> e : tm.entrySet()) {
			final String k = e.getKey();
			final PdfObject v = e.getValue();
			names.append(new PDFString(k,TextEncoding.UCS));
			names.append(v);
		}
		super.writeTo(writer);
	}
	@Override
	void load() {
		final PDFArray names = getArrayEntry("Names");
		clear();
		for (int n=0; n < names.length();n=n+2) {
			final PDFString s = names.getString(n);
			final PdfObject obj = names.getObject(n+1);
			putEntry(s.getText(TextEncoding.UCS), obj);
		}
	}
}
