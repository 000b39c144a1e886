package org.galteza.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.SAXException;

/**
 * A <style> or <script> element in an XHTML document, holding its
 * contents as text. A <script> with a "src" attribute has its
 * contents loaded from that URL.
 */ 
class StyleInline extends Node {

   private StringBuffer contents = new StringBuffer();
   private MyURL srcURL;
   
   public StyleInline(Map atts) throws SAXException {
      super(atts);
      // The script source is read at construction; any I/O failure becomes a SAXException.
      if (getTag().equals("script") && atts.containsKey("src")) {
         srcURL = toURL((String)atts.get("src"));
         BufferedReader in = null;
         InputStream in2 = null;
         try {
            URLConnection uc = srcURL.openConnection();
            in2 = uc.getInputStream();
            String compression = uc.getContentEncoding();
            if ("gzip".equalsIgnoreCase(compression) || "x-gzip".equalsIgnoreCase(compression))
              in2 = new GZIPInputStream(in2);
            else if ("deflate".equalsIgnoreCase(compression))
              in2 = new InflaterInputStream(in2);
            String encoding = "ISO-8859-1";
            in = new BufferedReader(new InputStreamReader(in2, encoding));
            String line;
            // readLine drops line terminators and a "\n" is re-added after each line. So "a\r\nb"
            // becomes "a\nb\n".
            while ((line=in.readLine()) != null) { 
               contents.append(line);
               contents.append("\n");
            }
          } catch (IOException e) {
            throw new SAXException(e);
          } finally {
             // Failures on close are ignored.
             try {
               if (in != null)
                 in.close();
               else if (in2 != null)
                 in2.close();
             } catch (IOException e) {}
          }
      }
   }

   /**
    * Appends character data found within the tags, unless the
    * contents were loaded from a "src" URL.
    */
   public void addChars(char[] cdata, int off, int len) {
      // Text inside the tag is ignored when a src was loaded.
      if (srcURL==null)
         contents.append(cdata, off, len);
   }

   /**
    * Returns a <code>Reader</code> that contains the style data.
    */
   public Reader getReader() {
      // Each call returns a new reader over the text as it is at that moment.
      return new StringReader(contents.toString());
   }

   public String getContents() {
      return contents.toString();
   }
}
