/*
 * Stand-in for com.datum.tti.DecodingException of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: thrown when a time-stamp token can't be decoded.
 */
package com.datum.tti;

public class DecodingException extends TTIException {
    private static final long serialVersionUID = 1L;

    public DecodingException(String message) {
        super(message);
    }
}
