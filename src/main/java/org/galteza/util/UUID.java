package org.galteza.util;

/**
 * Generate UUID's in the format outlined in RFC 4122, combining the current time with
 * a randomly generated node.
 * <p>
 * The current MAC address isn't available in Java, so the node is replaced with 48-bits
 * of random data, with the node "multicast" bit set so it can't clash with a real
 * network address.
 */
public class UUID {

    private static long lastTimestamp;
    private static int clockSequence;

    /**
     * Return a new UUID, as a byte array
     */
    public static synchronized byte[] getRawUUID() {
        byte[] uuid = new byte[16];

        // Get 60-bit timestamp in units of 100 nanoseconds
        long timestamp = (System.currentTimeMillis()+12219292800000l) * 10000;
        // The 60-bit time is split into RFC 4122 fields, not written as one big-endian long: bytes
        // 0-3 hold bits 0-31, bytes 4-5 bits 32-47, bytes 6-7 bits 48-59. Multiplying by 10000
        // turns milliseconds into 100ns units, so 1 ms becomes 10000.
        uuid[0] = (byte) ((timestamp >> 24) & 255);
        uuid[1] = (byte) ((timestamp >> 16) & 255);
        uuid[2] = (byte) ((timestamp >>  8) & 255);
        uuid[3] = (byte) ((timestamp >>  0) & 255);
        uuid[4] = (byte) ((timestamp >> 40) & 255);
        uuid[5] = (byte) ((timestamp >> 32) & 255);

        // Set version (1) and top 12 bits of timestamp
        uuid[6] = (byte) (((timestamp >> 56) & 15) | 16);
        uuid[7] = (byte) ((timestamp >> 48)  & 255);

        // Set initial 13-bit clock sequence to a random number on the first call, and
        // increment it whenever the clock has gone backwards. The top two bits of
        // octet 8 hold the variant.
        if (lastTimestamp == 0) {
            // A value from 0 to 8191, which fits in 13 bits. This runs only once, because
            // lastTimestamp is non-zero from then on.
            clockSequence = (int) (Math.random() * 8192);
        }
        else if (lastTimestamp > timestamp) {
            // The mask wraps the sequence around, so 8191 becomes 0. Two calls in the same
            // millisecond get the same time and sequence, so only the random node tells them
            // apart.
            clockSequence = (clockSequence + 1) & 0x1fff;
        }
        lastTimestamp = timestamp;
        // The high bits 0x80 mark the variant. Since clockSequence is below 8192, the 0x3f mask
        // leaves at most 0x1f, so the variant bits are never overwritten.
        uuid[8]  = (byte) (0x80 | ((clockSequence >> 8) & 0x3f));
        uuid[9]  = (byte) ((clockSequence >> 0) & 0xff);

        // Create 48-bit random node with the "multicast" bit and the lowest bit set
        long node = ((long) (Math.random() * (1l<<48))) | (1l<<40) | 1l;
        // (1l<<40) ends up as the lowest bit of uuid[10], the first node octet.
        uuid[10] = (byte) ((node >> 40) & 255);
        uuid[11] = (byte) ((node >> 32) & 255);
        uuid[12] = (byte) ((node >> 24) & 255);
        uuid[13] = (byte) ((node >> 16) & 255);
        uuid[14] = (byte) ((node >>  8) & 255);
        uuid[15] = (byte) ((node >>  0) & 255);

        return uuid;
    }
    
    /**
     * Return an ASCII-encoded UUID as 32 hexadecimal digits in the
     * usual 8-4-4-4-12 format
     */
    public static String getUUID() {
        byte[] uuid = getRawUUID();
        return (new StringBuffer())
           .append(toHex(uuid[ 0])).append(toHex(uuid[ 1])).append(toHex(uuid[2])).append(toHex(uuid[ 3])).append('-') 
           .append(toHex(uuid[ 4])).append(toHex(uuid[ 5])).append('-') 
           .append(toHex(  uuid[6])).append(toHex(  uuid[7])).append('-')
           .append(toHex(  uuid[8])).append(toHex(  uuid[9])).append('-')
           .append(toHex( uuid[10])).append(toHex( uuid[11]))
                                    .append(toHex( uuid[12]))
                                    .append(toHex( uuid[13]))
                                    .append(toHex( uuid[14]))
                                    .append(toHex( uuid[15]))
           .toString();
    }
    
    /*
     * Ensure that bytes are always two hexadecimal digits
     */
    private static String toHex(byte i) {
        // Pads to two digits, so 0x0a gives "0a". The &255 mask turns a negative byte such as -1
        // into 255, which gives "ff".
        return (new StringBuffer())
            .append((i&255)<16 ? "0":"")
            .append(Integer.toHexString(i&255))
            .toString();
    }

}
