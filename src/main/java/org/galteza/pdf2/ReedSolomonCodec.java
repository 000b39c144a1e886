package org.galteza.pdf2;

/**
 * Basic Reed Solomon functions.
 * 
 * <p>This class offers two things. 
 *
 * <ol>
 *     <li>Generates encoding symbols with an offset.</li>
 *     <li>Computes the error syndromes of a codeword.</li>
 * </ol>
 */
class ReedSolomonCodec {

    private final int[] logTable;
    private final int[] expTable;

    /** Construct a Reed Solomon Codec over a field of the given size,
     *  reduced with the given primitive polynomial.
    */
    ReedSolomonCodec(int size, int primitive) {
        // Builds the power and log tables for the field. Size must be a power of two and primitive
        // must include that bit, so each doubling past size is reduced below it. With size 8 and
        // primitive 11, expTable is 1,2,4,3,6,7,5,1. Because the last entry wraps to 1,
        // logTable[1] ends as size-1.
        logTable = new int[size];
        expTable = new int[size];
        logTable[0] = 1-size;
        expTable[0] = 1;
        for (int i=1;i<size;i++) {
            expTable[i] = expTable[i-1]*2;
            if (expTable[i] >= size) {
                expTable[i] ^= primitive;
            }
            logTable[expTable[i]] = i;
        }
    }

    /** Construct the generator polynomial for the given number of codewords.
     */
    private int[] generatorPolynomial(int codewordCount, boolean forCoding) {
        // The leading 1 is dropped, so g[j] holds the coefficient of x^j. For coding the roots are
        // alpha^0 to alpha^(n-1), otherwise alpha^1 to alpha^n.
        int[] g = new int[codewordCount];
        g[0] = 1;
        for (int i=forCoding?0:1; i<(forCoding?codewordCount:codewordCount+1); i++) {
            if (!forCoding && i != codewordCount) g[i] = g[i-1];
            for (int j=forCoding?codewordCount-1:i-1; j>=1; j--) {
                g[j] = g[j-1] ^ gfMultiply(g[j], expTable[i]);
            }
            g[0] = gfMultiply(g[0], expTable[i]);
        }
        return g;
    }

    private int gfMultiply(int x, int y) {
        // Zero has no logarithm, so a zero operand gives 0. Summed exponents land in 1 to size-1,
        // where expTable[size-1] is 1.
        if (x*y == 0) return 0;
        int modulus = logTable.length-1;
		int z = logTable[x] + logTable[y];
        if (z > modulus) z -= modulus;
        return expTable[z];
    }

    /**
     * Return [codewordCount] values which are the Reed Solomon encoded
     * message, given the offset and length of the message in data and
     * the number of codewords to generate.
     */
    int[] encode(int[] data, int offset, int length, int codewordCount) {
        return process(data, offset, length, codewordCount, true);
    }

    /**
     * Compute the error syndromes for the codeword.
     * 
     * Returns an array of codewordCount elements.
     */
    int[] computeSyndromes(int[] data, int codewordCount) {
        return process(data, 0, data.length, codewordCount, false);
    }

    /** In theory, this is the same as computeSyndromes */
    int[] decode(int[] data, int offset, int length, int codewordCount) {
        return process(data, offset, length, codewordCount, false);
    }
	
    private int[] process(int[] data, int offset, int length, int codewordCount, boolean forCoding) {
    
        int [] g = generatorPolynomial(codewordCount, forCoding);
        int [] res = new int[codewordCount];
        int i, j, temp1, feedback;

        // This is shift-register division. res ends as the remainder of the data shifted by
        // codewordCount places and divided by g, highest coefficient first. Every data value must
        // be below size.
        for (i=0; i<length; i++) {
            feedback = res[0] ^ data[offset + i];
            for (j=0; j<codewordCount; j++) {
                temp1 = gfMultiply(feedback, g[codewordCount-j-1]);
                res[j] = (j==(codewordCount-1)) ? temp1 : res[j+1]^temp1;
            }
        }

        return res;
    }
}
