package org.galteza.util;

import java.io.IOException;
import java.io.Writer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A version of {@link java.lang.StringBuilder} that supports Attributed Strings. This class wraps
 * several {@link java.text.AttributedCharacterIterator}s, allowing them to be combined in a manner similar
 * to using {@link java.lang.StringBuilder} to merge strings.
 */

public class AttributedStringBuilder {
    /**
     * Each append adds one segment. The iterators passed in are stored as given and are
     * repositioned whenever this builder reads a character.
     */
    private ConcatenatedIterator segments = new ConcatenatedIterator();
    
    public AttributedStringBuilder() {}

   /**
    * Create a new AttributedStringBuilder based on the supplied AttributedString
    * @param s the AttributedString to wrap
    */
    public AttributedStringBuilder(AttributedString s) {
        this();
        append(s);
    }

   /**
    * Create a new AttributedStringBuilder based on the supplied String
    * @param s the String to wrap
    */
    public AttributedStringBuilder(String s) {
        this();
        append(s);
    }

   /**
    * Create a new AttributedStringBuilder based on the supplied AttributedCharacterIterator
    * @param iter the AttributedCharacterIterator to wrap
    */
    public AttributedStringBuilder(AttributedCharacterIterator iter) {
        this();
        append(iter);
    }

   /**
    * Create a new AttributedStringBuilder based on the supplied AttributedStringBuilder
    * @param builder the AttributedStringBuilder to wrap
    */
    public AttributedStringBuilder(AttributedStringBuilder builder) {
        this();
        append(builder);
    }

    /**
     * Append the contents of another AttributedStringBuilder onto the end of this one
     * @param iter another AttributedStringBuilder
     */
    public void append(AttributedStringBuilder iter) {
        // The other builder becomes a single segment whose length is recorded now. Later appends
        // to it change its contents but not the offsets held here.
        append(iter.segments);
    }

    /**
     * Append the contents of an AttributedCharacterIterator onto the end of this one
     * @param iter an AttributedCharacterIterator
     */
    public void append(AttributedCharacterIterator iter) {
        segments.appendIterator(iter);
    }

   /**
    * Append an AttributedString
    * @param s the AttributedString to wrap
    */
    public void append(AttributedString s) {
        segments.appendString(s);
    }

   /**
    * Append an ordinary String
    * @param s the String to wrap
    */
    public void append(String s) {
        segments.appendString(new AttributedString(s));
    }

    /**
     * Return the number of characters in this builder
     * @return the length
     */
    public int length() {
        return segments.getEndIndex();
    }

    /**
     * Return the character at the specified index
     * @param index the index to return
     * @return the character at index <code>index</code>
     */
    public char charAt(int index) {
      // Index length() is accepted and returns whatever the last segment gives at its end index,
      // which for a CharacterIterator is DONE.
      return segments.setIndex(index);
    }

    /**
     * Not implemented
     * @param start starting index, inclusive
     * @param end ending index
     * @return never returns
     * @throws UnsupportedOperationException always
     */
    public AttributedStringBuilder substring(int start, int end) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a <code>String</code> that represents the character sequence in
     * this sequence, without attributes.
     *
     * @return a <code>String</code> representation of this object.
     */
    public String toString() {
        int len = length();
        StringBuilder out = new StringBuilder(len);
        for (int i=0; i<len; i++) {
            // Each character costs a binary search over the segments.
            out.append(segments.setIndex(i));
        }
        return out.toString();
    }
    
    /**
     * Writes the contents of the builder to a {@link java.io.Writer}, discarding
     * all the attribute information in the process.
     * @param w the Writer to write to
     * @throws IOException if the Writer throws one
     */
    public void write(Writer w) throws IOException {
        int len = length();
        for (int i=0; i<len; i++) {
            w.write(segments.setIndex(i));
        }
    }
    
    /**
     * Generate a new {@link java.text.AttributedString} based on the current state. This will
     * lose the association with this iterator, so changes to the underlying
     * AttributedStringBuilder won't be reflected in the new string
     *
     * @return AttributedString
     */
     
    public AttributedString toAttributedString() {
        // setIndex throws when there are no segments, so an empty builder is handled here. Testing
        // length() rather than the segment count also sends builders made only of empty segments
        // this way.
        if (length() == 0)
            return new AttributedString("");
        else return new AttributedString(segments);
    }
    
    /* Concatenated versions of AttributedCharacterIterator */
    
    private static class ConcatenatedIterator implements AttributedCharacterIterator {
    
        /* Maintain a list of the internal iterators, and the indicies we overlay them on. For example
         * if segments A, B and C are of size 1, 0, and 2, they will map onto array [endOffsets] as 
         * [1, 1, 3]. Dereferencing an index will call findSegment() to deduce the actual segment
         * and offset the index maps to.
         */
         
        AttributedCharacterIterator[] iterators;
        private int[] endOffsets;
        
        private int index;
        private int currentSegment;
        private int segmentCount;
        
        ConcatenatedIterator() {}
        
        void appendString(AttributedString s) {
            appendIterator(s.getIterator());
        }
        
        /**
         * This is called with segmentCount before every append, so growth happens exactly when the
         * arrays are full; 16 segments grow them to 32.
         */
        private void ensureCapacity(int min) {
            if (endOffsets == null) {
                iterators = new AttributedCharacterIterator[16];
                endOffsets = new int[16];
            }
            else if (min == endOffsets.length) {
                AttributedCharacterIterator[] newiter = new AttributedCharacterIterator[endOffsets.length+16];
                System.arraycopy(iterators,0,newiter,0,segmentCount);
                iterators = newiter;
                int[] newend = new int[endOffsets.length+16];
                System.arraycopy(endOffsets,0,newend,0,segmentCount);
                endOffsets = newend;
            }
        }
        
        void appendIterator(AttributedCharacterIterator s) {
            ensureCapacity(segmentCount);
            iterators[segmentCount] = s;
            // The length is taken as end minus begin, so iterators whose range does not start at 0
            // are measured correctly. It is fixed at the time of appending.
            endOffsets[segmentCount] = (segmentCount==0 ? 0 : endOffsets[segmentCount-1]) + s.getEndIndex()-s.getBeginIndex();
            segmentCount++;
        }
        
        /**
         * Object.clone is shallow, so the clone shares the segment arrays and child iterators with
         * this one.
         */
        public Object clone() {
            try { return super.clone(); }
            catch (CloneNotSupportedException e) { throw new Error(); /*can't happen*/ }
        }
        
        public int getIndex() {
            return index;
        }
        
        /**
         * An index equal to one segment's end offset is the first character of the next segment.
         * With offsets [1, 1, 3], index 0 maps to 0, and index 1 and index 2 both map to 2.
         */
        private int findSegment(int index) {
            // The total length maps to the last segment, so setIndex(getEndIndex()) reads that
            // segment's end instead of running past the arrays.
            if (index == endOffsets[segmentCount-1])
                return segmentCount-1;
            int low = 0;
            int high = segmentCount-1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int midVal = endOffsets[mid];
                if (midVal <= index)
                    low = mid+1;
                else if (midVal > index)
                    high = mid-1;
                else
                    return mid+1;
            }
            return low;
        }
        
        public char current() {
            return setIndex(index);
        }
        
        public char first() {
            return setIndex(0);
        }
        
        public int getBeginIndex() {
            return 0;
        }
        
        public int getEndIndex() {
            return segmentCount == 0 ? 0 : endOffsets[segmentCount-1];
        }
        
        public char last() {
            return setIndex(endOffsets[segmentCount-1]-1);
        }
        
        public char next() {
            return setIndex(index+1);
        }
        
        public char previous() {
            return setIndex(index-1);
        }
        
        public char setIndex(int index) {
            // The valid range is 0 to the end index inclusive, matching
            // CharacterIterator.setIndex.
            if (segmentCount == 0 || index < 0 || index > endOffsets[segmentCount-1])
                throw new IllegalArgumentException(Integer.toString(index));
            this.index = index;
            currentSegment = findSegment(index);
            // The overall index becomes an offset within the segment, then the child's begin index
            // is added back.
            if (currentSegment > 0)
                index -= endOffsets[currentSegment-1];
            AttributedCharacterIterator iter = iterators[currentSegment];
            return iter.setIndex(index+iter.getBeginIndex());
        }
        
        public Set<Attribute> getAllAttributeKeys() {
            Set<Attribute> a = new HashSet<Attribute>();
            for (int i=0; i<segmentCount; i++) {
                a.addAll(iterators[i].getAllAttributeKeys());
            }
            return a;
        }
        
        public Object getAttribute(Attribute a) {
            // The current segment is the one chosen by the last setIndex call.
            return iterators[currentSegment].getAttribute(a);
        }
        
        public Map<Attribute,Object> getAttributes() {
            throw new UnsupportedOperationException();
        }
        
        public int getRunLimit() {
            // The Set overload always throws, so this throws UnsupportedOperationException too;
            // getRunStart() behaves the same way.
            return getRunLimit(getAllAttributeKeys());
        }
        
        public int getRunLimit(Set<? extends Attribute> s) {
            throw new UnsupportedOperationException();
        }
        
        public int getRunStart() {
            return getRunStart(getAllAttributeKeys());
        }
            
        public int getRunStart(Attribute a) {
            int currentrun;
            int ci = currentSegment;
            while (true) {
                // The walk moves backwards while the run reaches a segment's start and the
                // attribute value on both sides of the boundary is equal, with null equal to null.
                currentrun = iterators[ci].getRunStart(a);
                if (currentrun != iterators[ci].getBeginIndex() || ci <= 0)
                    break;
                iterators[ci].first();
                Object val1 = iterators[ci].getAttribute(a);
                // last() also leaves the previous segment at its final character, which is where
                // the next pass measures its run start from.
                iterators[ci-1].last();
                Object val2 = iterators[ci-1].getAttribute(a);
                if (val1 == null ? val2 == null : val1.equals(val2)) {
                    ci--;
                }
                else
                    break;
            }
            // The child index becomes an overall index. Child iterators moved during the walk are
            // not restored; current() repositions only the current segment.
            int rc = currentrun-iterators[ci].getBeginIndex();
            if (ci>0)
                rc += endOffsets[ci-1];
            current(); // Reset back to the index
            return rc;
        }
        
        public int getRunLimit(Attribute a) {
            int currentrun;
            int ci = currentSegment;
            while (true) {
                currentrun = iterators[ci].getRunLimit(a);
                // This mirrors getRunStart, moving forward while the run reaches a segment's end.
                // The last segment ends the walk.
                if (currentrun != iterators[ci].getEndIndex() || ci >= segmentCount-1)
                    break;
                iterators[ci].last();
                Object val1 = iterators[ci].getAttribute(a);
                iterators[ci+1].first();
                Object val2 = iterators[ci+1].getAttribute(a);
                
                if (val1 == null ? val2 == null : val1.equals(val2)) {
                    ci++;
                }
                else
                    break;
            }
            int rc = currentrun-iterators[ci].getBeginIndex();
            if (ci>0)
                rc += endOffsets[ci-1];
            current(); // Reset back to the index
            return rc;
        }
        
        public int getRunStart(Set<? extends Attribute> s) {
            throw new UnsupportedOperationException();
        }

    }
}
