package org.galteza.util;

/**
 * Base64 encoding for short values such as the credentials of an HTTP
 * "Authorization: Basic" header. The encoding itself is done by {@link Base64}.
 */
public final class Base64OutputStream {

    private Base64OutputStream() { }

    /**
     * Return the bytes Base64 encoded, with no line breaks
     */
    public static String encode(byte[] data) {
        return Base64.encode(data);
    }
}
