package org.galteza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link SeekableInputStream} backed by one of several mechanisms - files
 * strings or byte arrays, typically.
 *
 * */
public abstract class BackedInputStream extends SeekableInputStream {

   /**
    * True only when java.nio.MappedByteBuffer can be loaded. Any Throwable, including a linkage
    * error, leaves it false.
    */
   private static final boolean nioAvailable;
   static {
      boolean b = false;
      try {
         Class.forName("java.nio.MappedByteBuffer");
         b = true;
      } catch (Throwable t) {}
      nioAvailable = b;
   }

   /**
    * Returns a duplicate stream - reading from the duplicate stream will not affect
    * the current position of the original, or vice versa.
    */
   public BackedInputStream duplicate() {
      // Covers the whole range, so the copy keeps its own position.
      return createSubStream(0,length());
   }

   /**
    * Returns a stream over the given range of this stream.
    */
   public abstract BackedInputStream createSubStream(int start, int end); 
      
   /**
    * Buffer the entire stream into an array and return it as a ByteBuffer
    */
   public ByteBuffer getByteBuffer() throws IOException {
      return getByteBuffer(0,length());
   }
   
   /**
    * If the data is backed by a local file that exists on disk, <code>true</code>,
    * otherwise <code>false</code>.
    */
   public abstract boolean isFileBased();
   
   /**
    * Buffer a portion of stream into an array and return it
    * as a ByteBuffer
    */
   public ByteBuffer getByteBuffer(int start, int len) throws IOException {
      // A len of -1 means up to the end. For example, with length 100 and start 40 it becomes 60.
      if (len==-1)
         len = length()-start;
      if (start<0 || start+len > length())
         throw new IllegalArgumentException();
      byte[] buf = new byte[len];
      // The current position is saved and restored, so callers see no change in position.
      int offset = 0, pos = tell();
      seek(start);
      int bytes;
      // If the stream ends early the loop stops, and the rest of buf stays zero.
      while (len > 0 && (bytes=read(buf,offset,len)) >= 0) {
         offset += bytes;
         len -= bytes;
      }
      seek(pos);
      return new ByteBuffer(buf);
   }
   
   /**
    * The length of the data seen by this stream.
    */
   public abstract int length();
   
   /**
    * Returns an instance reading from the given stream.
    */
   public static final BackedInputStream getInstance(InputStream stream, boolean memorymapped) throws IOException {
      // Memory mapping is only used when NIO is present.
      memorymapped &= nioAvailable;
      try {
         memorymapped &= System.getProperty("org.galteza.util.BackedInputStream.nonio") == null ||
                  System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false");
      } catch (Exception e) { }
      // An existing BackedInputStream is duplicated, so the caller's stream keeps its position.
      if (stream instanceof BackedInputStream)
         return ((BackedInputStream)stream).duplicate();
      if (nioAvailable && memorymapped && (stream instanceof FileInputStream))
         return new ChannelBackedInputStream((FileInputStream)stream);
      return new ArrayBackedInputStream(stream);
   }
   
   /**
    * Create and return an instance initialized with the contents of the given file.
    */
   public static final BackedInputStream getInstance(File file) throws IOException {
      // Memory mapped by default. Setting the nonio property to anything but "false" selects plain
      // file access, and an exception while reading the property keeps the default.
      boolean memorymapped = nioAvailable;
      try {
         memorymapped &= System.getProperty("org.galteza.util.BackedInputStream.nonio") == null ||
                  System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false");
      } catch (Exception e) { }
      if (memorymapped)
         return new ChannelBackedInputStream(file);
      else {
         return new FileBackedInputStream(file);
      }
   }

   /**
    * Returns an instance initialized with a {@link String}.
    */
   public static final BackedInputStream getInstance(String str) {
      return new StringBackedInputStream(str);
   }

   /**
    * Returns an instance initialized with an array of bytes
    */
   public static final BackedInputStream getInstance(byte[] buf, int off, int len) {
      return new ArrayBackedInputStream(buf,off,len);
   }

   /**
    * Returns an instance initialized with an array of bytes
    */
   public static final BackedInputStream getInstance(byte[] buf) {
      return getInstance(buf,0,buf.length);
   }
}
