/*
 * Computes one message digest over a chosen subset of a PDF document's objects. computeDigest
 * resets the shared state and calls digestDocument, which picks entries from the trailer, the Info
 * dictionary, the pages, the named pages and the embedded files, and passes them to the page,
 * annotation, form field, action and key-list walkers. Every walker feeds values to digestObject,
 * which writes a type tag, four-byte big-endian lengths or values, and contents into the single
 * MessageDigest. A visited set shared across the pass replaces any container or walked dictionary
 * met again with a four-byte 0xff marker, which also ends reference cycles. The revision given at
 * construction drops field values for revisions 2 and 3, and non-widget annotations for revision
 * 3.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galteza.util.ByteBuffer;

/**
 * Computes a digest over selected parts of a PDF document.
 */
class DocumentDigester {

	private final MessageDigest digest;
	/**
	 * Holds every document, dictionary, array and stream already digested in the current pass.
	 * Membership uses the objects' equals and hashCode, so what counts as a repeat depends on
	 * PDFObject equality.
	 */
	private final Set<PDFObject> visited;
	/**
	 * Set by computeDigest before each pass, and every reference met during traversal is resolved
	 * through it.
	 */
	private XRefTable resolver;
	private final int revision;
    private final boolean debugEnabled;
    
	DocumentDigester(String digestAlgorithm, int revision) {
        this.debugEnabled = PDF.isDebugEnabled("MDP");
		MessageDigest d = null;
		try {
			d = MessageDigest.getInstance(digestAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name becomes an IllegalArgumentException whose message is that
			// name, with the original exception kept as the cause.
			throw new IllegalArgumentException(digestAlgorithm, e);
		}
		this.digest = d;
		this.visited = new HashSet<PDFObject>();
		this.revision = revision;
	}

	private boolean isRevision2or3() throws Exception {
		try {
		return (revision == 2 || revision == 3);
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}

	}

	private boolean isRevision3() throws Exception {
		try {
		return (revision == 3);
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}

	}
	/**
	 * Compute the digest of the given document and return it
	 */
	byte[] computeDigest(PDF pdf, XRefTable resolver) throws Exception {
		// The resolver must be set and the visited set and digest cleared before traversal.
		// Otherwise objects seen in an earlier call would shrink to cycle markers, and leftover
		// digest input would change this result.
		this.resolver = resolver;
		visited.clear();
		digest.reset();
		lineCounter = 0;
		depth = 0;
		digestDocument(pdf);
		// MessageDigest.digest() finishes the hash and resets the digest, so the instance can be
		// reused by the next call.
		byte[] s = digest.digest();
		try {
		    if (debugEnabled) {
		        PDF.log.debug("MDP", "SUM="+ByteBuffer.debug(s));
		    }
		    return s;
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
	}

	/**
	 * Only these stream dictionary entries are digested, and only when present, in this fixed
	 * order. Every other stream key is ignored.
	 */
	private static final String[] STREAM_KEYS = new String[] {"DecodeParms", "F", "FDecodeParms", "FFilter", "Filter", "Length",} ;
	
	/**
	 * Recursively feeds one value to the digest. Wrappers and references are first replaced by
	 * their targets. Scalars are written as a tag plus their data, while dictionaries, arrays and
	 * streams write their tag and then either a cycle marker or their contents.
	 */
	private void digestObject(PDFObject obj) throws Exception {
		if (obj == null) {
			return;
		}
		depth++;
		if (obj instanceof PdfWrapper) {
			digestObject(((PdfWrapper)obj).unwrap());
		} else if (obj instanceof PdfReference) {
			digestObject(((PdfReference)obj).resolveIn(resolver));
		} else if (obj == PDFObject.NULL) {
		    if (debugEnabled) {
			logObject(obj);
		    }

			digest.update((byte)0x00); // NULL
		} else if (obj instanceof PdfNumber) {
		    if (debugEnabled) {
			logObject(obj);
		    }

			float x = ((PdfNumber)obj).floatValue();
			// For example, 7.0 gives tag 1 and bytes 00 00 00 07. 2.5 gives tag 2 and, after
			// Math.round, bytes 00 00 00 03, so the fraction is not part of the digest.
			digest.update((byte)(((int)x == x) ? 1 : 2)); // integer or real
			int i = Math.round(x);
			digest.update((byte)(i >> 24));
			digest.update((byte)(i >> 16));
			digest.update((byte)(i >> 8));
			digest.update((byte)(i));
		} else if (obj instanceof PdfBoolean) {
		    if (debugEnabled) {
			logObject(obj);
		    }

			digest.update((byte)0x03); // Boolean
			digest.update((byte)(obj == PdfBoolean.TRUE ? 1 : 0));
		} else if (obj instanceof PDFName) {
		    if (debugEnabled) {
			logObject(obj);
		    }

			digest.update((byte)0x04); // Name
			byte[] b = PDFObject.toBytes(((PDFName)obj).getName());
			// The length prefix keeps neighbouring values apart, so "AB" followed by "C" hashes
			// differently from "A" followed by "BC".
			digestInt(b.length);
			digest.update(b);
		} else if (obj instanceof PdfString) {
		    if (debugEnabled) {
			logObject(obj);
		    }

			digest.update((byte)0x05); // String
			byte[] b = ((PdfString)obj).getBytes();
			digestInt(b.length);
			digest.update(b);
		} else if (obj instanceof TypedDictionary) {
			// The tag is written before the visited check, so a repeated dictionary contributes 06
			// followed by FF FF FF FF.
			digest.update((byte)0x06); // Dictionary
			if (visited.contains(obj)) {
				writeCycleMarker();
				depth--;
				return;
			} else {
				visited.add(obj);
			}
		    if (debugEnabled) {
			logObject(obj);
		    }
			// The selected ENCRYPT_KEYS entries are digested first, and then every entry is
			// digested again below in sorted order.
			digestEncryptDictionary(((TypedDictionary)obj).getValue());
			// Sorting the keys makes the result independent of the order in which the dictionary
			// stores its entries.
			TreeSet<String> keys = new TreeSet<String>(((TypedDictionary)obj).keys());
			for (String key : keys) {
				PDFObject val = ((TypedDictionary)obj).get(key);
				// Entries whose value is null are skipped entirely, key included.
				if (val != null) {
					digestInt(key.length());
					digest.update(PDFObject.toBytes(key));
					digestObject(val);
				}
			}
		} else if (obj instanceof PDFArray) {
			digest.update((byte)0x07); // Array
			if (visited.contains(obj)) {
				writeCycleMarker();
				depth--;
				return;
			} else {
				visited.add(obj);
			}
		    if (debugEnabled) {
			logObject(obj);
		    }
			int size = ((PDFArray)obj).size();
			digestInt(size);
			for (int i = 0; i < size; i++) {
				digestObject(((PDFArray)obj).get(i));
			}
		} else if (obj instanceof PdfStream) {
			digest.update((byte)0x08); // Stream
			if (visited.contains(obj)) {
				writeCycleMarker();
				depth--;
				return;
			} else {
				visited.add(obj);
			}
		    if (debugEnabled) {
			logObject(obj);
		    }
			digestEncryptDictionary(((PdfStream)obj).getValue());
			for (int i = 0; i < STREAM_KEYS.length; i++) {
				if (((PdfStream)obj).containsKey(STREAM_KEYS[i])) {
					String key = STREAM_KEYS[i];
					digestInt(key.length());
					digest.update(PDFObject.toBytes(key));
					digestObject(((PdfStream)obj).get(key));
				}
			}
			// The Length value is written once more as a plain integer, followed by all bytes read
			// from openStream until end of stream.
			digestInt(((PdfStream)obj).getValue("Length").intValue());
			try {
			InputStream in = ((PdfStream)obj).openStream();
			try {
			byte[] b = new byte[1024];
			int r;
			while ((r = in.read(b)) >= 0) {
				digest.update(b, 0, r);
			}
			} finally {
			in.close();
			}
			} catch (IOException e) {
				throw PDFObject.wrapException(e);
			}
		} else {
			// Any other object type aborts the digest rather than being silently ignored.
			throw new IllegalArgumentException(obj.getClass().toString());
		}
		depth--;
	}

	/**
	 * Four 0xff bytes, written wherever an already visited object is met instead of its contents.
	 */
	private void writeCycleMarker() {
		digest.update((byte)0xff);
		digest.update((byte)0xff);
		digest.update((byte)0xff);
		digest.update((byte)0xff);
	}
	
	/**
	 * Writes the value as four big-endian bytes, so 300 becomes 00 00 01 2C and -1 becomes FF FF
	 * FF FF.
	 */
	private void digestInt(int i) {
		digest.update((byte)(i >> 24));
		digest.update((byte)(i >> 16));
		digest.update((byte)(i >> 8));
		digest.update((byte)(i));
	}
    
    // Debug only - log the object, indented by depth
    
    private int lineCounter;
	/**
	 * Nesting level, used only to indent debug lines. Each method increments it on entry and
	 * decrements it on every return path, keeping it balanced.
	 */
	private int depth;
	private void logObject(PDFObject obj) {
	        String line = Integer.toString(lineCounter++);
	        // Left-pads the counter to four characters, so 7 becomes "   7".
	        while (line.length() < 4) {
	            line = ' '+line;
	        }
	        line = "MDP: "+line;
	        for (int i=0;i<depth;i++) {
	            line += ' ';
	        }
	        line += obj;
	        PDF.log.debug("MDP", line);
	}

	// The various traversals

	private PDFObject resolveEntry(TypedDictionary dict, String key) {
		// Resolves a single level of reference and returns null when the key is absent.
		PDFObject o = dict.get(key);
		if (o instanceof PdfReference) {
			o = ((PdfReference)o).resolveIn(resolver);
		}
		return o;
	}

	private PDFArray getArray(TypedDictionary dict, String key) {
		// A value of another type causes a ClassCastException here.
		return (PDFArray)resolveEntry(dict, key);
	}

	private TypedDictionary getDictionary(TypedDictionary dict, String key) {
		return (TypedDictionary)resolveEntry(dict, key);
	}

	private TypedDictionary getDictionaryAt(PDFArray array, int pos) throws Exception {
		PDFObject o = array.get(pos);
		if (o instanceof PdfReference) {
			o = ((PdfReference)o).resolveIn(resolver);
		}
		try {
		// An explicit PDF null entry is reported as null, so callers can skip it.
		return o == PDFObject.NULL ? null : (TypedDictionary)o;
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
	}
	
	/**
	 * Get the value of a key, following parent links as necessary
	 */
	private PDFObject getInheritedValue(TypedDictionary dict, String name) throws Exception {
		PDFObject val;
		// Climbs the Parent chain until the key is found or a node has no Parent. For example, a
		// page without MediaBox whose parent Pages node has one yields the parent's value. Null is
		// returned when no node in the chain has the key.
		while ((val = dict.get(name)) == null && dict.containsKey("Parent")) {
			PDFObject o = dict.get("Parent");
			if (o instanceof PdfReference) {
				o = ((PdfReference)o).resolveIn(resolver);
			}
			dict = (TypedDictionary)o;
		}
		if (val instanceof PdfReference) {
			val = ((PdfReference)val).resolveIn(resolver);
		}
		return val;
	}

	private void digestDocument(PDF pdf) throws Exception {
			depth++;
			if (visited.contains(pdf)) {
				writeCycleMarker();
				depth--;
				return;
			} else {
				visited.add(pdf);
			}
			// Root is marked visited without being digested, so any later path that reaches the
			// catalog adds only a marker.
			visited.add(getDictionary(pdf, "Root"));
			digestEncryptDictionary(getDictionary(pdf, "AA"));
			digestObject(pdf.get("Legal"));
			digestObject(pdf.get("Perms"));
			// From Info, only Title, Author, Keywords and Subject are digested, and only when Info
			// resolves to a dictionary.
			PDFObject o = pdf.get("Info");
			if (o instanceof PdfReference) {
				o = ((PdfReference)o).resolveIn(resolver);
			}
			try {
			if (o instanceof TypedDictionary) {
				digestObject(((TypedDictionary)o).get("Title"));
				digestObject(((TypedDictionary)o).get("Author"));
				digestObject(((TypedDictionary)o).get("Keywords"));
				digestObject(((TypedDictionary)o).get("Subject"));
			}
			// Pages are digested in document order, so reordering pages changes the result.
			for (int i = 0; i < pdf.getNumberOfPages(); i++) {
				digestPage(pdf.getPage(i));
			}
			Map<String,PDFPage> namedpages = pdf.getNamedPages(false);
			if (namedpages != null) {
				// Names are sorted so the map's iteration order does not affect the digest.
				Iterator<String> it = new TreeSet<String>(namedpages.keySet()).iterator();
				while (it.hasNext()) {
					digestOutline(namedpages.get(it.next()));
				}
			}
			Map<String,EmbeddedFile> namedFiles = pdf.getEmbeddedFiles(false);
			if (namedFiles != null) {
				Iterator<String> it = new TreeSet<String>(namedFiles.keySet()).iterator();
				while (it.hasNext()) {
					digestEmbeddedFileSpec(namedFiles.get(it.next()));
				}
			}
			} catch (IllegalArgumentException e) {
				throw unwrap(e);
			}
			depth--;
	}

	/**
	 * Entries read by digestEncryptDictionary, in this order. Absent keys add nothing because
	 * digestObject returns on null.
	 */
	private static final String[] ENCRYPT_KEYS = new String[] {
		"E", "X", "D", "U", "Fo", "Bl", "O", "C", "K", "F", "V", "C",
		"WC", "WS", "DS", "WP", "DP"
	};

	/**
	 * Digests the listed keys of an AA dictionary, or the leading part of a dictionary or stream,
	 * and skips dictionaries already visited.
	 */
	private void digestEncryptDictionary(TypedDictionary dict) throws Exception {
		try {
		if (dict == null) {
			return;
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth++;
		if (visited.contains(dict)) {
			writeCycleMarker();
			depth--;
			return;
		} else {
			visited.add(dict);
		}
		try {
		for (int i = 0; i < ENCRYPT_KEYS.length; i++) {
			digestObject(dict.get(ENCRYPT_KEYS[i]));
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth--;
	}
	
	/**
	 * Only the F and EF entries of a file specification are digested.
	 */
	private void digestEmbeddedFileSpec(TypedDictionary dict) throws Exception {
		try {
		if (dict == null) {
			return;
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth++;
		if (visited.contains(dict)) {
			writeCycleMarker();
			depth--;
			return;
		} else {
			visited.add(dict);
		}
		digestObject(dict.get("F"));
		digestObject(dict.get("EF"));
		depth--;
	}

	/**
	 * Digests a fixed list of action entries in the order written below. Missing entries add
	 * nothing.
	 */
	void digestAction(TypedDictionary dict) throws Exception {
		try {
		if (dict == null) {
			return;
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth++;
		if (visited.contains(dict)) {
			writeCycleMarker();
			depth--;
			return;
		} else {
			visited.add(dict);
		}
		digestObject(dict.get("S"));
		digestObject(dict.get("D"));
		digestObject(dict.get("F"));
		digestObject(dict.get("NewWindow"));
		digestObject(dict.get("O"));
		digestObject(dict.get("P"));
		digestObject(dict.get("B"));
		digestObject(dict.get("Base"));
		digestObject(dict.get("Sound"));
		digestObject(dict.get("Vol"));
		digestObject(dict.get("Annot"));
		digestObject(dict.get("T"));
		digestObject(dict.get("H"));
		digestObject(dict.get("N"));
		digestObject(dict.get("JS"));
		digestObject(dict.get("URI"));
		depth--;
	}

	void digestAnnotation(TypedDictionary dict) throws Exception {
		try {
		if (dict == null) {
			return;
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth++;
		if (visited.contains(dict)) {
			writeCycleMarker();
			depth--;
			return;
		} else {
			visited.add(dict);
		}
		// Contents must resolve to a string or be absent. An empty string is treated like an
		// absent one.
		PdfString contents = (PdfString)resolveEntry(dict, "Contents");
		try {
		if (contents != null && contents.getBytes().length > 0) {
			// Empty contents are skipped
			digestObject(contents);
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		digestObject(dict.get("T"));
		digestObject(dict.get("F"));
		digestObject(dict.get("A"));
		digestEncryptDictionary(getDictionary(dict, "AA"));
		digestObject(dict.get("Dest"));
		digestObject(dict.get("QuadPoints"));
		digestObject(dict.get("InkList"));
		digestObject(dict.get("Name"));
		digestObject(dict.get("FS"));
		digestObject(dict.get("Sound"));
		PDFName subtype = dict.getName("Subtype");
		try {
		// Appearance streams are digested only for Stamp annotations, and Poster only for Movie
		// annotations.
		if (subtype != null && subtype.matches("Stamp")) {
			digestObject(dict.get("AP"));
		} else if (subtype != null && subtype.matches("Movie")) {
			digestObject(dict.get("Poster"));
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth--;
	}

	void digestPage(TypedDictionary dict) throws Exception {
		try {
		if (dict == null) {
			return;
		}
		} catch (Exception e) {
			throw unwrap(e);
		}
		depth++;
		if (visited.contains(dict)) {
			writeCycleMarker();
			depth--;
			return;
		} else {
			visited.add(dict);
		}
		// These three values may be inherited from ancestor page tree nodes, while the entries
		// that follow are read from the page itself.
		digestObject(getInheritedValue(dict, "MediaBox"));
		digestObject(getInheritedValue(dict, "CropBox"));
		digestObject(getInheritedValue(dict, "Resources"));
		digestObject(dict.get("Contents"));
		digestObject(dict.get("Rotate"));
		digestEncryptDictionary(getDictionary(dict, "AA"));

		PDFObject annotsEntry = resolveEntry(dict, "Annots");
		// An explicit null Annots entry is treated as having no annotations.
		PDFArray annots = annotsEntry == PDFObject.NULL ? null : (PDFArray)annotsEntry;

		for (int i = 0; annots != null && i < annots.size(); i++) {
			try {
			TypedDictionary annot = getDictionaryAt(annots, i);
			if (annot != null) {
				PDFName subtype = annot.getName("Subtype");
				try {
				if (subtype != null && subtype.matches("Widget")) {
					// A widget without its own T is taken to be a kid of the field, so its Parent
					// is digested as the field.
					if (annot.get("T") == null) {
						digestFormField(getDictionary(annot, "Parent"));
					} else {
						digestFormField(annot);
					}
				} else if (!isRevision3()){
					// Revision 3 only includes form field annotations
					digestAnnotation(annot);
				}
				} catch (Exception e) {
					throw unwrap(e);
				}
			}
			} catch (Exception e) {
				throw unwrap(e);
			}
		}
		depth--;
	}

	void digestOutline(TypedDictionary dict) throws Exception {
		try {
		if (dict == null) {
			return;
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth++;
		depth--;
		throw new UnsupportedOperationException();
	}

	void digestFormField(TypedDictionary dict) throws Exception {
		try {
		if (dict == null) {
			return;
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		depth++;
		if (visited.contains(dict)) {
			writeCycleMarker();
			depth--;
			return;
		} else {
			visited.add(dict);
		}
		// When the field has Kids, the first kid is used as the widget for A, AA and F. Otherwise
		// the field is its own widget.
		TypedDictionary widget = dict;
		if (dict.containsKey("Kids")) {
			widget = getDictionaryAt(getArray(dict, "Kids"), 0);
		}
		try {
		digestObject(dict.get("T"));
		digestObject(getInheritedValue(dict, "FT"));
		digestObject(getInheritedValue(dict, "DV"));
		// The field value V is left out for revisions 2 and 3.
		if (!isRevision2or3()) {
			digestObject(dict.get("V"));
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
		digestAction((TypedDictionary)getInheritedValue(widget, "A"));
		digestEncryptDictionary((TypedDictionary)getInheritedValue(widget, "AA"));

		PDFObject f = widget.get("F");
		if (f != null) {
			if (f instanceof PdfReference) {
				f = ((PdfReference)f).resolveIn(resolver);
			}
			if (f instanceof PdfNumber) {
				// Clears bits 6 and 7 of the flags before digesting. For example, 0xC4 (196)
				// becomes 4, so changes to only those bits leave the digest unchanged.
				f = PdfNumber.forInt(((PdfNumber)f).intValue() & ~0xc0);
			}
			digestObject(f);
		}
		
		// FT is read directly rather than inherited, so Lock and SV are digested only when this
		// dictionary itself has FT Sig.
		PDFName ft = dict.getName("FT");
		try {
		if (ft != null && ft.matches("Sig")) {
			digestObject(dict.get("Lock"));
			digestObject(dict.get("SV"));
		}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}

		digestObject(getInheritedValue(dict, "Q"));
		depth--;
	}
	/**
	 * Returns the same exception unchanged, so each catch block rethrows the original exception.
	 */
	private static Exception unwrap(Exception e) {
		return e;
	}
}
