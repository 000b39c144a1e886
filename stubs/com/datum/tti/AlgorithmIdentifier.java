/*
 * Stand-in for com.datum.tti.AlgorithmIdentifier of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: a hash algorithm, held as its OID arcs.
 */
package com.datum.tti;

public class AlgorithmIdentifier {
    public static final int[] md5 = { 1, 2, 840, 113549, 2, 5 };
    public static final int[] sha_1 = { 1, 3, 14, 3, 2, 26 };

    private final int[] value;

    public AlgorithmIdentifier(int[] value) {
        this.value = value.clone();
    }

    public int[] getValue() {
        return value.clone();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            sb.append(i == 0 ? "" : ".").append(value[i]);
        }
        return sb.toString();
    }
}
