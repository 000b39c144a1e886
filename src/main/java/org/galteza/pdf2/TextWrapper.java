package org.galteza.pdf2;

import java.util.Locale;

import org.galteza.util.MetaString;

// TextWrapper
//
// Splits a run of text into chunks that fit within a given width.
// advanceWithin() moves on to the next chunk, measureRange() measures a range of characters.
// The advances and spacing arrays have "length" entries, indexed from 0 and not from "start".
final class TextWrapper {

    char[] chars;       // the text being measured
    char[] text;        // the text returned by getChars()
    int position;       // start of the current chunk, relative to "start"

    int start;          // offset of the text inside "chars"
    int length;         // number of characters in the text
    float[] advances;   // The advance of each character
    float[] spacing;    // The spacing after each character
    float remainingWidth;
    int chunkLength; // length of the current chunk
  private int lastStart = -1; // offset of the last measured range
  private int lastLength; // length of the last measured range
  private float lastWidth; // width of the last measured range

  TextWrapper(char[] chars, int offset, int length, PDFStyle style, Locale locale) {
    this.start = offset;
    this.length = length;
    this.chars = this.text = chars;
    this.chunkLength = this.position = 0;
    this.advances = new float[length];
    this.spacing = new float[length];
    // remainingWidth starts as the total width of the text and goes down as each chunk is taken.
    remainingWidth = style.getTextWidths(text, start, length, advances, spacing);
  }

  char[] getChars() {
    return text;
  }

  int getEnd() {
    return position+start;
  }

  int getChunkLength() {
    return chunkLength;
  }

  /**
   * The offset is relative to "start", as for advances. The length must be at least 1. The width
   * includes the spacing between characters but not after the last one: advances {5,6} and spacing
   * {1,1} give 5+1+6 = 12.
   */
  float measureRange(char[] chars, int offset, int length) {
    float width = 0;
    // A longer range starting at the same offset reuses the last width and adds only the new
    // characters.
    if (lastStart == offset && lastLength < length) {
      // Extend the previous measurement rather than starting again
      offset += lastLength;
      length -= lastLength;
      width = lastWidth + this.spacing[offset - 1];
      lastLength += length;
    } else {
      lastStart = offset;
      lastLength = length;
    }
    int i,last = offset + length - 1 ;
    for (i=offset;i<last;i++) {
      width += this.advances[i] + this.spacing[i];    
    }
    width += this.advances[i];
    lastWidth = width;
    return width;
  }

  boolean advanceWithin(float maxWidth) {
    position += chunkLength;
    // Returns false once every character has been taken into a chunk.
    if (position == length) {
      return false;
    }
    chunkLength = 0;
    // The first word is always taken, even when it is wider than maxWidth. Each call therefore
    // moves forward by at least one character.
    chunkLength += measureWord(position+chunkLength);
    float chunkWidth = measureRange(chars, position, chunkLength), oldChunkWidth = chunkWidth;
    int nextLength = 0;
    int newLength = chunkLength;
    while (chunkWidth <= maxWidth && position+newLength+nextLength < length) {
      oldChunkWidth = chunkWidth;
      chunkLength = newLength;
      newLength += nextLength;
      nextLength = measureWord(position+newLength);
      chunkWidth = measureRange(chars, position, newLength+nextLength);
    }
    remainingWidth -= oldChunkWidth;
    return true;
  }

  /**
   * The offset is relative to "start". Returns the count of characters up to the next break
   * opportunity or the end of the text, always at least 1.
   */
  private int measureWord(int offset) {
    char c = chars[start+offset];
    int next;
    for (next=offset+1;next<length;next++) {
      char c2 = c;
      c = chars[start+next];
      if (MetaString.canBreakBetween(c2,c)) {
        break;
      }
    }
    return next-offset;
  }
}
