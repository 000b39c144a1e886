/*
 * Computes the visual order of a window of GlyphChar entries by the Unicode Bidirectional
 * Algorithm and swaps mirrored characters for their paired glyphs. needsBidi is a quick static
 * test. The constructor scans the window once, recording which directionality types occur and
 * counting explicit embedding, override and pop marks. applyBidi then either reverses the whole
 * window or runs the explicit-level rules, removes the marks, resolves weak types, neutrals and
 * implicit levels for each run of equal level, and reverses runs by level into visualOrder. The
 * private helpers all share the types, levels and visualOrder arrays that applyBidi allocates, so
 * getChar and applyOrder work only after applyBidi has run.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.util.BitSet;
import java.util.Locale;

/**
 * Reorders characters according to the Unicode Bidirectional Algorithm (UAX #9).
 */

final class BidiReorderer {

    /**
     * Per-character directionality type, embedding level and visual-to-logical index, all
     * allocated by applyBidi; types and levels are indexed from 0 while chars is read at i+offset,
     * and visualOrder[i] is the logical index shown at visual position i.
     */
    private int[] types, levels, visualOrder;
    private GlyphChar[] chars;
    /**
     * Start with the caller's array and window; once explicit marks are removed, chars becomes a
     * compacted copy, offset becomes 0 and length shrinks by explicitCount.
     */
    private int offset, length;
    /**
     * The constructor sets it to 1 or 0 and every applyBidi call overwrites it with 2, 3 or 4, so
     * the value 1 is visible only before applyBidi runs.
     */
    private int baseLevel;
    /**
     * Number of embedding, override and pop characters; it decides whether rules X1-X8 run and how
     * many slots the compacted arrays lose.
     */
    private int explicitCount;
    /**
     * Indexed by the Character.DIRECTIONALITY_ constant of each type seen in the window; BitSet
     * grows if a higher constant appears.
     */
    private final BitSet presentTypes = new BitSet(20);

    /**
     * Returns true if any of the <code>len</code> characters from <code>start</code> is a right-to-left
     * character or an explicit embedding, override or pop character
     */
    static final boolean needsBidi(GlyphChar[] chars, int start, int len) {
        // Returns at the first match, so at most len lookups are made; European or Arabic numbers
        // alone do not count, since neither is listed.
        for (int i=0; i < len; i++) {
            int type = Character.getDirectionality(chars[i+start].uni);
            if (type==Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                type==Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                type==Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                type==Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE ||
                type==Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE ||
                type==Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
                type==Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pass in an array of chars. Only the <code>len</code> characters
     * from <code>start</code> will be processed.
     */

    BidiReorderer(GlyphChar[] chars, int start, int len) {
        this.chars = chars;
        offset = start;
        length = len;
        // Recording every type present lets applyBidi choose between plain reversal and the full
        // algorithm without looking at the characters again.
        for (int i=0; i < len;i++) {
            int type = Character.getDirectionality(chars[i+start].uni);
            presentTypes.set(type);
            if (type==Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                type==Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE ||
                type==Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
                type==Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE ||
                type==Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT) {
                explicitCount++;
            }
        }
        // Example: Latin text with digits gives 1, since there is nothing to reorder; one Hebrew
        // letter or any explicit mark gives 0.
        if (explicitCount==0 && !presentTypes.get(Character.DIRECTIONALITY_RIGHT_TO_LEFT) && !presentTypes.get(Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)) {
            baseLevel = 1;
        }
        else {
            baseLevel = 0;
        }

    }

    /**
     * Returns the processing state: 1 if there is no right-to-left or explicit text, 0 if reordering
     * may be needed, 2 if the text was simply reversed and 3 or 4 if the full algorithm was applied
     */
    int getBaseLevel() {
        return baseLevel;
    }

    /**
     * After explicit marks are removed by applyBidi this is the shortened count, which is the
     * range getChar accepts.
     */
    int getLength() {
        return length;
    }

    GlyphChar getChar(int i) {
        // Valid only after applyBidi, which allocates visualOrder; i is a visual position from 0
        // to getLength()-1 and is mapped to its logical character.
        return chars[visualOrder[i]+offset];
    }

    void applyOrder() {
        // The copy is needed because the loop overwrites the same slots it reads from. The result
        // lands in whichever array chars holds now, which after explicit marks are removed is the
        // compacted copy.
        GlyphChar[] charscpy = new GlyphChar[length];
        System.arraycopy(chars, offset, charscpy, 0, length);
        for (int i=0; i < length; i++) {
            chars[i+offset] = charscpy[visualOrder[i]];
        }
    }

    /**
     * Entry point after construction: fills types, levels and visualOrder for the window; font is
     * used only to fetch glyphs for mirrored characters placed right-to-left.
     */
    void applyBidi(Locale locale, PDFFont font) throws CharConversionException {

        // visualOrder starts as the identity and keeps its first size even if length shrinks
        // later; all later loops stop at length.
        visualOrder = new int[length];
        levels = new int[length];
        this.types = new int[length];
        for (int i=0; i < length; i++) {
            visualOrder[i] = i;
        }

        // Explicit formatting, left-to-right text or numbers need the full algorithm;
        // anything else is simply reversed
        if (explicitCount > 0 || presentTypes.get(Character.DIRECTIONALITY_ARABIC_NUMBER) || presentTypes.get(Character.DIRECTIONALITY_LEFT_TO_RIGHT) || presentTypes.get(Character.DIRECTIONALITY_EUROPEAN_NUMBER)) {
            int paragraphLevel;
            String language = locale.getLanguage();
            // Only these language codes start the paragraph at the odd, right-to-left level 1;
            // every other locale starts at level 0.
            if (language.equals("ar") || language.equals("ur") || language.equals("he") || language.equals("iw") || language.equals("ji") || language.equals("yi") || language.equals("ui")) {
                paragraphLevel = 1;
            }
            else {
                paragraphLevel = 0;
            }
    
            for (int i=0; i < length; i++) {
                // levels all begin at the paragraph level and are changed later only by
                // applyLevels and adjustLevels.
                types[i] = Character.getDirectionality(chars[i+offset].uni);
                levels[i] = paragraphLevel;
            }
    
            baseLevel = 3;
    
            // Step 1 - apply rules X1-X8 to set up levels ...
            if (explicitCount > 0) {
                applyLevels(paragraphLevel);
    
                // ... and delete all the foo_EMBEDDING and foo_OVERRIDE characters
                GlyphChar[] chars1 = new GlyphChar[length - explicitCount];
                int[] types1 = new int[length - explicitCount];
                int[] levels1 = new int[length - explicitCount];
                int pos = 0;
                for (int i=0; i < length; i++) {
                    // The directionality is asked again because applyLevels may have rewritten
                    // types[i] of a mark inside an override to L or R, so only the character
                    // itself tells which entries to drop.
                    int dir = Character.getDirectionality(chars[i+offset].uni);
                    if (!(dir==Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                          dir==Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE ||
                          dir==Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
                          dir==Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE ||
                       dir==Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT)) {
                        chars1[pos] = chars[i+offset];
                        types1[pos] = types[i];
                        levels1[pos++] = levels[i];
                    }
                }
                // From here on the instance works on the compacted copy, so getChar, getLength and
                // applyOrder all see the sequence without the marks.
                chars = chars1;
                offset = 0;
                types = types1;
                levels = levels1;
                length -= explicitCount;
                baseLevel = 4;
            }
    
            // 3.3.3 Resolving Weak Types
            // 3.3.4 Resolving Neutral Types
            // 3.3.5 Resolving Implicit Levels
            int sor;
            int prevLevel = paragraphLevel;
            for (int i0=0; i0 < length;) {
                int level = levels[i0];
                // sor and eor take the higher of the two neighbouring levels reduced to parity,
                // which equals DIRECTIONALITY_LEFT_TO_RIGHT (0) or DIRECTIONALITY_RIGHT_TO_LEFT
                // (1), so the helpers compare them with types directly. Example with levels
                // 0,0,1,1,0 at paragraph level 0: the three runs get sor/eor of L/R, R/R and R/L.
                sor = parityLevel(level>prevLevel?level:prevLevel);
    
                int i=i0+1;
                while (i < length && levels[i]==level) {
                    i++;
                }
                int nextLevel = i<length?levels[i]:paragraphLevel;
                int eor = parityLevel(nextLevel>level?nextLevel:level);
    
                // The order matters: neutrals need the weak types already resolved, and level
                // adjustment needs the neutrals already turned into L or R.
                resolveTypes(i0, i, level, sor, eor);
                resolveNeutrals(i0, i, level, sor, eor);
                adjustLevels(i0, i, level, sor, eor);
    
                prevLevel = level;
                i0 = i;
            }
    
            // Runs only after every level run is resolved, since the reversal compares levels
            // across run boundaries.
            reverseRuns(font);
        }
        else {
            // No L, EN, AN or explicit marks: every character is treated as right-to-left, so each
            // is flagged, the window is reversed and mirrored characters are swapped for the
            // font's glyph of their pair. Example: length 4 gives visualOrder 3,2,1,0.
            for (int i=0; i < length; i++) {
                chars[i+offset].setFlagged(true);
                visualOrder[i] = length-i-1;
                int unic = chars[i+offset].uni;
                int mirc = mirrorOf(unic);
                if (unic!=mirc) {
                    chars[i+offset] = font.getGlyph(mirc);
                }
            }
            baseLevel = 2;
        }
    
    }

    /**
     * Half-open range: index from is rewritten, index to is not.
     */
    private void setTypeRange(int from, int to, int newtype) {
        for (int i=from; i < to; i++) {
            types[i] = newtype;
        }
    }

    /**
     * The result doubles as a strong type because DIRECTIONALITY_LEFT_TO_RIGHT is 0 and
     * DIRECTIONALITY_RIGHT_TO_LEFT is 1; level 3 gives 1, that is R.
     */
    private static final int parityLevel(int level) {
        return (level&1)==1?1:0;
    }

    /**
     * Returns the first index from start up to stop whose type is none of reject, or stop if all
     * are rejected; callers use it as the exclusive end of a run beginning at start.
     */
    private int indexOfTypeNotIn(int start, final int stop, final int[] reject) {
        for (int i=start-1; ++i<stop; ) {
            int t = types[i];
            boolean ok = true;
            for (int j=0; j < reject.length && ok; j++) {
                ok = t!=reject[j];
            }
            if (ok) {
                return i;
            }
        }
        return stop;
    }

    private void applyLevels(int paragraphLevel) {
        // computeLevels packs an override flag into bit 7 of each level; this strips it and, for
        // flagged characters, replaces the type with L or R. Example: 0x81 becomes level 1 with
        // type R.
        byte[] logicalLevels = computeLevels((byte)paragraphLevel);
        for (int i=0; i < length; i++) {
            byte v = logicalLevels[i];
            if ((v&0x80)!=0) {
                // Override: the character takes the direction of the embedding level
                v = (byte)(v & 0x7f);
                types[i] = parityLevel(v);    // Could possibly set this only once per run?
            }
            levels[i] = (byte)v;
        }
    }

    private byte[] computeLevels(byte paragraphLevel) {

        // One pass keeps the current embedding level and the value written for each character; a
        // push saves the previous value with its override bit, so a pop restores both level and
        // override state.
        int i, ix = length;
        byte[] result = new byte[ix];
        // Each push raises the level by at least one and only levels below 62 are pushed, so
        // starting from 0 at most 61 entries are ever stored.
        byte[] stack = new byte[62]; // Maximum depth is 62
        int stackPointer = 0;

        // Counts of refused pushes, so the same number of later pops is absorbed instead of
        // popping a valid level.
        int overflowIsolatesCount = 0;
        int overflowEmbeddingCount = 0;

        byte currentEmbedding = paragraphLevel;
        byte currentValue = currentEmbedding;

        for (i=0; i < ix; i++) {

            // Each character first gets the value in force before it; only a successful push
            // overwrites its own entry, so a pop character keeps the level of the embedding it
            // closes.
            result[i] = currentValue;

            switch (types[i]) {
                case Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR:
                    // A paragraph separator resets all embeddings
                    stackPointer = 0;
                    overflowEmbeddingCount = 0;
                    overflowIsolatesCount = 0;
                    currentEmbedding = paragraphLevel;
                    currentValue = paragraphLevel;
                    result[i] = paragraphLevel;
                    break;
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    /*
                    X2-X5. Explicit Embeddings and Overrides
                    Each embedding or override pushes the next odd (right-to-left) or even (left-to-right) level,
                    if it is below 62. Otherwise the overflow is counted so the matching pops can be ignored.
                    Overrides are marked by setting the top bit of the level.
                    */
                    if (overflowEmbeddingCount==0) {
                        byte newLevel;
                        if (types[i]==Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING || types[i]==Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                            // Next odd level above the current one: 0 gives 1, 1 gives 3, 2 gives
                            // 3.
                            newLevel = (byte)((currentEmbedding+1)|1);
                        }
                        else {
                            // Next even level above the current one: 0 gives 2, 1 gives 2, 2 gives
                            // 4.
                            newLevel = (byte)((currentEmbedding+2)&~1);
                        }
                        if (newLevel<62) {
                            // Valid - push if we have space
                            stack[stackPointer++] = currentValue;
                            currentEmbedding = newLevel;
                            if (types[i]==Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE || types[i]==Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                                currentValue = (byte)(newLevel | 0x80);
                            }
                            else {
                                currentValue = (byte)(newLevel);
                            }
                            result[i] = currentValue;
                        }
                        else if (currentEmbedding==60) {
                            // At level 60 only a left-to-right push overflows, to 62; it is
                            // counted apart because a later right-to-left push to 61 still
                            // succeeds and must be popped before this count is used.
                            overflowIsolatesCount++;
                        }
                        else {
                            // Any other refused push, such as either kind at level 61.
                            overflowEmbeddingCount++;
                        }
                    }
                    else {
                        // Once a push has overflowed, every further push is refused and counted,
                        // keeping pops matched.
                        overflowEmbeddingCount++;
                    }
                    break;
                case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                    // Pops consume refused pushes first, then the level-60 count unless the level
                    // is 61, then the stack; with none of these the pop is ignored. Example at 60:
                    // LRE is counted, RLE pushes 61, then the first PDF pops back to 60 and the
                    // second clears the count.
                    if (overflowEmbeddingCount > 0) {
                        overflowEmbeddingCount--;
                    }
                    else if (overflowIsolatesCount > 0 && currentEmbedding!=61) {
                        overflowIsolatesCount--;
                    }
                    else if (stackPointer > 0) {
                        stackPointer--;
                        currentValue = stack[stackPointer];
                        // The stored value may carry the override bit; the mask recovers the plain
                        // level.
                        currentEmbedding = (byte)(currentValue&0x7f);
                    }
            }
        }

        return result;
    }

    /**
     * Applies weak rules W1-W7 in place over types from start to stop, one full pass per rule
     * since each reads what the previous one left; sor and eor serve as the types just outside the
     * run.
     */
    private void resolveTypes(final int start, final int stop, final int level, final int sor, final int eor) {

        // W1 - non-spacing marks take the type of the previous character
        int prev = sor;
        for (int i=start; i < stop; i++) {
            int t = types[i];
            if (t==Character.DIRECTIONALITY_NONSPACING_MARK) {
                types[i] = prev;
            }
            else {
                prev = t;
            }
        }

        // W2 - change NUMBERs according to previous STRONG
        for (int i=start; i < stop; i++) {
            if (types[i]==Character.DIRECTIONALITY_EUROPEAN_NUMBER) {
                // Searches back only to start; with no strong type found the number stays
                // European, as sor is L or R and would not change it either.
                for (int j=i-1; j >= start; j--) {
                    int t = types[j];
                    if (t==Character.DIRECTIONALITY_RIGHT_TO_LEFT || t==Character.DIRECTIONALITY_LEFT_TO_RIGHT || t==Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        if (t==Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                            types[i] = Character.DIRECTIONALITY_ARABIC_NUMBER;
                        }
                        break;
                    }
                }
            }
        }

        // W3 - change ARABIC_LETTERs to RIGHT_TO_LEFT
        for (int i=start; i < stop; i++) {
            if (types[i]==Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                types[i] = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
            }
        }

        // W4 - resolve single separators between numbers
        for (int i=start+1; i < stop-1; i++) {
            // The bounds skip the first and last positions, which lack a neighbour inside the run.
            // Example: 1,5 as EN CS EN becomes EN EN EN; a separator between Arabic numbers
            // changes only if it is a common separator.
            if (types[i]==Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR || types[i]==Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR) {
                int prevT = types[i-1];
                int nextT = types[i+1];
                if (prevT==Character.DIRECTIONALITY_EUROPEAN_NUMBER && nextT==Character.DIRECTIONALITY_EUROPEAN_NUMBER) {
                    types[i] = Character.DIRECTIONALITY_EUROPEAN_NUMBER;
                }
                else if (types[i]==Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR) {
                    if (prevT==Character.DIRECTIONALITY_ARABIC_NUMBER && nextT==Character.DIRECTIONALITY_ARABIC_NUMBER) {
                        types[i] = Character.DIRECTIONALITY_ARABIC_NUMBER;
                    }
                }
            }
        }

        // W5 - Resolve runs of European Number Terminators and European Numbers. W5 applies in two
        // directions !
        for (int i=start; i < stop; i++) {
            if (types[i]==Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR) {
                final int from = i;
                // to ends the terminator run. Example: $5 as ET EN turns the $ into EN from the
                // following side, and 5% does so from the preceding side; sor and eor are L or R,
                // never EN, so they never trigger it.
                final int to = indexOfTypeNotIn(from, stop, new int[] { Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR });
                int prevT = from==start?sor:types[from-1];
                if (prevT!=Character.DIRECTIONALITY_EUROPEAN_NUMBER) {
                    prevT = to==stop?eor:types[to];
                }
                if (prevT==Character.DIRECTIONALITY_EUROPEAN_NUMBER) {
                    setTypeRange(from, to, Character.DIRECTIONALITY_EUROPEAN_NUMBER);
                }
                // Jumping to to and then the loop's i++ skips types[to], which is not a
                // terminator.
                i = to;
            }
        }

        // W6 - replace any remaining separators with ON
        for (int i=start; i < stop; i++) {
            int t = types[i];
            if (t==Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR || t==Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR || t==Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR) {
                types[i] = Character.DIRECTIONALITY_OTHER_NEUTRALS;
            }
        }

        // W7 - replace EUROPEAN_NUMBER with LEFT_TO_RIGHT if the previous strong type is LEFT_TO_RIGHT
        for (int i=start; i < stop; i++) {
            if (types[i]==Character.DIRECTIONALITY_EUROPEAN_NUMBER) {

                // sor applies when no L or R precedes within the run; after W3 no AL remains, so L
                // and R are the only strong types to look for.
                int prevT = sor;
                for (int j=i-1; j >= start; j--) {
                    int t = types[j];
                    if (t==Character.DIRECTIONALITY_LEFT_TO_RIGHT || t==Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                        prevT = t;
                        break;
                    }
                }
                if (prevT==Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    types[i] = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                }
            }
        }

    }

    private void resolveNeutrals(int i, int ix, int level, int sor, int eor) {

        final int start = i;
        // Must list the same types as the test below, so indexOfTypeNotIn ends the run at the
        // first non-neutral.
        final int neutralsList[] = new int[] {
            Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR,
            Character.DIRECTIONALITY_SEGMENT_SEPARATOR,
            Character.DIRECTIONALITY_WHITESPACE,
            Character.DIRECTIONALITY_OTHER_NEUTRALS
        };

        while (i < ix) {

            int t = types[i];

            // N1, N2 - a run of neutrals takes the surrounding direction if both sides agree,
            // otherwise the embedding direction
            if (t==Character.DIRECTIONALITY_WHITESPACE || t==Character.DIRECTIONALITY_OTHER_NEUTRALS || t==Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR || t==Character.DIRECTIONALITY_SEGMENT_SEPARATOR) {

                // Holds the index just past the neutral run, not a count.
                int runLength = indexOfTypeNotIn(i, ix, neutralsList);
                int prevT = i==start?sor:types[i-1];
                // Numbers count as right-to-left on both sides of a neutral run.
                if (prevT==Character.DIRECTIONALITY_ARABIC_NUMBER) {
                    prevT = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                }
                else if (prevT==Character.DIRECTIONALITY_EUROPEAN_NUMBER) {
                    prevT = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                }

                int nextT = runLength==ix?eor:types[runLength];
                if (nextT==Character.DIRECTIONALITY_ARABIC_NUMBER) {
                    nextT = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                }
                else if (nextT==Character.DIRECTIONALITY_EUROPEAN_NUMBER) {
                    nextT = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                }
                // Example at level 0: R WS R gives R for the space, while R WS L disagree, so the
                // space takes parityLevel(0), that is L.
                if (prevT==nextT) {
                    t = prevT;
                }
                else {
                    t = parityLevel(level);
                }

                setTypeRange(i, runLength, t);
                i = runLength;
            }
            else {
                i++;
            }
        }
    }

    private void adjustLevels(int i, int ix, int level, int sor, int eor) {

        // Even level: L unchanged, R up one, anything else such as EN or AN up two; odd level: all
        // but R up one. Example at level 0: an Arabic number goes to 2, so after both reversals in
        // reverseRuns its digits keep left-to-right order inside right-to-left text at 1.
        if ((level & 1)==0) {
            while (i < ix) {
                int t = types[i];
                if (t==Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                }
                else if (t==Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                    levels[i] = levels[i]+1;
                }
                else {
                    levels[i] = levels[i]+2;
                }
                i++;
            }
        }
        else {
            while (i < ix) {
                int t = types[i];
                if (t!=Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                    levels[i] = levels[i]+1;
                }
                i++;
            }
        }

    }

    private void reverseRuns(PDFFont font) throws CharConversionException {
        // Rule L2 - reverse sequences of levels greater than or equal to n
        int max = 0, min = 63;
        // One pass finds the highest level and the lowest odd level, flags right-to-left
        // characters and swaps mirrored ones for the font's glyph of their pair. With no odd
        // level, min stays 63, above every even level, and nothing is reversed.
        for (int i=0; i < length; i++) {
            int L = levels[i];
            if (L > max) {
                max = L;
            }
            if ((L&1)!=0 && L < min) {
                min = L;
            }
            chars[i+offset].setFlagged((types[i]==Character.DIRECTIONALITY_RIGHT_TO_LEFT));
            if (types[i]==Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                int unic = chars[i+offset].uni;
                int mirc = mirrorOf(unic);
                if (unic!=mirc) {
                    chars[i+offset] = font.getGlyph(mirc);
                }
            }
        }
        // Reverses from the highest level down, so nested runs flip once per level they reach.
        // Example levels 0,1,1,2,2,0: at 2 positions 3-4 swap giving 0,1,2,4,3,5; at 1 positions
        // 1-4 reverse giving 0,3,4,2,1,5. levels stays in logical order, which works because each
        // run at a lower level contains whole runs of the higher one.
        for (int L=max; L>=min; --L) {
            for (int i=0; i < length; i++) {
                if (levels[i] >= L) {
                    int s = i;
                    int e = i+1;
                    while (e < length && levels[e] >= L) {
                        e++;
                    }
                    int next = e;
                    --e;
                    while (s<e) {
                        int t = visualOrder[s];
                        visualOrder[s] = visualOrder[e];
                        visualOrder[e] = t;
                        s++;
                        e--;
                    }
                    // The loop's i++ then skips next, whose level is below L or which is length.
                    i = next;
                }
            }
        }
    }

    private static int mirrorOf(final int ch) {
        // Character.isMirrored filters first so most characters skip the search. The table holds
        // key and value pairs, so h starts at the last pair index and mirrors[mid*2] is a key; a
        // mirrored character with no entry maps to itself.
        if (Character.isMirrored(ch)) {
            final int[] mirrors = MIRROR_PAIRS;
            int l = 0, h = mirrors.length/2-1;
            while (l <=h) {
                int mid = (l+h) >>> 1;
                int k = mirrors[mid*2];
                if (k < ch) {
                    l = mid+1;
                }
                else if (k > ch) {
                    h = mid-1;
                }
                else {
                    return mirrors[mid*2+1];
                }
            }
            return ch;
        }
        else {
            return ch;
        }
    }

    /**
     * Flat list read in pairs, each even index a code point and the next its replacement; the
     * length must stay even and the keys ascending for the binary search in mirrorOf.
     */
    private static final int[] MIRROR_PAIRS = {
        0x0028, 0x0029, 0x0029, 0x0028, 0x003c, 0x003e, 0x003e, 0x003c, 0x005b, 0x005d, 0x005d, 0x005b, 0x007b, 0x007d, 0x007d, 0x007b, 0x00ab, 0x00bb, 0x00bb, 0x00ab, 
        0x0f3a, 0x0f3b, 0x0f3b, 0x0f3a, 0x0f3c, 0x0f3d, 0x0f3d, 0x0f3c, 0x169b, 0x169c, 0x169c, 0x169b, 0x2039, 0x203a, 0x203a, 0x2039, 0x2045, 0x2046, 0x2046, 0x2045, 
        0x207d, 0x207e, 0x207e, 0x207d, 0x208d, 0x208e, 0x208e, 0x208d, 0x2208, 0x220b, 0x2209, 0x220c, 0x220a, 0x220d, 0x220b, 0x2208, 0x220c, 0x2209, 0x220d, 0x220a,
        0x2215, 0x29f5, 0x223c, 0x223d, 0x223d, 0x223c, 0x2243, 0x22cd, 0x2252, 0x2253, 0x2253, 0x2252, 0x2254, 0x2255, 0x2255, 0x2254, 0x2264, 0x2265, 0x2265, 0x2264, 
        0x2266, 0x2267, 0x2267, 0x2266, 0x2268, 0x2269, 0x2269, 0x2268, 0x226a, 0x226b, 0x226b, 0x226a, 0x226e, 0x226f, 0x226f, 0x226e, 0x2270, 0x2271, 0x2271, 0x2270, 
        0x2272, 0x2273, 0x2273, 0x2272, 0x2274, 0x2275, 0x2275, 0x2274, 0x2276, 0x2277, 0x2277, 0x2276, 0x2278, 0x2279, 0x2279, 0x2278, 0x227a, 0x227b, 0x227b, 0x227a, 
        0x227c, 0x227d, 0x227d, 0x227c, 0x227e, 0x227f, 0x227f, 0x227e, 0x2280, 0x2281, 0x2281, 0x2280, 0x2282, 0x2283, 0x2283, 0x2282, 0x2284, 0x2285, 0x2285, 0x2284, 
        0x2286, 0x2287, 0x2287, 0x2286, 0x2288, 0x2289, 0x2289, 0x2288, 0x228a, 0x228b, 0x228b, 0x228a, 0x228f, 0x2290, 0x2290, 0x228f, 0x2291, 0x2292, 0x2292, 0x2291,
        0x2298, 0x29b8, 0x22a2, 0x22a3, 0x22a3, 0x22a2, 0x22a6, 0x2ade, 0x22a8, 0x2ae4, 0x22a9, 0x2ae3, 0x22ab, 0x2ae5, 0x22b0, 0x22b1, 0x22b1, 0x22b0, 0x22b2, 0x22b3,
        0x22b3, 0x22b2, 0x22b4, 0x22b5, 0x22b5, 0x22b4, 0x22b6, 0x22b7, 0x22b7, 0x22b6, 0x22c9, 0x22ca, 0x22ca, 0x22c9, 0x22cb, 0x22cc, 0x22cc, 0x22cb, 0x22cd, 0x2243,
        0x22d0, 0x22d1, 0x22d1, 0x22d0, 0x22d6, 0x22d7, 0x22d7, 0x22d6, 0x22d8, 0x22d9, 0x22d9, 0x22d8, 0x22da, 0x22db, 0x22db, 0x22da, 0x22dc, 0x22dd, 0x22dd, 0x22dc,
        0x22de, 0x22df, 0x22df, 0x22de, 0x22e0, 0x22e1, 0x22e1, 0x22e0, 0x22e2, 0x22e3, 0x22e3, 0x22e2, 0x22e4, 0x22e5, 0x22e5, 0x22e4, 0x22e6, 0x22e7, 0x22e7, 0x22e6,
        0x22e8, 0x22e9, 0x22e9, 0x22e8, 0x22ea, 0x22eb, 0x22eb, 0x22ea, 0x22ec, 0x22ed, 0x22ed, 0x22ec, 0x22f0, 0x22f1, 0x22f1, 0x22f0, 
        0x22f2, 0x22fa, 0x22f3, 0x22fb, 0x22f4, 0x22fc, 0x22f6, 0x22fd, 0x22f7, 0x22fe, 0x22fa, 0x22f2, 0x22fb, 0x22f3, 0x22fc, 0x22f4, 0x22fd, 0x22f6, 0x22fe, 0x22f7, 
        0x2308, 0x2309, 0x2309, 0x2308, 0x230a, 0x230b, 0x230b, 0x230a, 0x2329, 0x232a, 0x232a, 0x2329, 0x2768, 0x2769, 0x2769, 0x2768, 0x276a, 0x276b, 0x276b, 0x276a, 
        0x276c, 0x276d, 0x276d, 0x276c, 0x276e, 0x276f, 0x276f, 0x276e, 0x2770, 0x2771, 0x2771, 0x2770, 0x2772, 0x2773, 0x2773, 0x2772, 0x2774, 0x2775, 0x2775, 0x2774, 
        0x27c3, 0x27c4, 0x27c4, 0x27c3, 0x27c5, 0x27c6, 0x27c6, 0x27c5, 0x27c8, 0x27c9, 0x27c9, 0x27c8, 0x27cb, 0x27cd, 0x27cd, 0x27cb, 0x27d5, 0x27d6, 0x27d6, 0x27d5,
        0x27dd, 0x27de, 0x27de, 0x27dd, 0x27e2, 0x27e3, 0x27e3, 0x27e2, 0x27e4, 0x27e5, 0x27e5, 0x27e4, 0x27e6, 0x27e7, 0x27e7, 0x27e6, 0x27e8, 0x27e9, 0x27e9, 0x27e8,
        0x27ea, 0x27eb, 0x27eb, 0x27ea, 0x27ec, 0x27ed, 0x27ed, 0x27ec, 0x27ee, 0x27ef, 0x27ef, 0x27ee, 0x2983, 0x2984, 0x2984, 0x2983, 0x2985, 0x2986, 0x2986, 0x2985,
        0x2987, 0x2988, 0x2988, 0x2987, 0x2989, 0x298a, 0x298a, 0x2989, 0x298b, 0x298c, 0x298c, 0x298b, 0x298d, 0x2990, 0x298e, 0x298f, 0x298f, 0x298e, 0x2990, 0x298d,
        0x2991, 0x2992, 0x2992, 0x2991, 0x2993, 0x2994, 0x2994, 0x2993, 0x2995, 0x2996, 0x2996, 0x2995, 0x2997, 0x2998, 0x2998, 0x2997, 0x29b8, 0x2298, 0x29c0, 0x29c1,
        0x29c1, 0x29c0, 0x29c4, 0x29c5, 0x29c5, 0x29c4, 0x29cf, 0x29d0, 0x29d0, 0x29cf, 0x29d1, 0x29d2, 0x29d2, 0x29d1, 0x29d4, 0x29d5, 0x29d5, 0x29d4, 0x29d8, 0x29d9,
        0x29d9, 0x29d8, 0x29da, 0x29db, 0x29db, 0x29da, 0x29f5, 0x2215, 0x29f8, 0x29f9, 0x29f9, 0x29f8, 0x29fc, 0x29fd, 0x29fd, 0x29fc, 0x2a2b, 0x2a2c, 0x2a2c, 0x2a2b,
        0x2a2d, 0x2a2e, 0x2a2e, 0x2a2d, 0x2a34, 0x2a35, 0x2a35, 0x2a34, 0x2a3c, 0x2a3d, 0x2a3d, 0x2a3c, 0x2a64, 0x2a65, 0x2a65, 0x2a64, 0x2a79, 0x2a7a, 0x2a7a, 0x2a79,
        0x2a7d, 0x2a7e, 0x2a7e, 0x2a7d, 0x2a7f, 0x2a80, 0x2a80, 0x2a7f, 0x2a81, 0x2a82, 0x2a82, 0x2a81, 0x2a83, 0x2a84, 0x2a84, 0x2a83, 0x2a8b, 0x2a8c, 0x2a8c, 0x2a8b,
        0x2a91, 0x2a92, 0x2a92, 0x2a91, 0x2a93, 0x2a94, 0x2a94, 0x2a93, 0x2a95, 0x2a96, 0x2a96, 0x2a95, 0x2a97, 0x2a98, 0x2a98, 0x2a97, 0x2a99, 0x2a9a, 0x2a9a, 0x2a99,
        0x2a9b, 0x2a9c, 0x2a9c, 0x2a9b, 0x2aa1, 0x2aa2, 0x2aa2, 0x2aa1, 0x2aa6, 0x2aa7, 0x2aa7, 0x2aa6, 0x2aa8, 0x2aa9, 0x2aa9, 0x2aa8, 0x2aaa, 0x2aab, 0x2aab, 0x2aaa,
        0x2aac, 0x2aad, 0x2aad, 0x2aac, 0x2aaf, 0x2ab0, 0x2ab0, 0x2aaf, 0x2ab3, 0x2ab4, 0x2ab4, 0x2ab3, 0x2abb, 0x2abc, 0x2abc, 0x2abb, 0x2abd, 0x2abe, 0x2abe, 0x2abd,
        0x2abf, 0x2ac0, 0x2ac0, 0x2abf, 0x2ac1, 0x2ac2, 0x2ac2, 0x2ac1, 0x2ac3, 0x2ac4, 0x2ac4, 0x2ac3, 0x2ac5, 0x2ac6, 0x2ac6, 0x2ac5, 0x2acd, 0x2ace, 0x2ace, 0x2acd,
        0x2acf, 0x2ad0, 0x2ad0, 0x2acf, 0x2ad1, 0x2ad2, 0x2ad2, 0x2ad1, 0x2ad3, 0x2ad4, 0x2ad4, 0x2ad3, 0x2ad5, 0x2ad6, 0x2ad6, 0x2ad5, 0x2ade, 0x22a6, 0x2ae3, 0x22a9,
        0x2ae4, 0x22a8, 0x2ae5, 0x22ab, 0x2aec, 0x2aed, 0x2aed, 0x2aec, 0x2af7, 0x2af8, 0x2af8, 0x2af7, 0x2af9, 0x2afa, 0x2afa, 0x2af9, 0x2e02, 0x2e03, 0x2e03, 0x2e02,
        0x2e04, 0x2e05, 0x2e05, 0x2e04, 0x2e09, 0x2e0a, 0x2e0a, 0x2e09, 0x2e0c, 0x2e0d, 0x2e0d, 0x2e0c, 0x2e1c, 0x2e1d, 0x2e1d, 0x2e1c, 0x2e20, 0x2e21, 0x2e21, 0x2e20,
        0x2e22, 0x2e23, 0x2e23, 0x2e22, 0x2e24, 0x2e25, 0x2e25, 0x2e24, 0x2e26, 0x2e27, 0x2e27, 0x2e26, 0x2e28, 0x2e29, 0x2e29, 0x2e28, 0x3008, 0x3009, 0x3009, 0x3008,
        0x300a, 0x300b, 0x300b, 0x300a, 0x300c, 0x300d, 0x300d, 0x300c, 0x300e, 0x300f, 0x300f, 0x300e, 0x3010, 0x3011, 0x3011, 0x3010, 0x3014, 0x3015, 0x3015, 0x3014,
        0x3016, 0x3017, 0x3017, 0x3016, 0x3018, 0x3019, 0x3019, 0x3018, 0x301a, 0x301b, 0x301b, 0x301a, 0xfe59, 0xfe5a, 0xfe5a, 0xfe59, 0xfe5b, 0xfe5c, 0xfe5c, 0xfe5b,
        0xfe5d, 0xfe5e, 0xfe5e, 0xfe5d, 0xfe64, 0xfe65, 0xfe65, 0xfe64, 0xff08, 0xff09, 0xff09, 0xff08, 0xff1c, 0xff1e, 0xff1e, 0xff1c, 0xff3b, 0xff3d, 0xff3d, 0xff3b,
        0xff5b, 0xff5d, 0xff5d, 0xff5b, 0xff5f, 0xff60, 0xff60, 0xff5f, 0xff62, 0xff63, 0xff63, 0xff62,
        
    };

}
