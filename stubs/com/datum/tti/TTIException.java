/*
 * Stand-in for com.datum.tti.TTIException of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: the exception the SDK throws for its failures.
 */
package com.datum.tti;

public class TTIException extends Exception {
    private static final long serialVersionUID = 1L;

    public TTIException(String message) {
        super(message);
    }
}
