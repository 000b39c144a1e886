package org.galteza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * An abstract {@link SeekableInputStream} giving random access to data held in memory,
 * in a file or at a URL. Instances are created with the <code>getInstance</code> methods.
 */
public abstract class BackedInputStream extends SeekableInputStream
{

   private final static boolean nioAvailable;

   /**
    * nioAvailable is true only if MappedByteBuffer can be loaded. Any Throwable, including a
    * linkage error, leaves it false.
    */
   static
   {
      boolean not = false;
      try
      {
         Class.forName("java.nio.MappedByteBuffer");
         not = true;
      }
      catch (Throwable t)
      {
      }
      nioAvailable = not;
   }

   public BackedInputStream duplicate()
   {
      // A substream spanning the whole content, from 0 to length().
      return createSubStream(0, length());
   }

   /**
    * Create a new in-memory BackedInputStream holding a copy of the contents of this
    * stream. The current read position of this stream is carried over to the new one.
    * @exception IllegalStateException if length() > Integer.MAX_VALUE
    */
   public synchronized BackedInputStream sever() throws IOException
   {
      // The copy is a single byte array, so lengths above Integer.MAX_VALUE cannot be held.
      if (length() > Integer.MAX_VALUE) throw new IllegalStateException();
      final long fpos = tell();
      byte[] b = new byte[(int) length()];
      int p = 0;
      seek(0);
      // read may return fewer bytes than asked, so loop until full. If the stream ends early, the
      // remaining bytes stay zero.
      for (;p < b.length;)
      {
         int i = read(b, p, b.length - p);
         if (i < 0) break;
         p += i;
      }
      // Restore this stream's position, then give the copy the same position.
      seek(fpos);
      BackedInputStream bis = new MemoryBackedInputStream(b, 0, b.length);
      bis.seek(fpos);
      return bis;
   }

   /**
    * Create a new BackedInputStream containing a subset of this one.
    */
   public abstract BackedInputStream createSubStream(long offset, long length);

   /**
    * Return the whole of this InputStream as a ByteBuffer, irrespective of the
    * current position in it.
    *
    * @throws IOException should an IOException occur while reading from this stream
    */
   public ByteBuffer getByteBuffer() throws IOException
   {
      return getByteBuffer(0L, length());
   }

   /**
    * Returns true if this stream is in a damaged state, so that it cannot be used
    * to reliably create correct output. The default implementation always returns <code>false</code>.
    */
   public boolean isDamaged()
   {
      return false;
   }

   /**
    * Returns true if this InputStream is based on a file, or false if it is not file-based 
    */
   public abstract boolean isFileBased();

   /**
    * Return part of this InputStream as a ByteBuffer. If <code>length</code> is -1
    * then the rest of the stream from <code>offset</code> is returned. The current
    * position of this InputStream is not affected.
    * 
    * @throws IOException should an IOException occur while reading from this stream
    */
   public ByteBuffer getByteBuffer(long offset, long length) throws IOException
   {
      // -1 means the rest: with length() 100 and offset 40, length becomes 60. The range check
      // runs after this conversion.
      if (length == -1) length = length() - offset;
      if (offset < 0 || offset + length > length()) throw new IllegalArgumentException();
      // The result is backed by one byte array, so it is limited to int length.
      if (length > Integer.MAX_VALUE) throw new IllegalArgumentException("Buffer overflow");
      int len = (int) length;
      final byte[] b = new byte[len];
      int filled = 0;
      final long fpos = tell();
      seek(offset);
      // Reads may be short. If the stream ends early, the tail of the array stays zero.
      for (;len > 0;)
      {
         final int got = read(b, filled, len);
         if (got < 0) break; // EOF
         filled += got;
         len -= got;
      }
      // The position is restored, so callers see no change in tell().
      seek(fpos);
      return new ByteBuffer(b);
   }

   public long skip(long bytes) throws IOException
   {
      long fpos = tell();
      // Clamped to length(), so skipping never moves past the end. The return value is the
      // distance actually moved.
      seek(Math.min(fpos + bytes, length()));
      return tell() - fpos;
   }

   /**
    * Return the length of this BackedInputStream in bytes
    */
   public abstract long length();

   /**
    * Request data from this stream starting at <code>offset</code> of length
    * <code>length</code>. The default implementation does nothing.
    *
    * @param offset the offset of the data to be fetched, measured from the beginning of the stream
    * @param length the length of data required
    */
   public void fetch(long offset, long length)
   {
   }

   /**
    * The state of a fetch request.
    */
   public static interface FetchState
   {

      /**
       * Returns the number of bytes that have been fetched 
       */
      public long getBytes();

      /**
       * Return the estimated number of bytes left to be fetched
       */
      public long getBytesRemaining();

      /**
       * Return the estimated time until this operation will complete.
       */
      public int getTimeRemaining();
   }

   /**
    * Add a fetch request and be notified when the data is available. The default 
    * implementation runs the listener immediately, as the data is always available,
    * and returns null.
    */
   public FetchState addFetchListener(long offset, long length, Runnable run)
   {
      // The listener runs on the calling thread before this method returns.
      run.run();
      return null;
   }

   /** 
    * Return true if this implementation supports {@link #fetch} and {@link #addFetchListener}.
    * The default implementation returns false.
    */
   public boolean supportsFetch()
   {
      return false;
   }

   /**
    * Given an <code>InputStream</code> instance, create an appropriate BackedInputStream
    * instance for it. 
    * @param in the InputStream to base the BackedInputStream on
    * @param allowNio if true, allow NIO access when <code>in</code> is a <code>FileInputStream</code>.
    *        NIO can be disabled by setting the "org.galteza.util.BackedInputStream.nonio"
    *        system property to any value other than "false".
    * @throws IOException if an error occurs accessing <code>in</code>.
    */
   public static final BackedInputStream getInstance(InputStream in, boolean allowNio) throws IOException
   {
      // NIO is used only if the class was found at class load, allowNio is true and the property
      // permits it.
      allowNio &= nioAvailable;
      try
      {
         // Any value of the property other than "false" disables NIO. Exceptions from reading it,
         // such as SecurityException, are ignored and leave the setting unchanged.
         if (System.getProperty("org.galteza.util.BackedInputStream.nonio") != null) allowNio &= System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false");
      }
      catch (Exception e)
      {
      }
      if (in instanceof BackedInputStream)
      {
         // An existing BackedInputStream is duplicated rather than read through.
         return ((BackedInputStream) in).duplicate();
      }
      else if (nioAvailable && allowNio && (in instanceof FileInputStream))
      {
         return new FileBackedInputStream2((FileInputStream) in);
      }
      // Everything else, including a FileInputStream when NIO is off, goes to
      // MemoryBackedInputStream.
      return new MemoryBackedInputStream(in);
   }

   /**
    * Create an appropriate BackedInputStream for <code>file</code>. NIO access will
    * be used if it is available and not disabled by the
    * "org.galteza.util.BackedInputStream.nonio" system property.
    * @param file the file to be read from
    * @throws IOException if an error occurs accessing <code>file</code>.
    */
   public static final BackedInputStream getInstance(File file) throws IOException
   {
      boolean allowNio = nioAvailable;
      try
      {
         if (System.getProperty("org.galteza.util.BackedInputStream.nonio") != null) allowNio &= System.getProperty("org.galteza.util.BackedInputStream.nonio").equals("false");
      }
      catch (Exception e)
      {
      }
      // FileBackedInputStream2 is used only when NIO is available and not disabled; otherwise
      // FileBackedInputStream is used.
      if (allowNio)
      {
         return new FileBackedInputStream2(file);
      }
      return new FileBackedInputStream(file);
   }

   /**
    * Create a BackedInputStream instance from the provided String
    * @param s the String to provide data from
    */
   public static final BackedInputStream getInstance(String s)
   {
      return new StringBackedInputStream(s);
   }

   /**
    * Create a BackedInputStream to access the information in a byte array.
    * @param data the data to be read from
    * @param offset where in data the stream is to begin
    * @param length how many bytes of data are to be part of this stream
    */
   public static final BackedInputStream getInstance(byte[] data, int offset, int length)
   {
      return new MemoryBackedInputStream(data, offset, length);
   }

   public static final BackedInputStream getInstance(byte[] data)
   {
      return getInstance(data, 0, data.length);
   }

   /**
    * Create the correct BackedInputStream implementation for the given URL. If 
    * the URL protocol is "http" or "https", a {@link UrlBackedInputStream} is returned.
    * <p>
    * If the protocol is "file", the result of {@link #getInstance(File)} is returned.
    * <p>
    * Otherwise the data will be read immediately into memory 
    * and a {@link MemoryBackedInputStream} instance constructed from it.
    *
    * @param url The URL to use for the InputStream
    */
   public static final BackedInputStream getInstance(URL url) throws IOException
   {
      String p = url.getProtocol();
      // For http and https this method opens no stream itself.
      if ("http".equals(p) || "https".equals(p)) return new UrlBackedInputStream(url);
      if ("file".equals(p)) return getInstance(new File(filePath(url)));
      InputStream in = null;
      try
      {
         in = url.openStream();
         return new MemoryBackedInputStream(in);
      }
      finally
      {
         // The URL stream is closed before the caller gets the result, so the returned
         // MemoryBackedInputStream must work without it. A failure to close is ignored, so it
         // cannot replace the result or an exception already thrown.
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (IOException e)
            {
            }
         }
      }
   }

   /**
    * Return the decoded path of a file URL, without any query part.
    */
   private static String filePath(URL url)
   {
      String path = null;
      try
      {
         path = url.toURI().getPath();
      }
      catch (URISyntaxException e)
      {
      }
      return path != null ? path : url.getPath();
   }

}
