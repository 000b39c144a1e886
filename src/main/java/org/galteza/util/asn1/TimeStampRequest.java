/*
 * Builds an RFC3161 timestamp request as an ASN.1 sequence and reads its fields back. The
 * constructor appends, in order, version 1, a sequence holding the algorithm and digest, then the
 * optional policy, nonce, certificate flag and extensions. The getters rely on this layout.
 */
package org.galteza.util.asn1;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * <p>RFC3161 ASN.1 TimeStampReq record. Construct using 
 * the {@link #TimeStampRequest(ASN1Oid,byte[])} or 
 * {@link #TimeStampRequest(ASN1Oid,byte[],ASN1Oid,BigInteger,boolean,ASN1Set)} constructor,
 * query using the remainder of the methods.</p>
 * 
 */
public class TimeStampRequest extends ASN1Sequence {
	private static final long serialVersionUID = 8364219285511636190L;

	public TimeStampRequest(ASN1Oid algorithm, byte[] digest) {
		// Asks for the certificate, with no policy or extensions, and uses a random nonce from 0
		// up to 2^64−1.
		this(algorithm, digest, null, new BigInteger(64, new SecureRandom()), true, null);
	}
	
	public TimeStampRequest(ASN1Oid algorithm, byte[] digest, ASN1Oid policy, BigInteger nonce, boolean getcert, ASN1Set extensions) {
		add(new ASN1Integer(1L));
		add(new ASN1Sequence(new ASN1Object[] {
			ASN1Sequence.withAlgorithm(algorithm, null),
			new ASN1String(digest)
		}));
		if (policy != null)
			add(policy);
		if (nonce != null)
			add(new ASN1Integer(nonce));
		// A false flag is left out, not encoded.
		if (getcert)
			add(ASN1Boolean.TRUE);
		if (extensions != null)
			add(new ASN1TaggedObject(0,false,extensions));
	}

	public ASN1Oid getAlgorithm() {
		return (ASN1Oid)getSequence(1).getSequence(0).get(0);
	}

	public byte[] getDigest() {
		return ((ASN1String)getSequence(1).get(1)).getBytes();
	}
	
	public ASN1Oid getPolicy() {
		// Starts at 2 to skip the version and digest sequence.
		for (int i=2;i<size();i++)
			if (get(i) instanceof ASN1Oid)
				return (ASN1Oid)get(i);
		return null;
	}

	public BigInteger getNonce() {
		// Starting at 2 skips the version integer at index 0, so the first integer found is the
		// nonce.
		for (int i=2;i<size();i++)
			if (get(i) instanceof ASN1Integer)
				return ((ASN1Integer)get(i)).get();
		return null;
	}

}
