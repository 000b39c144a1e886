/*
 * Stand-in for com.datum.tti.TimeStampToken of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: decoding a TimeSeal token needs the vendor SDK, so the constructor refuses with a DecodingException.
 */
package com.datum.tti;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class TimeStampToken {
    private final byte[] encoded;
    private TSTInfo tstInfo;

    public TimeStampToken(byte[] encoded) throws IOException, DecodingException {
        this.encoded = encoded.clone();
        throw new DecodingException("No TimeSeal SDK: can't decode the time-stamp token");
    }

    public TSTInfo getTSTInfo() {
        return tstInfo;
    }

    public boolean verifySignature() throws TTIException {
        throw new TTIException("No TimeSeal SDK: can't verify the time-stamp token");
    }

    public X509Certificate getSignerCertificate() throws GeneralSecurityException, TTIException {
        throw new TTIException("No TimeSeal SDK: can't read the signer certificate");
    }

    public byte[] getEncodedTST() {
        return encoded.clone();
    }
}
