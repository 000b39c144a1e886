package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses an OutputStream using the LZW compression algorithm.
 * This is the algorithm used with GIF and TIFF.
 */

public final class LZWOutputStream extends OutputStream {

  /**
   * -1 means nothing has been written yet. Code 256 is the clear code, 257 is written by close(),
   * new codes start at 258, and codes start at 9 bits wide.
   */
  private int prefix;
  private int nextCode;
  private int codeSize;
  private BitStreamOutputStream bitStream;
  private final OutputStream output;
  
  public LZWOutputStream(OutputStream output) {
	this.output = output;
	bitStream = new BitStreamOutputStream(output);
    codeSize = 9;
    nextCode = 258;
    prefix = -1;
  }

  // the size of this array is bounded.  if you need to change it, make sure
  // it is prime for best result.  Huge values will cause memory problems
  private final long[] hashKeys = new long[9001];
  private final int[] hashCodes = new int[9001];
  
  public void write(int b) throws IOException {

  	int symbol = b & 0xFF;

	// first pass cycle
	if (prefix < 0) {
	    clearTable();
      	writeCode(256);
      	prefix = symbol;
    	return;
    }
    
    // compute hash code
    long key = symbol << 12;
    key += prefix;
    int hash = symbol << 5;	// shift 5 to reduce collisions
    hash ^= prefix;			// xor key with hash
	if (hash >= hashKeys.length) {
	    hash -= hashKeys.length;
    }

    long hashKey = hashKeys[hash];
    if (hashKey == key) {		// found string
		prefix = hashCodes[hash];
		return;
	}

    // collision detected?
    if (hashKey >= 0) {
    	// second hashing
        int disp = (hash == 0 ? 1 : hashKeys.length-hash);
        do {
            if ((hash -= disp) < 0) {
                hash += hashKeys.length;
            }
            hashKey = hashKeys[hash];
            if (hashKey == key) {		// found string
            	prefix = hashCodes[hash];
            	return;
            }
        } while (hashKey >= 0);	// until an empty slot is found
    }

    // if we didn't find it in the table, output the code for
    // the current prefix..
    writeCode(prefix);

	// prefix now becomes the last character input
	prefix = symbol;
	
	// and we take this moment to add the new code to the table..
	hashKeys[hash] = key;
    // The new code goes into the empty slot where probing stopped.
    hashCodes[hash] = nextCode++;

    // if we are out of space in the table, write a clear code and start over
	if (nextCode == 4094) {
		writeCode(256); 
        clearTable();
        codeSize = 9;
        nextCode = 258;
        return;
    }
        		
    // since we added a table entry, do we need to increment
    // our current code bit size??
    if (nextCode > (1<<codeSize)-1) {
    	codeSize++;
    }
  }

  private void clearTable() {
    int i, len = hashKeys.length;
    // reset the table and the hashcodes
    for (i=0; i<len; i++) {
    	// -1 marks an empty slot, since every real key is non-negative.
    	hashKeys[i]=-1;
    	hashCodes[i]=-1;
    }
  }

  public void write(byte[] buf) throws IOException { 
  	write(buf, 0, buf.length); 
  }
  
  public void write(byte[] buf, int off, int length) throws IOException {
    for (int i = 0; i < length; i++) {
      // Each byte goes through write(int), which masks it to 0..255.
      write(buf[off + i]);
    }
  }
  
  private final void writeCode(int code) throws IOException {
	bitStream.write(code, codeSize);
  }

  public void flush() throws IOException {
    // The pending prefix and code 257 are emitted by close(). Bits short of a whole byte stay
    // pending, since padding them here would corrupt the codes that follow.
	output.flush();
  }

  public void close() throws IOException {
    if (prefix >= 0) {
      writeCode(prefix);
    }
	writeCode(257);
    flush();
    bitStream.close();
  }
}
