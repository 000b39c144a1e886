/*
 * Base of the PDF primitive objects, giving no-op or neutral defaults for the hooks that
 * subclasses override (document binding, referencing, modification flags, copying, child
 * iteration) and a shared NULL object; writeObject is the one method each subclass must supply.
 * Alongside sit static helpers for reading and writing: packing filter names into 4-bit codes, hex
 * digit conversion, byte-per-char string conversion, stream copying through a per-thread buffer,
 * and wrapping checked exceptions as runtime ones.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.galteza.util.IdentityMap;

/**
* Superclass representing a PDF primitive object.
*/
abstract class PDFObject implements Cloneable {

  /**
   * Special object reflecting the PDF NULL object.
   */
  static final PDFObject NULL = new PDFObject() {
    // Ignores every argument and writes the keyword with a leading space, which keeps it apart
    // from the preceding output.
    void writeObject(XRefTable xreftable, OutputStream out, EncryptionHandler enc, int objnumber, int gennumber) throws IOException {
      writeString(" null", out);
    }
    public String toString() { return "<NULL>"; }
  };

  /**
   * Indexed by the 4-bit codes from filterCode; 15 is the code given to any unrecognised filter
   * name.
   */
  final static String[] FILTER_NAMES = new String[] {"None","FlateDecode","CCITTFaxDecode","ASCII85Decode","ASCIIHexDecode","RunLengthDecode","LZWDecode","DCTDecode","Crypt","JPXDecode","JBIG2Decode",null,null,null,null,"Unknown"};

  private static final int[] HEX_VALUES = new int[256];
  private static final byte[] HEX_DIGITS = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  static {
    // Every byte value starts as -1, meaning not a hex digit, then lower and upper case digit
    // characters map to 0 to 15, so hexDigitValue needs one array read.
    for (int rawvalue=0;rawvalue < 256; rawvalue++) {
      HEX_VALUES[rawvalue] = -1;
    }
    for (int rawvalue=0;rawvalue < 16; rawvalue++) {
      HEX_VALUES[HEX_DIGITS[rawvalue]] = rawvalue;
      HEX_VALUES[Character.toUpperCase((char)HEX_DIGITS[rawvalue])] = rawvalue;
    }
  }

  PDFObject() { }
  void setDocument(PDF doc) { }

  /**
   * PDFObject implements Cloneable, so the catch cannot run; the result is a field-by-field
   * shallow copy.
   */
  protected Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new Error("Clone is supported");
    }
  }

  abstract void writeObject(XRefTable xreftable,OutputStream out,EncryptionHandler enc,int objnumber,int gennumber) throws IOException;

  void makeReferenceable() { }

  boolean isReferenceable() {
    return false;
  }

  void setImmutable() {}

  boolean isContainer() { return false; }
  boolean isModified() { return false; }

  /**
   * Set or clear the modified flag on this object and on the children it holds inline.
   */
  void setModified(boolean modified) { }

  /**
   * Objects without copyable state return themselves from both copy methods, so the copy shares
   * them.
   */
  PDFObject deepCopy(IdentityMap copied) { return this; }

  PDFObject shallowCopy() {
    return this;
  }

  void finish() { }

  void onAttach(XRefTable xreftable) { }

  static final int filterCodes(PDFObject filter) {
    // An array of filters is packed into one value, four bits per filter, the first filter in the lowest bits
    int code = 0;
    if (filter instanceof PDFArray) {
      PDFArray arr = (PDFArray)filter;
      // Walking from the last filter back leaves the first in the lowest bits: [ASCII85Decode
      // FlateDecode] gives 1, then 1*16+3 = 0x13. Eight filters fill the 32-bit int; with more,
      // the codes of the last filters are shifted out.
      for (int i=arr.size()-1;i>=0;i--) {
        code = code*16 + filterCodes(arr.get(i));
      }
    } else if (filter instanceof PDFName) {
      code = filterCode((PDFName)filter);
    }
    return code;
  }

  private static final int filterCode(PDFName encoding) {
    // Full and abbreviated names give the same code, and any other name gives 15.
    return encoding.equals("FlateDecode") || encoding.equals("Fl") ? 1 :
      encoding.equals("ASCII85Decode") || encoding.equals("A85") ? 3 :
      encoding.equals("LZWDecode") || encoding.equals("LZW") ? 6 :
      encoding.equals("DCTDecode") || encoding.equals("DCT") ? 7 :
      encoding.equals("CCITTFaxDecode") || encoding.equals("CCF") ? 2 :
      encoding.equals("Crypt") ? 8 :
      encoding.equals("None") ? 0 :
      encoding.equals("ASCIIHexDecode") || encoding.equals("AHx") ? 4 :
      encoding.equals("RunLengthDecode") || encoding.equals("RL") ? 5 :
      encoding.equals("JPXDecode") ? 9 :
      encoding.equals("JBIG2Decode") ? 10 : 15;
  }

  /**
   * Stateless, so one shared instance serves every object; childIterator returns it for objects
   * with no children.
   */
  private static final Iterator EMPTY_ITERATOR = new Iterator() {
    public boolean hasNext() { return(false); }
    public Object next() { throw(new NoSuchElementException()); }
    public void remove() { throw(new UnsupportedOperationException()); }
  };

  Iterator childIterator() {
    return(EMPTY_ITERATOR);
  }

  /**
   * Reset any mark-and-scan flags.
   */
  void reset() {
  }

  /**
   * Replace the indirect references held by this object, and by the children it holds inline,
   * with the objects they point to.
   */
  void resolveReferences() {
  }

  /**
   * Returns the name of the object type
   */
  String typeName() {
    // Object.toString gives the class name and hash, and only the part after the last dot is kept,
    // so org.galteza.pdf2.PDFName@1b6d gives PDFName@1b6d.
    String name = super.toString();
    return name.substring(name.lastIndexOf(".")+1);
  }

  public String toString() {
    String name = super.toString();
    return name.substring(name.lastIndexOf(".")+1);
  }

  PDF getDocument() { return null; }

  /**
   * Each byte is masked with 0xff, so values above 127 become chars 128 to 255 rather than
   * negative codes.
   */
  static final String fromBytesRange(byte[] buffer, int pos,int len) {
    char[] charbuffer = new char[len];
    for (int i=0;i<len;i++) {
      charbuffer[i] = (char)(buffer[pos+i]&0xff);
    }
    return new String(charbuffer);
  }

  static final String fromBytes(byte[] buffer) {
    return buffer == null ? null : fromBytesRange(buffer, 0, buffer.length);
  }

  static final byte[] toBytes(String s) {
    int len = s.length();
    byte[] b = new byte[len];
    for (int i=0;i<len;i++) {
      char c = s.charAt(i);
      // Chars above 255 cannot fit a byte and become '?', keeping the one-byte-per-char mapping
      // that fromBytesRange reverses.
      if (c > 255)
        c = '?';
      b[i] = (byte)c;
    }
    return b;
  }

  static void writeString(String s, OutputStream out) throws IOException {
    for (int i=0,len=s.length();i<len;i++) {
      char c = s.charAt(i);
      if (c > 255)
        c = '?';
      out.write(c);
    }
  }

  /**
   * Each thread gets its own 8192-byte buffer, so copyStream neither allocates per call nor shares
   * a buffer across threads.
   */
  private final static ThreadLocal BUFFER = new ThreadLocal() {
    protected synchronized Object initialValue() {
      return(new byte[8192]);
    }
  };
  
  final static void copyStream(InputStream in,OutputStream out) throws IOException {
    // Seekable input copies itself through writeTo; other streams are read in buffer-sized chunks
    // until read returns -1.
    if (in instanceof org.galteza.util.SeekableInputStream) {
      ((org.galteza.util.SeekableInputStream)in).writeTo(out);
    } else {
      byte[] buffer = (byte[])BUFFER.get();
      for (int len;((len = in.read(buffer)) != -1);) {
        out.write(buffer,0,len);
      }
    }
  }

  final static int hexDigitValue(int rawvalue) {
    // Values outside 0 to 255 are rejected before indexing HEX_VALUES; 'B' (66) gives 11.
    int i = (rawvalue < 0 || rawvalue > 255 ) ? -1 : HEX_VALUES[rawvalue]; 
    if (i < 0) throw new IllegalArgumentException("Invalid hex digit 0x" + rawvalue);
    return i; 
  }

  final static byte hexDigitChar(int rawvalue) {
    if (rawvalue < 0 || rawvalue > 15) throw new IllegalArgumentException();
    return HEX_DIGITS[rawvalue];
  }

  final static boolean testBit(int value, int bit) {
    // Bits are counted from 1: testBit(4, 3) checks mask 1 << 2 = 4 and returns true.
    return (value & (1 << (bit-1))) != 0;
  }

  static final RuntimeException wrapException(Exception e) {
    // Runtime exceptions pass through unchanged, and interruption exceptions become
    // RuntimeInterruptedException so an interrupt stays distinguishable by type. Below version 4,
    // ClosedByInterruptException is not checked and the cause is reduced to its text.
    if (e instanceof RuntimeException) return (RuntimeException)e;
    if (PDF.javaMajorVersion >= 4) {
      return (e instanceof InterruptedException || e instanceof InterruptedIOException || e instanceof java.nio.channels.ClosedByInterruptException) ? new org.galteza.util.RuntimeInterruptedException(e) : new RuntimeException(e); 
    } else { // 1.3 and earlier
      return (e instanceof InterruptedException || e instanceof InterruptedIOException) ? new org.galteza.util.RuntimeInterruptedException(e) : new RuntimeException(e.toString());
    }
  }

  static final RuntimeException wrapExceptionWithMessage(String message, Exception e) {
    // Same as wrapException but carries the message; below version 4 the message and the cause
    // text are joined with ": ".
    if (e instanceof RuntimeException) return (RuntimeException)e;
    if (PDF.javaMajorVersion >= 4) {
      return (e instanceof InterruptedException || e instanceof InterruptedIOException || e instanceof java.nio.channels.ClosedByInterruptException) ? new org.galteza.util.RuntimeInterruptedException(message, e) : new RuntimeException(message, e);
    } else { // 1.3 and earlier
      return (e instanceof InterruptedException || e instanceof InterruptedIOException) ? new org.galteza.util.RuntimeInterruptedException(message + ": " + e.toString()) : new RuntimeException(message + ": " + e.toString());
    }
  }
}
