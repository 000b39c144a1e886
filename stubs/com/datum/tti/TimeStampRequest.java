/*
 * Stand-in for com.datum.tti.TimeStampRequest of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: it holds the request fields; encodeRequest gives them as text, since no server here reads them (see TimeStampServerHTTP).
 */
package com.datum.tti;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class TimeStampRequest {
    private DataImprint dataImprint;
    private BigInteger nonce;
    private boolean certReq;
    private PolicyIdentifier reqPolicy;

    public void setDataImprint(DataImprint dataImprint) {
        this.dataImprint = dataImprint;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    public void setReqPolicy(PolicyIdentifier reqPolicy) {
        this.reqPolicy = reqPolicy;
    }

    public byte[] encodeRequest() {
        return ("alg=" + dataImprint.getHashAlgorithm() + " hash=" + new BigInteger(1, dataImprint.getHashedData()).toString(16)
                + " nonce=" + nonce + " certReq=" + certReq + " policy=" + (reqPolicy != null)).getBytes(StandardCharsets.US_ASCII);
    }
}
