package org.galteza.pdf2;

/**
 * A <code>PDFDictionary</code> which may be given a "Type" entry when created,
 * and which can be sealed by calling <code>seal()</code>.
 */
class TypedDictionary extends PDFDictionary {

    private boolean sealed;

    TypedDictionary() {
        super();
    }

    TypedDictionary(String type) {
        super();
        put("Type", new PDFName(type));
    }

    TypedDictionary(TypedDictionary copyFrom, String type) {
        super(copyFrom, null);
        // A "Type" entry already copied from copyFrom is kept rather than replaced.
        if (type != null && !containsKey("Type"))
            put("Type", new PDFName(type));
    }

    final void seal() {
        sealed = true;
    }

    final boolean isSealed() {
        return sealed;
    }

    /**
     * Returns false unless this dictionary is sealed. If it is, a
     * <code>TypedDictionary</code>, <code>PDFString</code> or <code>PDFArray</code>
     * is accepted only if it is sealed itself; any other object is accepted.
     */
    final boolean acceptsEntry(PDFObject obj) {
        // An unsealed dictionary accepts nothing through this check.
        if (isSealed()) {
            // A sealed dictionary accepts these container types only if they are sealed too, so
            // everything it holds stays sealed.
            if (obj instanceof TypedDictionary || obj instanceof PDFString || obj instanceof PDFArray) {
                return obj instanceof TypedDictionary && ((TypedDictionary)obj).isSealed();
            }
            return true;
        }
        return false;
    }
}
