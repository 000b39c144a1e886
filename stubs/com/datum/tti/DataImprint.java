/*
 * Stand-in for com.datum.tti.DataImprint of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: the hash algorithm and hash of the stamped data.
 */
package com.datum.tti;

public class DataImprint {
    private AlgorithmIdentifier hashAlgorithm;
    private byte[] hashedData;

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashedData(byte[] hashedData) {
        this.hashedData = hashedData;
    }

    public byte[] getHashedData() {
        return hashedData;
    }
}
