package org.galteza.pdf2;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.CCITTOutputStream;

/**
 * Collects a PDFStream's content in a cache entry. Nothing reaches the PDFStream until finish()
 * sets its Length and data.
 */
class PDFStreamWriter {

    static Cache defaultCache = new DiskCache(null, 0);

	private final Cache.Entry entry;
	private PDFStream pdfStream;
	private OutputStream output;
    
    PDFStreamWriter(PDFStream pdfStream) {
        this.pdfStream = pdfStream;
        entry = defaultCache.newEntry(0);
    }

    /**
     * The filter chain must be closed before the entry, so compressors flush their trailing bytes
     * and entry.size() counts them.
     */
    void finish() { 
        if (output != null) {
            try { output.close(); } catch (IOException e) { throw PDFObject.wrapException(e); }
        }
		entry.close();
        // Length is the encoded size, after every filter.
        pdfStream.getDict().put("Length", new PDFNumber(entry.size()));
		pdfStream.setData(entry.getInputStream(), null, 0, 0);
    }

    /**
     * Get the underlying <code>OutputStream</code>, bypassing any filters
     * that would normally be applied. This method cannot be used after
     * calling <code>getOutputStream()</code>.
     * @return the underlying raw Stream
     */
    OutputStream getRawOutputStream() {
        // Raw and filtered writing exclude each other: once the filter chain exists, raw bytes
        // would bypass it.
        if (output != null)
            throw new IllegalStateException("Can't getRawOutputStream after call to getOutputStream");
        return entry.getOutputStream();
    }

    /**
     * Write an array of <code>byte</code>s to the content of the stream.
     */
    void writeBytes(byte[] buf) {
    	writeBytesRange(buf, 0, buf.length);
    }

    /**
     * Write a region of an array of <code>byte</code>s to the content of the 
     * stream.
     */
    void writeBytesRange(byte[] buf, int pos, int len) {
        try {
            getOutputStream().write(buf, pos, len);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * Write a single byte to the stream
     */
    void writeByte(byte b) {
        try {
            getOutputStream().write(b);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }
    
    /**
     * Return an <code>OutputStream</code> to write data to the PDFStream. The
     * filters applied to the data are chosen from the stream dictionary, and the
     * "Filter" and "DecodeParms" entries are set to match.
     */
    final OutputStream getOutputStream() {
        if (output == null) {
            output = entry.getOutputStream();
            PDFDictionary dict = pdfStream.getDict();
			boolean max = dict.hasExtra("MaximumCompression");

			int filter;
			// Filter choice: a SuggestedFilter extra wins, Metadata stays uncompressed, 1-bit
			// images get CCITT Fax, everything else gets Flate.
			if (dict.hasExtra("SuggestedFilter"))
				filter = PDFObject.filterCodes(dict.getExtra("SuggestedFilter"));
			else if (dict.containsKey("Type") && dict.getName("Type").equals("Metadata"))
				filter = 0;
			else if (dict.containsKey("BitsPerComponent") && dict.getNumber("BitsPerComponent").getInt() == 1)
				filter = 2;
			else
				filter = 1;

            // Old DecodeParms are dropped because only the Fax branch writes new ones.
            dict.remove("DecodeParms");
                
            PDFArray filters = new PDFArray(1);
			// Each hex digit of filter selects one filter, lowest digit first:
			// 1 is Flate, 2 is CCITT Fax, 7 is DCT; 5 and 6 fall back to Flate
			while (filter != 0) {
				int f = filter & 0x0f;
				// Each filter wraps the one before, so data written passes through the last one
				// added first. The Filter array lists them in decode order. For example, 0x21
				// gives Flate then Fax and /Filter [/FlateDecode /CCITTFaxDecode].
				filter = filter / 16;

				if (f == 6 || f == 5) {
					f = 1;
				}
				// Any failure setting up DCT, such as a missing Width or NumComponents, falls
				// through to Flate below.
				if (f == 7) {
					try {
						int w = dict.getNumber("Width").getInt();
						int h = dict.getNumber("Height").getInt();
						int components = ((PDFNumber)dict.getExtra("NumComponents")).getInt();
						PDFNumber q = (PDFNumber)dict.getExtra("SuggestedFilterQuality");
						output = new JpegOutputStream(output, w, h, components, components == 3, q == null ? 0 : q.getInt());
					    filters.add(new PDFName("DCTDecode"));
					} catch (Throwable t) {
						f = 1;
					}
				}
				if (f == 2) { // Fax
					int w = dict.getNumber("Width").getInt();
					int c = dict.hasExtra("NumComponents") ? ((PDFNumber)dict.getExtra("NumComponents")).getInt() : 1;
					// Columns counts samples, not pixels: 100 pixels with 3 components gives 300.
					w *= c;
					output = new CCITTOutputStream(output, w, dict.hasExtra("Invert"));
					// Invert is removed once Fax has used it, so a later Flate digit does not
					// invert the data again.
					dict.removeExtra("Invert");
				
					PDFDictionary p = new PDFDictionary();
					p.put("K", new PDFNumber(-1));
					p.put("Columns", new PDFNumber(w));
					dict.put("DecodeParms", p);
				    filters.add(new PDFName("CCITTFaxDecode"));
					continue;
				}
				if (f == 1) {
				    if (max)
					    output = new DeflaterOutputStream(output, new Deflater(Deflater.BEST_COMPRESSION)) {
					        public void close() throws IOException {
					            try { super.close(); } finally { def.end(); }
					        }
					    };
					else
					    output = new DeflaterOutputStream(output);
					// Writes reach the Deflater in chunks of up to 256 bytes.
					output = new BufferedOutputStream(output, 256);
		            if (filter == 0 && dict.hasExtra("Invert")) {
	                    // Each byte is inverted before buffering and compression, only when Flate is
	                    // the last filter added and so sees the data first. Only the low 8 bits of
	                    // ~b are written.
	                    output = new FilterOutputStream(output) {
	                        public void write(int b) throws IOException {
								super.write(~b);
	                        }
	                        public void write(byte[] buf, int pos, int len) throws IOException {
	                            for (int i=0;i<len;i++)
	                                write(buf[pos+i]);
	                        }
	                    };
	                    dict.removeExtra("Invert");
	                }
				    filters.add(new PDFName("FlateDecode"));
				}
			}
            
            // One filter is stored as a name and several as an array. With none, any old Filter
            // entry is removed.
            if (filters.size() == 1)
                dict.put("Filter", filters.get(0));
            else if (filters.size() > 1)
                dict.put("Filter", filters);
            else
                dict.remove("Filter");
        }
        return output;
    }
}
