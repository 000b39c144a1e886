package org.galteza.pdf2;

import java.io.IOException;

/**
 * Thrown when an encrypted document can't be opened with the password or key given
 * to its {@link EncryptionHandler}.
 */
public class PasswordException extends IOException {

    private static final long serialVersionUID = 7425317460148734251L;

    public PasswordException(String message) {
        super(message);
    }
}
