package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Verifies "Adobe.PPKLite" signatures of any of the PKCS#7 sub-filters
 * (<tt>adbe.pkcs7.detached</tt>, <tt>adbe.pkcs7.sha1</tt>, <tt>adbe.x509.rsa_sha1</tt>), taking the
 * sub-filter from the signature itself. The PKCS#7 work is done by a {@link PKCS7SignatureHandler}
 * attached to the same dictionary; signing is left to subclasses.
 */
abstract class AcrobatSignatureHandler extends SignatureHandler {

    private final PKCS7SignatureHandler pkcs7 = new PKCS7SignatureHandler() {
        public String getFilter() {
            return AcrobatSignatureHandler.this.getFilter();
        }
        protected String getHashAlgorithm() {
            return getPkcs7() == null ? null : getPkcs7().digestAlgorithmName();
        }
        protected String getSubFilter() {
            return getNameValue("SubFilter");
        }
    };

    void attachDictionary(PDFDictionary dictionary, FormSignature form) {
        super.attachDictionary(dictionary, form);
        pkcs7.attachDictionary(dictionary, form);
    }

    public String getFilter() {
        return "Adobe.PPKLite";
    }

    public boolean verify(InputStream in) throws GeneralSecurityException, IOException {
        return pkcs7.verify(in);
    }

    public String[] getLayerNames() {
        return pkcs7.getLayerNames();
    }

    public PDFCanvas getLayerAppearance(String layer, PDFStyle style) {
        return pkcs7.getLayerAppearance(layer, style);
    }
}
