/*
 * Orders signature placeholder names by the offset of their placeholders in the signature's
 * placeholders map. A name with no placeholder throws NullPointerException listing both names. The
 * long difference is reduced to -1, 0 or 1, not cast to int, so large offsets keep their sign.
 */
package org.galteza.pdf2;

import java.util.Comparator;

class SignatureOffsetComparator implements Comparator<String> {

    final FormSignature signature;

    SignatureOffsetComparator(final FormSignature signature) {
        this.signature=signature;
    }

    public int compare(final String o1, final String o2) {
        final SignatureHandler.Placeholder l1 = (SignatureHandler.Placeholder)signature.placeholders.get(o1);
        final SignatureHandler.Placeholder l2 = (SignatureHandler.Placeholder)signature.placeholders.get(o2);
        if (l1==null || l2==null) throw new NullPointerException("o1="+o1+" l1="+l1+" o2="+o2+" l2="+l2);
        final long diff = l1.getOffset()-l2.getOffset();
        return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
    }
}
