package org.galteza.pdf2;

/**
 * A handler for verifying "Adobe.PPKLite" signatures of any of the PKCS#7 sub-filters
 * (<tt>adbe.pkcs7.detached</tt>, <tt>adbe.pkcs7.sha1</tt>, <tt>adbe.x509.rsa_sha1</tt>): the
 * sub-filter and digest algorithm are those recorded in the signature itself.
 */
abstract class AcrobatSignatureHandler extends PKCS7SignatureHandler {

    public String getFilter() {
        return "Adobe.PPKLite";
    }

    protected String getHashAlgorithm() {
        return getPkcs7() == null ? null : getPkcs7().digestAlgorithmName();
    }

    protected String getSubFilter() {
        return getNameValue("SubFilter");
    }
}
