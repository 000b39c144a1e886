/*
 * Collects attributed text by appending iterators to a private chain that records each one's
 * cumulative end offset, and reads characters back by mapping a chain index to one underlying
 * iterator and its local position. Appending only stores a reference and a running total.
 * Characters are copied only when toString, write or toAttributedString walks the indices. The
 * chain is also the AttributedCharacterIterator handed to AttributedString, so attribute lookups
 * and run bounds come from whichever underlying iterator setIndex last selected.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.Writer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds attributed text by chaining {@link AttributedCharacterIterator} instances together
 * rather than copying their contents. The contents are only copied when {@link #toString}
 * or {@link #toAttributedString} is called.
 */
public class AttributedStringBuilder
{

   /**
    * All reads go through this chain, so its current index is shared state that charAt, toString
    * and write all move.
    */
   private IteratorChain chain;

   public AttributedStringBuilder()
   {
      this.chain = new IteratorChain();
   }

   public AttributedStringBuilder(AttributedString string)
   {
      this();
      append(string);
   }

   public AttributedStringBuilder(String string)
   {
      this();
      append(string);
   }

   public AttributedStringBuilder(AttributedCharacterIterator iter)
   {
      this();
      append(iter);
   }

   public AttributedStringBuilder(AttributedStringBuilder builder)
   {
      this();
      append(builder);
   }

   /**
    * Adds the other builder's whole chain as one iterator; its length is read once, at this call,
    * and stored as this chain's new cumulative end.
    */
   public void append(AttributedStringBuilder builder)
   {
      append(builder.chain);
   }

   public void append(AttributedCharacterIterator iter)
   {
      chain.appendIterator(iter);
   }

   public void append(AttributedString as)
   {
      chain.appendString(as);
   }

   /**
    * Return the characters of the builder as a String, without attribute information.
    */
   public String toString()
   {
      // Each setIndex call does a binary search over the run ends, so building the string costs
      // one search per character.
      final int len = length();
      final StringBuilder sb = new StringBuilder(len);
      for (int i = 0; i < len; i++)
      {
         sb.append(chain.setIndex(i));
      }
      return sb.toString();
   }

   /**
    * Append a string with no attributes.
    */
   public void append(String string)
   {
      chain.appendString(new AttributedString(string));
   }

   public int length()
   {
      return chain.getEndIndex();
   }

   public char charAt(int index)
   {
      return chain.setIndex(index);
   }

   public AttributedStringBuilder substring(int start, int end)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Construct an AttributedString based on the contents of the builder.
    */
   public AttributedString toAttributedString()
   {
      // An empty chain has no iterators and rejects every setIndex, so it is not passed to the
      // AttributedString constructor, which walks the iterator.
      if (this.length()==0) return new AttributedString("");
      return new AttributedString(this.chain);
   }

   public void write(Writer w) throws IOException
   {
      // Writes one char at a time through setIndex, leaving the chain positioned at the last
      // character.
      final int len = length();
      for (int i = 0; i < len; i++)
         w.write(chain.setIndex(i));
   }

   /**
    * Presents a sequence of {@link AttributedCharacterIterator} instances as a single iterator.
    * The underlying iterators are not cloned, so they must not be modified elsewhere.
    */
   private static class IteratorChain implements AttributedCharacterIterator
   {

      /**
       * Slot i holds the i-th appended iterator, matching ends[i]; only the first count slots are
       * in use.
       */
      AttributedCharacterIterator[] iterators;
      /**
       * ends[i] is the total length of iterators 0 to i, so the chain spans 0 to ends[count-1];
       * for lengths 3, 4 and 3 it holds 3, 7, 10.
       */
      private int[] ends;
      /**
       * index is the chain position last set, currentRun the slot holding it, and count the number
       * of iterators appended.
       */
      private int index, currentRun, count;

      IteratorChain()
      {
      }

      void appendString(AttributedString as)
      {
         appendIterator(as.getIterator());
      }

      /**
       * The arrays are created with 16 slots on first use and grow by 16 when slot reaches their
       * length, copying the count entries in use.
       */
      private void ensureCapacity(final int slot)
      {
         if (ends == null)
         {
            iterators = new AttributedCharacterIterator[16];
            ends = new int[16];
         }
         else if (slot == ends.length)
         {
            AttributedCharacterIterator[] n1 = new AttributedCharacterIterator[ends.length + 16];
            System.arraycopy(iterators, 0, n1, 0, count);
            iterators = n1;
            int[] n2 = new int[ends.length + 16];
            System.arraycopy(ends, 0, n2, 0, count);
            ends = n2;
         }
      }

      void appendIterator(AttributedCharacterIterator iter)
      {
         ensureCapacity(count);
         iterators[count] = iter;
         // Starts from the previous cumulative end and adds this iterator's span, which need not
         // begin at zero.
         ends[count] = (count == 0) ? 0 : ends[count - 1];
         ends[count] += (iter.getEndIndex() - iter.getBeginIndex());
         count++;
      }

      public Object clone()
      {
         try
         {
            // Object.clone copies fields shallowly, so the clone shares the iterator and end
            // arrays with this chain.
            return super.clone();
         }
         catch (CloneNotSupportedException e)
         {
            throw new Error();
         }         
      }
      
      public int getIndex()
      {
         return index;
      }

      /*
       * Binary search of the cumulative end offsets, returning the position of
       * the iterator that contains the given index of the chain.
       */
      private int findRun(final int index)
      {
         // The chain's end index has no larger ends entry, so it is mapped to the last run
         // explicitly.
         if (index == ends[count - 1]) return count - 1;
         int start = 0;
         int end = count - 1;
         for (;start <= end;)
         {
            // Finds the first slot whose end exceeds index. With ends 3, 7, 10 and index 5: mid 1
            // has 7 > 5, so end becomes 0; mid 0 has 3 <= 5, so start becomes 1 and run 1 is
            // returned. Index 3 also lands in run 1, since a run's end is exclusive.
            int mid = (start + end) >>> 1;
            int c = ends[mid];
            if (c <= index) start = mid + 1;
            else if (c > index) end = mid - 1;
            else return mid + 1;
         }
         return start;
      }

      public char current()
      {
         return setIndex(index);
      }

      public char first()
      {
         return setIndex(0);
      }

      public int getBeginIndex()
      {
         return 0;
      }

      public int getEndIndex()
      {
         if (count == 0) return 0;
         return ends[count - 1];
      }

      public char last()
      {
         return setIndex(ends[count - 1] - 1);
      }

      public char next()
      {
         return setIndex(index + 1);
      }

      public char previous()
      {
         return setIndex(index - 1);
      }

      public char setIndex(int index)
      {
         // The end index itself is accepted and maps to the end position of the last underlying
         // iterator.
         if (count == 0 || index < 0 || index > ends[count - 1]) throw new IllegalArgumentException(Integer.toString(index));
         this.index = index;
         currentRun = findRun(index);
         int in = index;
         // Subtracts the ends of earlier runs to get the offset inside the run, then shifts it by
         // that iterator's own begin index; with ends 3, 7, 10, index 5 becomes offset 2 in run 1.
         if (currentRun > 0) in -= ends[currentRun - 1];
         AttributedCharacterIterator acit = iterators[currentRun];
         char c = acit.setIndex(in + acit.getBeginIndex());
         return c;
      }

      public Set<Attribute> getAllAttributeKeys()
      {
         Set<Attribute> result = new HashSet();
         for (int i = 0; i < count; i++)
         {
            result.addAll(iterators[i].getAllAttributeKeys());
         }
         return result;
      }

      public Object getAttribute(Attribute attribute)
      {
         // Answers from the iterator chosen by the last setIndex, which is also positioned at that
         // character.
         return iterators[currentRun].getAttribute(attribute);
      }

      public Map<Attribute, Object> getAttributes()
      {
         throw new UnsupportedOperationException();
      }

      public int getRunLimit()
      {
         return getRunLimit(getAllAttributeKeys());
      }

      public int getRunLimit(Set<? extends Attribute> attributes)
      {
         throw new UnsupportedOperationException();
      }

      public int getRunStart()
      {
         return getRunStart(getAllAttributeKeys());
      }

      public int getRunStart(Attribute attribute)
      {
         // Steps back from the current run while the local run start is the iterator's beginning
         // and the attribute value there equals the value at the end of the previous iterator, so
         // equal runs spread over several appends are joined.
         int run = currentRun;
         int rs;
         for (;;)
         {
            rs = iterators[run].getRunStart(attribute);
            if (rs == iterators[run].getBeginIndex() && run > 0)
            {
               Object thisSpans = iterators[run].first(); // position the iterator before reading its attribute
               thisSpans = iterators[run].getAttribute(attribute);
               Object prevSpans = iterators[run - 1].last();
               prevSpans = iterators[run - 1].getAttribute(attribute);
               if (thisSpans == null ? prevSpans == null : thisSpans.equals(prevSpans))
               {
                  run--;
                  continue;
               }
            }
            break;
         }
         // Turns the local run start into a chain offset by removing the iterator's begin index
         // and adding the ends of earlier runs.
         int n = rs - iterators[run].getBeginIndex();
         if (run > 0) n += ends[run - 1];
         current(); // restore the position of the underlying iterator
         return n;
      }

      public int getRunLimit(Attribute attribute)
      {
         // Mirrors getRunStart, stepping forward while the run limit is the iterator's end and the
         // next iterator starts with an equal value.
         int run = currentRun;
         int rl;
         for (;;)
         {
            rl = iterators[run].getRunLimit(attribute);
            if (rl == iterators[run].getEndIndex() && run < count - 1)
            {
               Object thisSpans = iterators[run].last(); // position the iterator before reading its attribute
               thisSpans = iterators[run].getAttribute(attribute);
               Object nextSpans = iterators[run + 1].first();
               nextSpans = iterators[run + 1].getAttribute(attribute);
               if (thisSpans == null ? nextSpans == null : thisSpans.equals(nextSpans))
               {
                  run++;
                  continue;
               }
            }
            break;
         }
         int n = rl - iterators[run].getBeginIndex();
         if (run > 0) n += ends[run - 1];
         current(); // restore the position of the underlying iterator
         return n;

      }

      public int getRunStart(Set<? extends Attribute> attributes)
      {
         throw new UnsupportedOperationException();
      }
   }
}
