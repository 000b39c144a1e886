package org.galteza.pdf2;

/**
 * Creates the {@link SignatureHandler} that signs or verifies a {@link FormSignature}. Every
 * factory passed to {@link FormSignature#sign(java.security.KeyStore,String,char[],SignatureHandlerFactory)}
 * or {@link FormSignature#registerHandlerForVerification} implements this interface.
 */
public interface SignatureHandlerFactory {

    /**
     * Return a new SignatureHandler
     */
    public SignatureHandler getHandler();
}
