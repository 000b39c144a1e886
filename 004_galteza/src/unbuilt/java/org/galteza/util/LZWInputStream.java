/*
 * Decodes LZW codes read from a bit stream into bytes pushed onto the base class's queue, which
 * calls fillQueue when it needs more data. A sparse table maps codes to byte strings. It is seeded
 * with single bytes, gains one entry per decoded code, and is cleared on the clear code or by
 * reset. The variation picks GIF bit order and whether code widths grow one code early (TIFF).
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that decodes LZW-encoded data, in the normal,
 * TIFF or GIF variation.
 */
public final class LZWInputStream extends ByteQueueInputStream implements ResettableFilterInputStream
{

   public static final byte VARIATION_NORMAL = 0, VARIATION_TIFF = 1, VARIATION_GIF = 2;

   private final int clearCode; // 1 << (minCodeSize - 1)
   private final int endCode; // clearCode + 1
   private final int firstCode; // the code of the first table entry after a reset
   /**
    * 2 for TIFF and 1 otherwise; subtracted from the table size at which the code width grows.
    */
   private final int earlyChange;
   private final int minCodeSize; // the initial size of a codeword in bits
   private final SparseArray<byte[]> table;
   private int nextCode, prevCode, firstByte, codeSize;
   private BitStreamInputStream bits;
   private byte[] entry, prevEntry;
   private boolean atStart;
   private final boolean gifBitOrder;

   /**
    * Create an LZWInputStream given the underlying inputstream
    * @param in the underlying input stream.
    * @param minCodeSize the initial code size in bits
    * @param variation one of VARIATION_NORMAL, VARIATION_TIFF or VARIATION_GIF
    */
   public LZWInputStream(InputStream in, int minCodeSize, byte variation)
   {
      this(in, minCodeSize, variation, 4096);
   }

   public LZWInputStream(InputStream in, int minCodeSize, byte variation, int bufsize)
   {
      super(in, bufsize);
      this.minCodeSize = minCodeSize;
      this.earlyChange = variation == VARIATION_TIFF ? 2 : 1;
      // With minCodeSize 9, clearCode is 256, endCode and firstCode are both 257, and codes 0 to
      // 255 are seeded.
      clearCode = 1 << (minCodeSize - 1);
      endCode = clearCode + 1;
      firstCode = clearCode + 1;
      gifBitOrder = variation == VARIATION_GIF;
      bits = new BitStreamInputStream(in, gifBitOrder);
      this.table = new SparseArray<byte[]>();
      bits.setBitFieldSize(minCodeSize);
      codeSize = minCodeSize;
      nextCode = resetTable();
      atStart = true;
   }

   /**
    * Reuses this decoder on a new stream, restoring the same starting state the constructor sets
    * up.
    */
   public void reset(InputStream in)
   {
      super.reset(in);
      this.table.clear();
      this.bits = new BitStreamInputStream(in, gifBitOrder);
      bits.setBitFieldSize(minCodeSize);
      codeSize = minCodeSize;
      nextCode = resetTable();
      atStart = true;
   }

   protected void fillQueue(int bytelen) throws IOException
   {
      if (atStart)
      {
         // The first code read only seeds prevCode and firstByte and is not pushed here.
         prevCode = firstByte = bits.readBitField();
         atStart = false;
      }
      while (bytelen > 0)
      {
         final int token = bits.readBitField();
         // A negative value is taken as end of input; in either case the loop stops without
         // further output.
         if (token < 0 || token == endCode) 
            break;
         if (token == clearCode)
         {
            nextCode = resetTable();
            codeSize = minCodeSize;
            bits.setBitFieldSize(codeSize);
            // In the TIFF variation a clear also stores the last entry at the first free code,
            // then decodes the following code directly from the reset table.
            if (earlyChange == 2) 
            {
               table.put(nextCode++, entry);
               final int nextToken = bits.readBitField();
               if (nextToken == endCode || nextToken < 0) break;
               final byte[] nextEntry = table.get(nextToken);
               if (nextEntry == null) 
               {
                  break;
               }
               push(nextEntry, 0, nextEntry.length);
               bytelen -= nextEntry.length;
               firstByte = nextEntry[0];
               prevCode = nextToken;
            }
            continue;
         }
         entry = table.get(token);
         if (table.get(prevCode) != null) prevEntry = table.get(prevCode);
         if (entry == null && prevEntry == null) 
         {
            throw new IOException("Corrupt stream: Token and PrevToken both null");
         }
         // The code is not in the table yet, so its string is the previous string plus that
         // string's own first byte, held in firstByte.
         if (entry == null)
         {
            entry = new byte[prevEntry.length + 1];
            System.arraycopy(prevEntry, 0, entry, 0, prevEntry.length);
            entry[entry.length - 1] = (byte) firstByte;
         }
         push(entry, 0, entry.length);
         bytelen -= entry.length;
         firstByte = entry[0];
         // The new table entry is the previous string plus the first byte just output.
         if (prevEntry != null)
         {
            entry = new byte[prevEntry.length + 1];
            System.arraycopy(prevEntry, 0, entry, 0, prevEntry.length);
            entry[entry.length - 1] = (byte) firstByte;
         }
         table.put((nextCode++), entry);
         // Widens codes up to 12 bits as the table fills: with codeSize 9 and earlyChange 1, the
         // switch to 10 bits comes when the table holds 511 entries; for TIFF it comes at 510.
         if (codeSize < 12 && table.size() == ((1 << codeSize) - earlyChange))
         {
            bits.setBitFieldSize(++codeSize);
         }
         prevCode = token;
      }
   }

   /**
    * Fills codes 0 to clearCode-1 with their single byte and returns the code to assign next.
    */
   private int resetTable()
   {
      table.clear();
      for (int i = 0; i < clearCode; i++)
      {
         table.put((i), new byte[]
               {
                  (byte) i
               });
      }
      return firstCode;
   }

}
