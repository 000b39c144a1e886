/*
 * Reorders Indic text (U+0900 to U+0DFF) cluster by cluster into display order, and keeps with
 * each output entry a class and the index of the cluster it came from. process() finds each
 * 128-character script block present and, for each one, rebuilds the whole buffer through reorder
 * using that block's script flags, then restarts its scan. reorder splits text into clusters with
 * a state machine over per-character classes from categoryTable. It then emits each cluster's
 * characters and its collected dependent marks in a fixed slot order, putting U+25CC in front of a
 * sign or matra that starts a cluster. getLength, getUnicode, getCharacterClass and getIndex all
 * read the packed entries of the one ShapeBuffer held in the buffer field.
 */
package org.galteza.util;

import java.util.BitSet;

/**
 * <p>A utility object that manages the preprocessing of Indic scripts.
 * Specifically, it reorders the characters of each cluster (consonant syllables,
 * dependent vowels and split matras) into the order needed for display, inserting
 * a dotted circle where a sign has no base to attach to.</p>
 */
public class IndicString {

    /**
     * Holds the constructor's copy of the input until process() runs; each reorder pass then
     * replaces it with a new buffer built from the previous one.
     */
    private ShapeBuffer buffer;

    /**
     * Determine if text requires Indic processing. This method returns true if
     * the input String contains characters in the range <code>U+0900</code> to <code>U+0DFF</code>.
     * @param chars the characters to inspect
     * @param offset the offset to start inspecting
     * @param length the number of characters to inspect
     */
    public static final boolean isRequired(char[] chars, int offset, int length) {
        // The caller must keep offset+length within the array, or the loop throws
        // ArrayIndexOutOfBoundsException.
        int end = offset + length;
        for (int i=offset;i<end;i++) {
            if (chars[i]>=0x0900 && chars[i]<0x0E00)
                return true;
        }
        return false;
    }

    /**
     * Create a new IndicString from an array of UTF-16 characters. Indic processing
     * must be done explicitly by calling the <code>process()</code> method.
     * @param chars an array of characters to process.
     * @param offset the start of the characters to process
     * @param length then number of characters to process
     * @see #process()
     */
    public IndicString(char[] chars, int offset, int length) {
        // The copied entries carry class 0 and index 0 until process() reorders them, so
        // getCharacterClass and getIndex return 0 for text with no Indic characters.
        buffer = new ShapeBuffer(chars,offset,length);
    }

    /**
     * Create a new IndicString from an array of Unicode values. Indic processing
     * must be done explicitly by calling the <code>process()</code> method.
     * @param unicode an array of unicode values to process.
     * @param offset the start of the characters to process
     * @param length then number of characters to process
     * @see #process()
     */
    public IndicString(int[] unicode, int offset, int length) {
        // As with the char[] constructor, every entry starts with class 0 and index 0.
        buffer = new ShapeBuffer(unicode,offset,length);
    }

    /**
     * Perform Indic processing on the contents of the String, and return
     * whether or not it changed anything.
     *
     * After processing, the contents of the String will possibly have changed length
     * and been reordered.
     */
    public boolean process() {
        // Records which of the ten blocks (0–9) have had a pass. Each block is reordered at most
        // once, so the restarting scan ends after no more than ten passes.
        BitSet done = new BitSet(10);
        boolean modify = false;
        // buffer.length() is read again on every test because each pass swaps in a new buffer,
        // which may have a different length.
        for (int i=0;i<buffer.length();i++) {
            int block = blockOf(buffer.unicodeAt(i));
            if (block>=0 && !done.get(block)) {
                done.set(block);
                // The previous buffer becomes read-only input; reorder only appends to the new
                // one.
                ShapeBuffer oldbuffer = buffer;
                // Leaves room for five inserted entries up front. append grows the array by half
                // again whenever it fills, so 12 slots become 18.
                buffer = new ShapeBuffer(oldbuffer.length()+5);
                // The whole buffer is reordered, including characters from other blocks. Only the
                // script flags taken from flagsOf(block) depend on the block that triggered the
                // pass.
                reorder(block,oldbuffer,buffer);
                // Resets the scan to 0 after the loop's increment, so blocks still present in the
                // new buffer are found; blocks already in done are skipped.
                i=-1;
                // Set as soon as any Indic character is found, even when the pass leaves the
                // characters in their original order.
                modify = true;
            }
        }
        return modify;
    }

    /**
     * Return the length of the String after Indic processing.
     * @see #process()
     */
    public int getLength() {
        // After process() this can exceed the input length, because dotted circles and extra
        // split-matra parts are inserted.
        return buffer.length();
    }

    /**
     * Return the Unicode value for the nth character in the processed output.
     * For unmodified characters, the value returned will be the same as the original
     * Unicode value. For fictional characters inserted (such as the dotted circle),
     * or split Matras, it will be a new value.
     * @param n the characters index
     * @see #getIndex
     */
    public int getUnicode(int n) {
        // valueAt checks n against the entry count, so any n outside 0 to getLength()-1 throws
        // ArrayIndexOutOfBoundsException.
        return buffer.unicodeAt(n);
    }

    /**
     * Return the class assigned to the nth character in the processed output
     * during Indic processing.
     *
     * @see #getUnicode
     * @see #getIndex
     * @return the character class, an integer from 0-15
     */
    public int getCharacterClass(int n) {
        // reorder assigns only classes 1 to 6; 0 means the entry was never reordered.
        return buffer.classAt(n);
    }

    /**
     * Return the index of the nth character in the processed output.
     * Since processed output will modify (increase or reorder) the window of characters
     * passed back, this is a mechanism to determine which section corresponds to each
     * character.
     * @see #getUnicode
     * @see #getCharacterClass
     */
    public int getIndex(int n) {
        // Every entry emitted for one cluster records that cluster's start offset in the buffer of
        // the pass that produced it, counted from the constructor's offset. When several blocks
        // are present, a later pass stores offsets into the previous pass's output.
        return buffer.indexAt(n);
    }

    /**
     * Walks src one cluster at a time, appending to out. Each cluster's length comes from
     * clusterEnd. The class of the cluster's first character selects one of four layouts: copy
     * unchanged, dotted circle plus sign, consonant cluster reordering, or lone matra on a dotted
     * circle. indic supplies only the script flags read through flagsOf.
     */
    private static void reorder(int indic, ShapeBuffer src, ShapeBuffer out) {
        // Six mark slots filled by recordMark: left, top, bottom, right, lower and class 10. A
        // zero means the slot is empty. All slots are cleared at the start of every cluster.
        int[] mlist = new int[6];

        // True after any cluster except one that starts with a class 0 character. atbeginning
        // copies its negation, so a left matra gets class 1 in the first cluster or after a class
        // 0 cluster, and class 3 otherwise.
        boolean termmode = false;
        int cend;
        // clusterEnd always consumes at least one character, because row 0 of stateTable has no
        // -1. So offset advances on every pass and the loop ends.
        for (int offset = 0; offset<src.length(); offset = cend) {
            int cindex = -1;
            int cstart = offset;
            boolean atbeginning = (termmode == false);
            for (int m=0;m<mlist.length;m++) {
                mlist[m]=0;
            }

            // Find the end of the cluster, then step back over trailing
            // class 2 and then class 1 characters.
            //
            cend = clusterEnd(src,offset);
            // After both back-steps, cstart <= cpre <= cpost <= cend. The range [cpre,cpost) holds
            // the class 1 run and [cpost,cend) holds the class 2 run.
            int cpost = cend;
            while(cpost>cstart && isPreBaseMatra(categoryOf(src.unicodeAt(cpost-1)))) cpost--;
            int cpre = cpost;
            while(cpre>cstart && isPreBaseVowel(categoryOf(src.unicodeAt(cpre-1)))) cpre--;

            // Collect the dependent matras, scanning back from there
            //
            int mark = cpre-1;
            while(mark>=cstart && collectMarks(mlist,src.unicodeAt(mark)) && mark!=cstart) mark--;
            // At this point mark sits on the first character that is not class 7 found scanning
            // back from cpre-1, or on cstart.
            termmode = true;

            // Only the low 16 bits select the case. Row 0 of stateTable sends classes 0, 1, 2, 6,
            // 7, 8, 9 and 10 to dead state 1, so those clusters are exactly one character; only
            // classes 3, 4 and 5 can start longer ones.
            switch(categoryOf(src.unicodeAt(cstart))&0xFFFF) {
                // Clears termmode so the next cluster is treated as being at the beginning.
                case 0:
                    termmode = false;
                    // falls through
                case 3: // INDEPENDENT
                case 9: { // JOINERS
                    // Copies the cluster in its original order, each entry with class 3 and the
                    // cluster's start as its index.
                    for (int j=cstart;j<cend;j++) {
                        out.append(src.unicodeAt(j),offset,3);
                    }
                    break;
                }
                case 1:
                case 2:
                case 6:
                case 8:
                case 10: { // a sign without a base is shown on a dotted circle
                    // These clusters are one character long, so the circle and cstart cover the
                    // whole cluster. For example, a sign at offset 5 becomes two entries, both
                    // with index 5.
                    out.append(0x25CC,offset,3);
                    out.append(src.unicodeAt(cstart),offset,3);
                    break;
                }
                case 4:
                case 5: { // CONSONANTS
                    // len counts the cluster's characters before its trailing class 1 and class 2
                    // runs.
                    int len = cpre-cstart;
                    int xcpost = cpre-1;
                    int xcpre = cstart;
                    // A leading pair made of a character with the C_SPLIT__MATRA bit and a class 8
                    // character is set aside; it is emitted after the base, at 268 or 301. For len
                    // 4, xcpre becomes cstart+2.
                    if (len>2 && isSplitMatra(categoryOf(src.unicodeAt(xcpre))) && isCategory8(categoryOf(src.unicodeAt(xcpre+1)))) {
                        xcpre += 2;
                        // Only block 0's flags set this bit. If a ZWJ follows the pair, xcpre
                        // moves to cstart+3 when len is 4 or more, or back to cstart when len is
                        // 3, which cancels the set-aside.
                        if ((flagsOf(indic)&0x20000000)!=0) {
                            if (src.unicodeAt(xcpre)==0x200D)
                                xcpre += len>3?1:-2;
                        }
                    }
                    // Moves xcpost back to the last character with C_COMBINE at or after xcpre; if
                    // there is none, it stops at xcpre.
                    while(xcpost>xcpre && !isCombining(categoryOf(src.unicodeAt(xcpost)))) {
                        xcpost--;
                    }
                    // Walk back from the last consonant to find the base, counting the
                    // consonants allowed to follow it by the script's flags
                    //
                    int base = xcpost;
                    // Stays one past xcpost unless the base search meets a character with bit
                    // 0x08000000.
                    int xmpost = xcpost+1;
                    // The low 16 bits cap how many combining characters may follow the base: 3 for
                    // blocks 6 and 7, 0x7FFF for the rest.
                    int joinType = flagsOf(indic)&0xFFFF;
                    boolean splitMatra = false;
                    boolean below = false;
                    int dpost = 1;
                    // Non-combining characters are passed over without being counted. The loop
                    // stops at xcpre at the latest, so xcpre <= base <= xcpost.
                    for (;base>xcpre;base--) {
                        int k = categoryOf(src.unicodeAt(base));
                        // A combining character joins the post-base part only if all of these
                        // hold: the cap is not used up, the previous accepted character lacked bit
                        // 0x20000000, the character before it is class 8, and it carries bit
                        // 0x08000000 or 0x10000000. After a 0x10000000 character, the search stops
                        // at the next 0x08000000 one.
                        if (isCombining(k)) {
                            if (joinType==0) break;
                            if (splitMatra) break;
                            if (base>xcpre && !isCategory8(categoryOf(src.unicodeAt(base-1)))) break;
                            if (!hasMatraMask(k)) break;
                            splitMatra = hasFlag20000000(k);
                            if (hasFlag8000000(k)) {
                                if (below) break;
                                xmpost = base;
                            } else if (hasFlag10000000(k)) {
                                below = true;
                            }
                            joinType--;
                        }
                    }
                    // The left matra comes out first, indexed by cstart, with class 1 at the
                    // beginning and class 3 otherwise.
                    if (mlist[0]!=0) {
                        int dtrailing = atbeginning?1:3;
                        src.length();
                        out.append(mlist[0],cstart,dtrailing);
                    }
                    // This holds only after the ZWJ step put xcpre at cstart+3. The three skipped
                    // characters then come out first, each with class 4.
                    if (xcpre==cstart+3) {
                         out.append(src.unicodeAt(cstart),offset,4);
                         out.append(src.unicodeAt(cstart+1),offset,4);
                         out.append(src.unicodeAt(cstart+2),offset,4);
                    }
                    boolean nextTrailing = true;
                    // Pre-base characters: the first gets class 4 and the rest class 3. A
                    // 0x20000000 combining character gets class 6 when it is the first combining
                    // one, or when the previous combining one also had that bit. A class 8
                    // character followed by ZWNJ also gets class 6.
                    for (int j=xcpre;j<base;j++) {
                        int k = src.unicodeAt(j);
                        int dleading = j==xcpre?4:3;
                        int category = categoryOf(k);

                        if (isCombining(category)) {
                            if (hasFlag20000000(category) && nextTrailing) {
                                dleading = 6;
                            }
                            nextTrailing = hasFlag20000000(category);
                        } else if (isCategory8(category)) {
                            if (src.unicodeAt(j+1)==0x200C) dleading = 6;
                        }
                        out.append(k,offset,dleading);
                    }
                    // The base group is base itself, plus a following class 6 character, plus
                    // (only when no consonant follows the base) a class 8 character and an
                    // optional ZWNJ after it.
                    int lastpre = base+1;
                    if (lastpre<cpre && isCategory6(categoryOf(src.unicodeAt(lastpre)))) lastpre++;
                    if (base==xcpost) {
                        if (lastpre<cpre && isCategory8(categoryOf(src.unicodeAt(lastpre)))) {
                            lastpre++;
                            if (lastpre<cpre && src.unicodeAt(lastpre)==0x200C) lastpre++;
                        }
                    }
                    // Every character in the base group is emitted with class 6.
                    for (int j=base;j<lastpre;j++) {
                        out.append(src.unicodeAt(j),offset,6);
                    }
                    // Blocks 6 and 7 set this bit, so their top, bottom and right marks come right
                    // after the base group.
                    if ((flagsOf(indic)&0x80000000)!=0) {
                        for (int j=1;j<=3;j++) {
                            if (mlist[j]!=0) out.append(mlist[j],cstart,3);
                        }
                    }
                    // The entry at lastpre is moved after the post-base characters. For example,
                    // with base 2, no class 6, xcpost 6 and xmpost 7, entries go out as 4, 5, 6,
                    // then 3.
                    if (base!=xcpost) {
                        for (int j=lastpre+1;j<xmpost;j++) {
                            out.append(src.unicodeAt(j),offset,3);
                        }
                        if (xmpost>xcpost) out.append(src.unicodeAt(lastpre),offset,3);
                    }
                    // For the other scripts, top and bottom marks follow the post-base characters.
                    if ((flagsOf(indic)&0x80000000)==0) {
                        if (mlist[1]!=0) out.append(mlist[1],cstart,3);
                        if (mlist[2]!=0) out.append(mlist[2],cstart,3);
                    }
                    // Blocks 1 and 4 set this bit. There, the set-aside leading pair (class 2) and
                    // the class 1 run (class 3) come out before the right, lower and class 10
                    // marks; otherwise they come out at 300.
                    if ((flagsOf(indic)&0x40000000)!=0) {
                        if (xcpre==cstart+2) {
                            out.append(src.unicodeAt(cstart),offset,2);
                            out.append(src.unicodeAt(cstart+1),offset,2);
                        }
                        for (int j=cpre;j<cpost;j++) {
                            out.append(src.unicodeAt(j),offset,3);
                        }
                    }
                    if (base!=xcpost) {
                        // xmpost <= xcpost only when the base search met a 0x08000000 character.
                        // Characters from there through xcpost get class 5 and are followed by the
                        // entry at lastpre.
                        if (xmpost<=xcpost) {
                            for (int j=xmpost;j<=xcpost;j++) {
                                out.append(src.unicodeAt(j),offset,5);
                            }
                            out.append(src.unicodeAt(lastpre),offset,3);
                            // Malayalam consonant + virama + RA: move the first of the
                            // last three output entries to the end
                            if (lastpre-1>=0 && lastpre+1<src.length()) {
                                // The test reads src around lastpre, and the bounds check keeps
                                // both neighbours inside src.
                                if (src.unicodeAt(lastpre)==0x0D4D && src.unicodeAt(lastpre+1)==0x0D30 && src.unicodeAt(lastpre-1)>=0x0D15 && src.unicodeAt(lastpre-1)<=0x0D39) {
                                    // out holds at least three entries here: the base group, at
                                    // least one class 5 entry and the lastpre entry, so length()-3
                                    // is not negative.
                                    out.swap(out.length()-3,out.length()-2);
                                    out.swap(out.length()-2,out.length()-1);
                                }
                            }
                        }
                        // mark lies after xcpost only if a character that is neither class 7 nor
                        // combining trails the last combining character. It is kept as class 6
                        // only when it is class 8.
                        if (xcpost<mark) {
                            if (isCategory8(categoryOf(src.unicodeAt(mark)))) out.append(src.unicodeAt(mark),offset,6);
                        }
                    }
                    if ((flagsOf(indic)&0x80000000)==0) {
                        if (mlist[3]!=0) out.append(mlist[3],cstart,3);
                    }
                    // Lower marks and the class 10 mark always come near the end, whatever the
                    // script flags.
                    if (mlist[4]!=0) out.append(mlist[4],cstart,3);
                    if (mlist[5]!=0) out.append(mlist[5],cstart,3);
                    if ((flagsOf(indic)&0x40000000)==0) {
                        if (xcpre==cstart+2) {
                            out.append(src.unicodeAt(cstart),offset,2);
                            out.append(src.unicodeAt(cstart+1),offset,2);
                        }
                        // The class 1 run between cpre and cpost is emitted here with class 3.
                        for (int j=cpre;j<cpost;j++) {
                            out.append(src.unicodeAt(j),offset,3);
                        }
                    }
                    // The trailing class 2 run keeps its original order and comes last.
                    for (int j=cpost;j<cend;j++) {
                        out.append(src.unicodeAt(j),offset,3);
                    }
                    break;
                }
                case 7: { // MATRA
                    // The cluster is this single matra, so mlist holds only its own parts. The
                    // left part goes before the circle and the rest after; a split matra with a
                    // left and a right part turns one character into three entries.
                    if (mlist[0]!=0) {
                        int dtrailing = atbeginning?1:3;
                        src.length();
                        out.append(mlist[0],cstart,dtrailing);
                    }
                    out.append(0x25CC,offset,3);
                    for (int m=1;m<=5;m++) {
                        if (mlist[m]!=0) out.append(mlist[m],cstart,3);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns true for a class 7 character so the backward scan keeps going; any other class stops
     * it. A split matra is broken into its parts from splitMatraTable, and each part is filed
     * under its own category, so one character can fill two or three slots.
     */
    private static boolean collectMarks(int[] marks, int unicode) {
        int flags = categoryOf(unicode);
        if (isCategory7(flags)) {
            if (hasSplitMatra(flags)) {
                char[] chars = splitMatraChars(unicode);
                for (int i=0;i<chars.length;i++) {
                    char c = chars[i];
                    recordMark(marks,categoryOf(c),c);
                }
            } else {
                recordMark(marks,flags,unicode);
            }
            return true;
        }
        return false;
    }

    /**
     * The slot comes from the first flag that matches, in this order: left, top, bottom, right,
     * lower, then class 10. A value matching none is dropped. Because collectMarks scans backward
     * and later writes overwrite, the character earliest in the text wins when two share a slot.
     */
    private static void recordMark(int[] marks,int flags,int value) {
                            if (isLeftMatraFlag(flags)) marks[0]=value;
                       else if (isTopMatraFlag(flags)) marks[1]=value;
                       else if (isBottomMatraFlag(flags)) marks[2]=value;
                       else if (isRightMatraFlag(flags)) marks[3]=value;
                       else if (isLowerMatraFlag(flags)) marks[4]=value;
                       else if (isCategory10(flags)) marks[5]=value;
    }

    private static final int[] blockSizes = new int[] { 2,3,2,2,3,3,3,4,3,3};

    // Map for every character in Indic Unicode
    private static final int[][] categoryTable =
    {
        {0, 1, 1, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483643, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -268435452, -2147483643, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, 0, 0, 6, 0, 8388615, 67108871, 8388615, 33554439,
            33554439, 33554439, 33554439, 16777223, 16777223, 16777223, 16777223, 8388615, 8388615, 8388615, 8388615, 8,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483643, -2147483643, -2147483643, -2147483643, -2147483643, -2147483643,
            -2147483643, -2147483643, 3, 3, 33554439, 33554439, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 1, 2, 2, 0, -2147483644, 3, 3, 3, 3, 3, 3, 3, 0, 0, -2147483644, 3, 0, 0, 3, 3, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, 0, -2147483644, -2147483644, -1879048188, -2147483644, -2147483644,
            -2013265916, -268435452, 0, -2147483644, 0, 0, 0, -2147483644, -2147483644, -2147483644, -2147483644, 0, 0,
            6, 0, 8388615, 67108871, 8388615, 33554439, 33554439, 33554439, 33554439, 0, 0, 67108871, 67108871, 0, 0,
            65543, 131079, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8388615, 0, 0, 0, 0, -2147483643, -2147483643, 0, -2147483643,
            3, 3, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483644, -2147483644, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 1, 1, 2, 0, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 3, 3, 0, 0, 3, 3, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, 0, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -1879048188, -1342177276,
            0, -2147483644, -2147483643, 0, -1879048188, -2147483643, 0, -2147483644, -1879048188, 0, 0, 6, 0, 8388615,
            67108871, 8388615, 33554439, 33554439, 0, 0, 0, 0, 16777223, 16777223, 0, 0, 16777223, 16777223, 8, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, -2147483643, -2147483643, -2147483643, -2147483644, 0, -2147483643, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, -2147483644, -2147483644, 0},
        {0, 1, 1, 2, 0, 3, 3, 3, 3, 3, 3, 3, 0, 3, 0, 3, 3, 3, 0, 3, 3, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, 0, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -268435452, 0,
            -2147483644, -2147483644, 0, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, 0, 0, 6, 0,
            8388615, 67108871, 8388615, 33554439, 33554439, 33554439, 33554439, 16777223, 0, 16777223, 16777223,
            8388615, 0, 8388615, 8388615, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 1, 2, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 3, 3, 0, 0, 3, 3, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -1879048188, -2147483644, -2147483644, -2147483644,
            -1879048188, 0, -2147483644, -2147483644, -1879048188, -1879048188, -1879048188, -2013265916, -805306364, 0,
            -1879048188, -1879048188, 0, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, 0, 0, 6, 0,
            8388615, 16777223, 8388615, 33554439, 33554439, 33554439, 0, 0, 0, 67108871, 65543, 0, 0, 131079, 196615, 8,
            0, 0, 0, 0, 0, 0, 0, 0, 16777223, 8388615, 0, 0, 0, 0, -2147483643, -2147483643, 0, -2147483643, 3, 3, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483644},
        {0, 0, 1, 2, 0, 3, 3, 3, 3, 3, 3, 0, 0, 0, 3, 3, 3, 0, 3, 3, 3, -2147483644, 0, 0, 0, -2147483644,
            -2147483644, 0, -2147483644, 0, -2147483644, -2147483644, 0, 0, 0, -2147483644, -2147483644, 0, 0, 0,
            -2147483644, -2147483644, -2147483644, 0, 0, 0, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, 0, -2147483644, -2147483644, -2147483644, 0, 0, 0, 0,
            8388615, 8388615, 16777223, 8388615, 8388615, 0, 0, 0, 67108871, 67108871, 67108871, 0, 65543, 131079,
            196615, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8388615, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0},
        {0, 2, 2, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 0, 3, 3, 3, 0, 3, 3, 3, -1879048188, -1879048188, -1879048188,
            -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188,
            -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188,
            -1879048188, 0, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188,
            -2147483644, -1879048188, -1879048188, 0, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188,
            0, 0, 0, 0, 16777223, 16777223, 16777223, 8388615, 8388615, 8388615, 8388615, 0, 16777223, 16777223, 65543,
            0, 16777223, 16777223, 16777223, 8, 0, 0, 0, 0, 0, 0, 0, 16777223, 33554439, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 2, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 3, 3, 0, 3, 3, 3, -1879048188, -1879048188, -1879048188,
            -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188,
            -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188,
            -1879048188, 0, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188, -805306364,
            -2147483644, -1879048188, -1879048188, 0, -1879048188, -1879048188, -1879048188, -1879048188, -1879048188,
            0, 0, 0, 0, 8388615, 16777223, 65543, 8388615, 8388615, 4194311, 4194311, 0, 16777223, 131079, 196615, 0,
            262151, 327687, 16777223, 8, 0, 0, 0, 0, 0, 0, 0, 4194311, 4194311, 0, 0, 0, 0, 0, 0, 0, -2147483644, 0, 3,
            3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 2, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 0, 3, 3, 3, 0, 3, 3, 3, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, 0, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2013265916, -2013265916,
            -2147483643, -1879048188, -2147483644, -2147483644, -2013265916, -2147483644, -2147483644, -2147483644,
            -2147483644, 0, 0, 0, 0, 8388615, 8388615, 8388615, 8388615, 8388615, 8388615, 0, 0, 67108871, 67108871,
            67108871, 0, 65543, 131079, 196615, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8388615, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 2, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, 0, -2147483644, -2147483644,
            -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, 0, -2147483644,
            0, 0, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, -2147483644, 0, 0, 0,
            10, 0, 0, 0, 0, 8388615, 8388615, 8388615, 16777223, 16777223, 33554439, 0, 33554439, 0, 8388615, 67108871,
            65543, 67108871, 131079, 196615, 262151, 8388615, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            8388615, 8388615, 0}
    };

    // Table for which Split Matra we talking about (an index)
    private static final char[][][] splitMatraTable =
    {
        {},
        { {'\u09C7','\u09BE'}, {'\u09C7','\u09D7'}}, // Bengali
        {},
        {},
        { {'\u0B47','\u0B56'}, {'\u0B47','\u0B3E'}, {'\u0B47', '\u0B57'}}, // Oriya
        { {'\u0BC6','\u0BBE'}, {'\u0BC7','\u0BBE'}, {'\u0BC6', '\u0BD7'}}, // Tamil
        { {'\u0C46','\u0C56'}}, // Telugu
        { {'\u0CBF','\u0CD5'}, {'\u0CC6','\u0CD5'}, {'\u0CC6', '\u0CD6'}, {'\u0CC6','\u0CC2'}, {'\u0CC6','\u0CC2','\u0CD5'}}, // Kannada
        { {'\u0D46','\u0D3E'}, {'\u0D47','\u0D3E'}, {'\u0D46', '\u0D57'}}, // Malayalam
        { {'\u0DD9','\u0DCA'}, {'\u0DD9','\u0DCF'}, {'\u0DD9','\u0DCF','\u0DCA'}, {'\u0DD9', '\u0DDF'}} // Sinhala
    };

    // Row is state, column is charclass
    private static final int[][] stateTable =
    {
        {1, 1, 1, 5, 3, 2, 1, 1, 1, 1, 1},
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {-1, 6, 1, -1, -1, -1, -1, 5, 4, -1, -1},
        {-1, 6, 1, -1, -1, -1, 2, 5, 4, 10, 9},
        {-1, -1, -1, -1, 3, 2, -1, -1, -1, 8, -1},
        {-1, 6, 1, -1, -1, -1, -1, 5, -1, -1, -1},
        {-1, 7, 1, -1, -1, -1, -1, -1, -1, -1, -1},
        {-1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, 3, 2, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, 8, -1},
        {-1, -1, -1, -1, -1, -1, -1, -1, 8, -1, 8}
    };

    // Flags for each script, indexed by blockOf()
    private static final int[] categoryFlags =
    {
        0x20007FFF,
        0x40007FFF,
        0x00007FFF,
        0x00007FFF,
        0x40007FFF,
        0x10007FFF,
        0x80000003,
        0x80000003,
        0x18007FFF,
        0x18007FFF
    };

    /**
     * Gives the 128-character block index, 0 to 9. For example, U+0995 gives (0x95) >> 7 = 1;
     * anything outside the range gives -1.
     */
    private static final int blockOf(int unicode){
        return unicode >= 0x0900 && unicode < 0x0E00 ? (unicode-0x0900) >> 7: -1;
    }

    // Get Unicode category
    private static final int categoryOf(int unicode){
        // ZWJ is class 9 with the C_COMBINE bit set, so isCombining is true for it; ZWNJ is class
        // 9 without that bit.
        if (unicode == 0x200D) return 0x80000009; // ZWJ
        if (unicode == 0x200C) return 9; // ZWNJ
        if (unicode < 0x0900 || unicode >= 0x0E00) return 0;
        // The row is the block index and the column is the low 7 bits. U+0D4D, for example, reads
        // row 8, column 0x4D.
        int[] block = categoryTable[(unicode - 0x0900) >> 7];
        unicode &= 0x7F;
        // Rows shorter than 128 entries read as 0 past their end.
        return unicode >= block.length ? 0 : block[unicode];
    }

    private static final int flagsOf(int index) {
        // A negative block yields 0: no script bits set and a post-base cap of 0.
        return index < 0 ? 0 : categoryFlags[index];
    }
    /**
     * Runs the stateTable automaton from state 0 and returns the index of the first character
     * outside the cluster. Classes 4, 8, 4, 7 followed by 4 move through states 3, 4, 3, 5 and
     * then hit -1, giving a four-character cluster. The class must be below 11 to index the table.
     */
    private static int clusterEnd(ShapeBuffer buffer, int n) {
        int endstate = 0;
        while(n<buffer.length()) {
            int charClass = categoryOf(buffer.unicodeAt(n));
            endstate = stateTable[endstate][charClass&0xFFFF];
            if (endstate<0) break;
            n++;
        }
        return n;
    }

    private static final char[] splitMatraChars(int unicode){
        // Bits 16–19 hold a 1-based index into the block's row of splitMatraTable; 0 means the
        // character has no parts.
        int matra = (categoryOf(unicode) & 0xF0000) >> 16;
        if (matra==0) throw new IllegalArgumentException("U+"+Integer.toHexString(unicode)+" has no Split Matra");
        int block = blockOf(unicode);
        // Returns the table's own array rather than a copy, so callers must only read it.
        return splitMatraTable[block][matra-1];
    }

    /**
     * This and the following predicates test either the class in the low 16 bits or a single flag
     * bit in the high bits.
     */
    private static final boolean isPreBaseVowel(int category){
        return (category&0xFFFF) == 1;
    }

    private static final boolean isPreBaseMatra(int category){
        return (category&0xFFFF) == 2;
    }

    private static final boolean isCombining(int category){
        return (category&C_COMBINE) != 0;
    }

    private static final boolean isSplitMatra(int category){
        return (category&C_SPLIT__MATRA) != 0;
    }

    private static final boolean isCategory6(int category) {
        return (category&0xFFFF) == 6;
    }

    private static final boolean isCategory8(int category) {
        return (category&0xFFFF) == 8;
    }

    private static final boolean isCategory10(int category) {
        return (category&0xFFFF) == 10;
    }

    private static final boolean hasFlag20000000(int category) {
        return (category&0x20000000) != 0;
    }

    private static final boolean isCategory7(int category){
        return (category&0xFFFF) == 7;
    }

    private static final boolean hasSplitMatra(int category){
        return (category&0xF0000) != 0;
    }

    private static final boolean isLeftMatraFlag(int category){
        return (category&C_MATRA__LEFT) != 0;
    }

    private static final boolean isTopMatraFlag(int category){
        return (category&C_MATRA__TOP) != 0;
    }

    private static final boolean isBottomMatraFlag(int category){
        return (category&C_MATRA__BOTTOM) != 0;
    }

    private static final boolean isRightMatraFlag(int category){
        return (category&C_MATRA__RIGHT) != 0;
    }

    private static final boolean isLowerMatraFlag(int category){
        return (category&C_MATRA__LOWER) != 0;
    }

    /**
     * True when either the 0x08000000 or the 0x10000000 bit is set, which are the two bits the
     * base search acts on.
     */
    private static final boolean hasMatraMask(int category){
        return (category&0x18000000) != 0;
    }

    private static final boolean hasFlag8000000(int category){
        return (category&0x08000000) != 0;
    }

    private static final boolean hasFlag10000000(int category){
        return (category&0x10000000) != 0;
    }

    // CONSTANTS
    private static final int C_COMBINE = 0x80000000;
    /**
     * The C_MATRA__ bits choose a mark's slot in recordMark, checked from left down to lower.
     */
    private static final int C_SPLIT__MATRA = 0x40000000;
    private static final int C_MATRA__LEFT = 0x04000000; //matra LEFT
    private static final int C_MATRA__TOP = 0x02000000; //matra TOP
    private static final int C_MATRA__BOTTOM = 0x01000000; //matra BOTTOM
    private static final int C_MATRA__RIGHT = 0x00800000; //matra RIGHT
    private static final int C_MATRA__LOWER = 0x00400000; //MATRA LOWER

    /**
     * Packs each entry into a long: the code point in bits 0–31, the class in bits 32–35 and the
     * source index from bit 36 up.
     */
    private static class ShapeBuffer {
        private long[] values;
        private int count;

        /**
         * Entries copied in this way carry class 0 and index 0.
         */
        ShapeBuffer(int[] ints, int offset, int length) {
            this(length);
            for (int i=0;i<length;i++)
                values[i] = ints[offset+i];
            count = length;
        }

        ShapeBuffer(char[] chars, int offset, int length) {
            this(length);
            for (int i=0;i<length;i++)
                values[i] = chars[offset+i];
            count = length;
        }

        /**
         * Creates an empty buffer with room for length entries; count starts at 0.
         */
        ShapeBuffer(int length) {
            values = new long[length];
        }

        void append(int uc, int si, int cl) {
            // The class must fit the 4 bits that classAt reads back.
            if (cl<0 || cl>15) throw new IllegalArgumentException("0<class<16");
            if (count==values.length) {
                // Grows the array by half its current size. For example, a full 12-slot array
                // becomes 18.
                long[] newvalues = new long[count+(count>>1)];
                System.arraycopy(values,0,newvalues,0,count);
                values = newvalues;
            }
            // For example, append(0x25CC, 5, 3) stores 0x25CC + (3L << 32) + (5L << 36).
            values[count++] = uc + ((long)cl<<32) + ((long)si<<36);
        }
        private long valueAt(int n) {
            // Checks n against count rather than the array length, so unused capacity cannot be
            // read.
            if (n>=count || n<0) throw new ArrayIndexOutOfBoundsException();
            return values[n];
        }
        int unicodeAt(int n) {
            return (int)valueAt(n);
        }
        int classAt(int n) {
            return (int)(valueAt(n)>>32)&0xF;
        }
        int indexAt(int n) {
            return (int)(valueAt(n)>>36);
        }
        /**
         * Indexes the array directly, so callers must pass indexes below count.
         */
        void swap(int m, int n) {
            long t = values[m];
            values[m] = values[n];
            values[n] = t;
        }

        int length() { return count; }
    }
}
