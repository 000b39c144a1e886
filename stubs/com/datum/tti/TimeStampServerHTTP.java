/*
 * Stand-in for com.datum.tti.TimeStampServerHTTP of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: there is no TimeSeal device to talk to, so every request is refused with a TTIException.
 */
package com.datum.tti;

import java.io.IOException;

public class TimeStampServerHTTP {
    private final String host;

    public TimeStampServerHTTP(String host) {
        this.host = host;
    }

    public byte[] submitRequest(byte[] request, int timeout) throws IOException, TTIException {
        throw new TTIException("No TimeSeal SDK: can't submit a request to " + host);
    }
}
