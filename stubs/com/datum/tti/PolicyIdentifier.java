/*
 * Stand-in for com.datum.tti.PolicyIdentifier of the Datum/nCipher TimeSeal SDK (com.datum.tti), which no
 * Maven registry serves. It is only here so that DSE200Handler compiles and runs: a time-stamp policy, held as its OID arcs.
 */
package com.datum.tti;

public class PolicyIdentifier {
    /** Placeholder arcs for the SDK's default service class policy */
    public static final int[] serviceClass = { 1, 3, 6, 1, 4, 1, 0 };

    private final int[] value;

    public PolicyIdentifier(int[] value) {
        this.value = value.clone();
    }

    public int[] getValue() {
        return value.clone();
    }
}
