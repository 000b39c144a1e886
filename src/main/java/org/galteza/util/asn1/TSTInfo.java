package org.galteza.util.asn1;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The TSTInfo of an RFC3161 time-stamp token: what the time-stamp authority signed.
 * <pre>
 * TSTInfo ::= SEQUENCE { version INTEGER, policy TSAPolicyId, messageImprint MessageImprint,
 *                        serialNumber INTEGER, genTime GeneralizedTime, accuracy Accuracy OPTIONAL,
 *                        ordering BOOLEAN DEFAULT FALSE, nonce INTEGER OPTIONAL,
 *                        tsa [0] GeneralName OPTIONAL, extensions [1] IMPLICIT Extensions OPTIONAL }
 * MessageImprint ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashedMessage OCTET STRING }
 * </pre>
 */
public class TSTInfo extends ASN1Sequence {

    private static final long serialVersionUID = 5163480722397766201L;

    static TSTInfo getInstance(ASN1Object object) {
        if (object instanceof TSTInfo) {
            return (TSTInfo)object;
        }
        return new TSTInfo(object);
    }

    private TSTInfo(ASN1Object object) {
        super(((ASN1Sequence)object).values);
    }

    /**
     * Return the time at which the time-stamp was made
     */
    public Calendar getTime() {
        return ((ASN1String)get(4)).getCalendar();
    }

    /**
     * Return true if this TSTInfo answers the request: same digest algorithm, same digest
     * and, if the request carried one, the same nonce.
     */
    public boolean matches(TimeStampRequest request) {
        ASN1Sequence imprint = getSequence(2);
        if (!imprint.getSequence(0).get(0).equals(request.getAlgorithm())) {
            return false;
        }
        if (!Arrays.equals(((ASN1String)imprint.get(1)).getBytes(), request.getDigest())) {
            return false;
        }
        BigInteger nonce = null;
        for (int i=5;i<size();i++) {
            if (get(i) instanceof ASN1Integer) {
                nonce = ((ASN1Integer)get(i)).get();
            }
        }
        return request.getNonce() == null || request.getNonce().equals(nonce);
    }
}
