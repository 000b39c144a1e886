/*
 * Builds exponent and logarithm tables for a binary Galois field, then uses them to compute
 * Reed-Solomon remainder symbols. The constructor fills the tables once, multiply reads them, and
 * generatorPolynomial and process build on multiply; all three public entry points run process.
 */
package org.galteza.pdf2;

/**
 * An implementation of Reed-Solomon error correction, as used
 * in DataMatrix and QR codes.
 * <p>
 * This class isn't involved in encoding the actual characters into symbols;
 * rather it takes a set of symbols and computes a set of error-correction
 * symbols for them.
 */
class ReedSolomon {

    /**
     * exps maps an exponent to its field element and logs maps a nonzero element back to its
     * exponent.
     */
    private final int[] logs, exps;

    ReedSolomon(int size, int poly) {
        logs = new int[size];
        exps = new int[size];

        // multiply never reads logs[0], because a zero factor returns 0 first.
        logs[0] = 1-size;
        exps[0] = 1;
        for (int i = 1; i < size; i++) {
            exps[i] = exps[i-1] * 2;
            // Doubling past the field, e.g. 128 to 256 when size is 256, is reduced by XOR with
            // poly.
            if (exps[i] >= size)
                exps[i] ^= poly;
            logs[exps[i]] = i;
        }
    }

    /**
     * Multiplies together linear factors built from exps[0..generatorSize-1] when encoding, or
     * exps[1..generatorSize] otherwise, keeping coefficients lowest first with the monic top term
     * implicit.
     */
    private int[] generatorPolynomial(int generatorSize, boolean encode) {
        int poly[] = new int[generatorSize];

        poly[0] = 1;
        for (int i = (encode ? 0 : 1); i < (encode ? generatorSize : generatorSize+1); i++) {
            if (!encode && i != generatorSize)
                poly[i] = poly[i-1];
            for (int j = (encode ? generatorSize-1 : i-1); j >= 1; j--) {
                poly[j] = poly[j-1] ^ multiply(poly[j],exps[i]);
            }
            poly[0] = multiply(poly[0],exps[i]);
        }

        return poly;
    }

    private int multiply(int x, int y) {
        if (x*y==0)
            return 0;
        // Exponents repeat every size-1 steps, so a sum above that wraps back by subtracting it.
        int max = logs.length-1;
        int ex = logs[x] + logs[y];
        if (ex>max)
            ex -= max;
        return exps[ex];
    }

    int[] encode(int[] msg, int msgofs, int msglen, int generatorSize) {
        return process(msg, msgofs, msglen, generatorSize, true);
    }

    int[] decodeWhole(int[] msg, int generatorSize) {
        return process(msg, 0, msg.length, generatorSize, false);
    }

    int[] decode(int[] msg, int msgofs, int msglen, int generatorSize) {
        return process(msg, msgofs, msglen, generatorSize, false);
    }

    private int[] process(int[] msg, int msgofs, int msglen, int generatorSize, boolean encode) {
        int[] poly = generatorPolynomial(generatorSize, encode);
        int[] result = new int[generatorSize];

        // Shift-register division: result holds the running remainder with its highest term at
        // result[0], and each symbol feeds back XORed with it.
        for (int i = 0; i < msglen; i++) {
            int temp = result[0] ^ msg[msgofs+i];
            for (int n = 0; n < generatorSize; n++) {
                int product = multiply(temp, poly[generatorSize-n-1]);
                result[n] = n == generatorSize-1 ? product : (result[n+1] ^ product);
            }
        }
        return result;
    }

}
