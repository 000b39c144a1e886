package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uncompresses an InputStream that is compressed using the LZW
 * compression algorithm, as used with GIF and TIFF.
 * <p>
 * The clearCode is always 1 << initialCodeSize-1, and the endCode follows it.
 */

public final class LZWInputStream extends ByteQueueInputStream implements ResettableFilterInputStream {

    public static final byte VARIATION_NORMAL = 0; 
    public static final byte VARIATION_TIFF   = 1; 
    public static final byte VARIATION_GIF    = 2; 

	private BitStreamInputStream bitStream;
	private int clearCode, endCode, firstCode, initialCodeSize, codeSize, lastByte;
	private int earlyChange;
	private SparseArray table;
	private int nextCode;
	private int oldCode;
	private byte[] entry;
	private byte[] previousEntry;
	private boolean firstRead;
	private boolean gifBitOrder;
	
	/**
	 * Create a new <code>LZWInputStream</code>. Note this constructor reads no
	 * data at all until the first read is performed on it, so it will not throw
	 * any <code>IOException</code>s.
     */
    public LZWInputStream(InputStream input, int initialCodeSize, byte variation) {
    	this(input, initialCodeSize, variation, 4096);
    }
    
    public LZWInputStream(InputStream input, int initialCodeSize, byte variation, int bufsize) {

    	super(input, bufsize);
        this.initialCodeSize = initialCodeSize;
        this.gifBitOrder = (variation == VARIATION_GIF);
        // TIFF widens codes one entry sooner. At 9 bits, TIFF switches at a table size of 510 and
        // other variations at 511.
        this.earlyChange = (variation == VARIATION_TIFF ? 2 : 1);
        // With initialCodeSize 9, clearCode is 256 and endCode is 257.
        clearCode = 1<<(initialCodeSize-1);
        endCode = clearCode+1;
        firstCode = clearCode+1;

        bitStream = new BitStreamInputStream(input, variation == VARIATION_GIF);
        table = new SparseArray();
        bitStream.setBitFieldSize(initialCodeSize);
        codeSize = initialCodeSize;
        nextCode = resetTable();
        firstRead = true;
    }

	public void reset(InputStream input) {
        super.reset(input);
        table.clear();
        bitStream = new BitStreamInputStream(input, gifBitOrder);
        bitStream.setBitFieldSize(initialCodeSize);
        codeSize = initialCodeSize;
        nextCode = resetTable();
        firstRead = true;
    }

    protected void fillQueue(int need) throws IOException {
    	
    	if (firstRead) {
	        oldCode = lastByte = bitStream.readBitField();
	        firstRead = false;
	    }
        // need is only a target. Whole entries are pushed, so more bytes may be queued. The method
        // returns early on end of input or endCode.
        while (need > 0) {
	        int token = bitStream.readBitField();
	        if (token < 0) {
	        	return;
	        }
	        if (token == endCode) {
	        	return;
	        } else if (token == clearCode) {
	        	// A clear code restores the initial code width and the single-byte table.
	        	codeSize = initialCodeSize;
	        	bitStream.setBitFieldSize(codeSize);
	            nextCode = resetTable();
	            if (earlyChange == 2) {
	                table.put(nextCode++, entry);
		        	if ((token = bitStream.readBitField()) == endCode || (token < 0)) {
		       			return;
		       		}
		       		byte[] outEntry = (byte[])table.get(token);
		       		if (outEntry == null) {
		       			return;
		       		}
		        	push(outEntry, 0, outEntry.length);
		        	need -= outEntry.length;
		            oldCode = token;
		        	lastByte = outEntry[0];
	            }
	            continue;
	        }
	
	        // Is this token already in the table?
	        entry = (byte[])table.get(token);
	        // If oldCode has no entry, previousEntry keeps the value from an earlier token.
	        if (table.get(oldCode) != null) {
	        	previousEntry = (byte[])table.get(oldCode);
	        }
	
	        // If not add oldToken + first char of oldToken
	        if (entry == null) {
	        	if (previousEntry == null) {
	        		throw new IOException("Corrupt stream: Token and PrevToken both null");
	        	}
	        	if (entry == null) {
	        		entry = new byte[previousEntry.length+1];
		        	System.arraycopy(previousEntry,0,entry,0,previousEntry.length);
			        entry[entry.length-1] = (byte)lastByte;
	        	}
	        }
	
	        // Add this entry to the buffer
	        push(entry, 0, entry.length);
	
	        // Save the first byte of this entry
	        need -= entry.length;
	        lastByte = entry[0];
	
	        // Construct new entry and add it to table
	        if (previousEntry != null) {
	        	// The new table entry is the previous entry plus the first byte of the current
	        	// one. For example, "ab" followed by "cd" adds "abc".
	        	entry = new byte[previousEntry.length+1];
				System.arraycopy(previousEntry,0,entry,0,previousEntry.length);
		        entry[entry.length-1] = (byte)lastByte;
	        }
	        table.put(nextCode++, entry);
	        // Use maximum of 12-bits
	        if (codeSize < 12) {
		        // With codeSize 9 and earlyChange 1, reads widen to 10 bits once the table holds
		        // 511 entries. Codes never exceed 12 bits.
		        int nextCodePlusOne = (1<<codeSize)-earlyChange;
		        // codeSize incremented when the table reaches this size.
		        if (table.size() == nextCodePlusOne) {
		            bitStream.setBitFieldSize(++codeSize);
		        }
		    }
	
	        oldCode = token;
	    }
    }

    /**
     * Fills codes 0..clearCode-1 with single bytes and returns the next code to assign.
     */
    private int resetTable() {
		table.clear();
		for (int i=0; i<clearCode; i++) {
		    table.put(i, new byte[] { (byte)i });
		}
		return firstCode;
    }
}
