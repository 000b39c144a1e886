package org.galteza.pdf2;

import java.util.Locale;

/**
 * Splits text into runs no wider than a given width, breaking only where LineBreaker allows.
 */
final class TextSegmenter {

    private float charWidths[];
    private float charAdjust[];
    private char[] text;
    private char[] chars;
    private int segmentLength;
    private int offset;
    private int baseOffset;
    private int count;
    private float remainingWidth;

    // Optimisation for measureRun()
    private float runWidth;
    private int runStart;
    private int runOffset;
    
    TextSegmenter(char text[], int offset, int length, PDFStyle style, Locale locale) {
        baseOffset=offset;
        count=length;
        this.text=chars=text;
        segmentLength=0;
        this.offset=0;
        runStart=-1;
        charWidths=new float[length];
        charAdjust=new float[length];
        // Per-character widths and adjustments are indexed from 0 relative to baseOffset.
        remainingWidth=style.getTextWidths(text, baseOffset, length, charWidths, charAdjust);
    }

    /**
     * Return the characters of the entire string
     */
    char[] getChars() {
        return text;
    }

    /**
     * Return the offset of the current character run, relative to getChars()
     */
    int getOffset() {
        return offset+baseOffset;
    }
    
    /**
     * Return the length of the current character run
     */
    int getLength() {
        return segmentLength;
    }

    
    /**
     * Run width is the sum of the character widths plus the adjustment between neighbours, with
     * none after the last. Widths 5,6,7 with adjustments of 1 give 20.
     */
    private float measureRun(char chars[], int offset, int length) {
        float width=0;
        // The cache is reused only when the run starts at the same offset and is longer than the
        // one measured last.
        if (runStart==offset && runOffset<length) {
            // Extending the last measured run: reuse its cached
            // width and only measure the characters added since.
            offset+=runOffset;
            length-=runOffset;
            runOffset+=length;
            width=runWidth+charAdjust[offset-1];
        } else {
            // Reset the cache
            runStart=offset;
            runOffset=length;
        }
        int i=offset-1, j=length+i;
        while (++i<j)
            width+=charWidths[i]+charAdjust[i];
        width+=charWidths[i];
        return (runWidth=width);
    }
    
    /**
     * Returns false once the text is used up. The first break chunk is always taken even when it
     * is wider than maxWidth, so every call makes progress.
     */
    boolean nextSegment(float maxWidth) {
        offset+=segmentLength;
        if (offset==count)
            return false;

        segmentLength=0;
        segmentLength+=breakLength(offset+segmentLength);
        float width=measureRun(chars, offset, segmentLength);
        float lastOk=width;
        int next=0;
        int length=segmentLength;
        while (width<=maxWidth) {
            lastOk=width;
            length+=next;
            segmentLength=length;
            if (offset+length==count)
                break;
            next=breakLength(offset+length);
            width=measureRun(chars, offset, length+next);
        }
        remainingWidth-=lastOk;
        return true;
    }

    // Number of characters from start up to the next break opportunity
    private int breakLength(int start) {
        char c1=chars[baseOffset+start],c2;
        int i=start+1;
        while (i<count) {
            c2=c1;
            c1=chars[baseOffset+i];
            if (LineBreaker.canBreak(c2, c1))
                break;
            i++;
        }
        i-=start;
        return i;
    }
}
