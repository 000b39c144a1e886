/*
 * Holds one PDF stream: its dictionary and its stored bytes, together with the encryption handler
 * and the object and generation numbers those bytes were encrypted under. getDecodedStream builds
 * a chain of decoding streams from the Filter code, read as one filter index per 4 bits, lowest
 * first, with each index paired to the matching DecodeParms entry. writeObject may first re-encode
 * the data as the document's output profile demands. It then chooses from the target handler and
 * the Type entry whether to copy the bytes as stored, write them plain, write them plain with a
 * Crypt filter added, or re-encrypt them. Copies share the data object and keep their own modified
 * flag alongside the dictionary's.
 */
package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

import org.galteza.tiff.PredictorInputStream;
import org.galteza.util.BackedInputStream;
import org.galteza.util.CCITTInputStream;
import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.LZWInputStream;
import org.galteza.util.RLEInputStream;

/**
 * <p>A <code>PDFStream</code> instance represents a single
 * Stream within a PDF file.
 */
class PDFStream extends PDFObject {

    /**
     * Bytes as stored, encrypted under the handler below when needsDecryption says so; every
     * reader works on a duplicate(), so these bytes can be read any number of times.
     */
    private BackedInputStream data;
    /**
     * Passed to getDecryptionStream when reading, and compared with the numbers given to
     * writeObject to decide whether the stored bytes can be copied as they are.
     */
    private int objNum, generation;
    private EncryptionHandler encryption;
    private PDFDictionary dict;
    /**
     * JBIG2 output file recorded by getDecodedStream; finalize deletes it.
     */
    private File tempFile;
    /**
     * Starts true, so a new stream counts as modified until setModified(false) is called.
     */
    private boolean modified = true;

    boolean isReferenceable() {
        return true; 
    }

    /**
     * With copy false both streams share one dictionary object; with copy true, o's entries are
     * merged into this stream's own dictionary. The data object is shared in both cases.
     */
    void copyFrom(PDFStream o, boolean copy) {
        this.data = o.data;
        this.objNum = o.objNum;
        this.generation = o.generation;
        this.encryption = o.encryption;
        if (copy) {
            getDict().merge(o.getDict());
        } else {
            this.dict = o.dict;
        }
    }

    /**
     * Replaces the data and sets Length to its byte count; the handler and numbers describe how
     * these bytes are encrypted, if at all.
     */
    void setData(BackedInputStream data, EncryptionHandler encryption, int objNum, int generation) {
        if (isImmutable()) {
            throw new IllegalStateException("Immutable");
        }
        this.data = data;
        this.encryption = encryption;
        this.objNum = objNum;
        this.generation = generation;
        dict.put("Length", new PDFNumber(data.length()));
        this.modified = true;
    }

    void setData(byte[] data, int off, int len, EncryptionHandler encryption, int objNum, int generation) {
        setData(BackedInputStream.getInstance(data,off,len), encryption, objNum, generation);
    }

    void setDict(PDFDictionary dict) {
        this.dict = dict;
    }

    /**
     * A stream counts as changed if either its data or its dictionary has changed.
     */
    final boolean isModified() { return modified || getDict().isModified(); }
    final boolean isContainer() { return getDict().isContainer(); }
    final void setModified(boolean val) { this.modified = val; getDict().setModified(val); }

    Iterator childIterator() { return getDict().childIterator(); }

    /**
     * True both when no data is set and when the data has zero bytes.
     */
    boolean isEmpty() {
        return (data == null || data.length() == 0);
    }

    /**
     * Create and return a deep copy for cloning purposes
     */
    PDFObject deepCopy(IdentityMap context) {
        // Immutable streams are shared rather than copied.
        if (isImmutable()) {
            return this;
        }
        // context maps originals to copies, so a stream reached twice in one deep copy yields a
        // single copy, and reference cycles stop here.
        PDFStream copy = (PDFStream)context.get(this);
        if (copy == null) {
            copy = (PDFStream)shallowCopy();
            context.put(this, copy);
            // The copy is registered in context before its dictionary is copied, so a dictionary
            // that points back to this stream gets the copy.
            copy.dict = (PDFDictionary)getDict().deepCopy(context);;
        }
        return copy;
    }

    PDFObject shallowCopy() {
        if (isImmutable()) {
            return this;
        }
        if (this.data == null) {
            throw new IllegalStateException("Trying to clone an open stream");
        }
        // The clone shares the data object but gets its own shallow copy of the dictionary and no
        // temp file, so finalizing the clone can't delete this stream's JBIG2 output.
        PDFStream ps = (PDFStream)clone();
        ps.setData(this.data, this.encryption, this.objNum, this.generation);
        ps.setDict((PDFDictionary)getDict().shallowCopy());
        ps.modified = true;
        ps.tempFile = null;
        return ps;
    }

    PDFDictionary getDict() {
        // Created on first use, so getDict never returns null.
        if (dict == null) {
            dict = new PDFDictionary();
        }
        return dict;
    }

    PDFDictionary getDictionary() {
        return getDict();
    }

    PDF getDocument() {
        return getDict().getDocument();
    }

    void setDocument(PDF doc) {
        getDict().setDocument(doc);
    }

    void resolveReferences() {
        getDict().resolveReferences();
    }

    void setImmutable() {
        getDict().setImmutable();
    }

    boolean isImmutable() {
        return getDict().isImmutable();
    }

    /**
     * Write this entire object to the specified stream,
     * encrypting the data with the specified handler if
     * one is given.
     */
    final void writeObject(XRefTable xrefTable, OutputStream out, EncryptionHandler encryption, int objNum, int gen) throws IOException {
        // Data must have been set through setData or copyFrom first.
        if (data == null) {
            throw new IllegalStateException("Uninitialized "+this);
        }
        PDFDictionary d = getDict();
        // Chooses the case. It is -1 when there is no target handler. Without a Type entry it is 2
        // if the handler encrypts streams, else 1. With a Type entry it is 0 for Metadata or
        // EmbeddedFile streams that the handler leaves unencrypted, and 2 otherwise.
        switch((encryption == null) ? -1 : d.getName("Type") == null ? (encryption.isStreamEncrypted() ? 2 : 1) :
                        d.getName("Type").equals("Metadata") && !encryption.isMetadataEncrypted() ||
                        d.getName("Type").equals("EmbeddedFile") && !encryption.isEmbeddedFileEncrypted() ? 0 : 2) {
            case 0: // leave raw
                // Output skips the target encryption, and Crypt is put first in the Filter entry.
                encryption = null;
                if (this.needsDecryption()) {
                    // A merged copy is edited only when the stored bytes need decrypting;
                    // otherwise Crypt goes into this stream's own dictionary.
                    d = new PDFDictionary();
                    d.merge(getDict());
                }
                if (d.get("Filter") == null) {
                    d.put("Filter", new PDFName("Crypt"));
                } else if (d.get("Filter") instanceof PDFArray) {
                    // An array that already starts with Crypt is left alone; otherwise
                    // [/FlateDecode] becomes [/Crypt /FlateDecode].
                    if (! d.getArray("Filter").get(0).equals("Crypt")) {
                        d.getArray("Filter").insert(0, new PDFName("Crypt"));
                    }
                } else if (! d.get("Filter").equals("Crypt")) {
                    // A single filter name such as /FlateDecode becomes the two-entry array
                    // [/Crypt /FlateDecode].
                    PDFArray a = new PDFArray(2);
                    a.add(new PDFName("Crypt"));
                    a.add(d.getName("Filter"));
                    d.put("Filter", a);
                }
                break;
            case 1: // decrypt
                // The target handler doesn't encrypt streams, so this stream is written without
                // encryption.
                encryption = null;
                break;
            case -1:
            case 2: // leave as-is
                break;
        }

        // One filter index per 4 bits with the first filter lowest; 0 means no filter.
        int filterCode = filterCodes(d.get("Filter")); 
        OutputProfile outp = (this.getDocument() == null) ? null : this.getDocument().getBasicOutputProfile();
        // uncompress holds when the profile denies regular compression and the stream has any
        // filter.
        boolean uncompress = outp == null ? false : outp.isDenied(OutputProfile.Feature.RegularCompression) && filterCode != 0;
        boolean compress = outp == null ? false : outp.isRequired(OutputProfile.Feature.MaximumCompression);
        // fix holds when regular compression is required and either of two cases applies. The
        // first: the code is not exactly 1, 2, 7, 8, 9 or 10 (a single Flate, CCITT, DCT, Crypt,
        // index 9 or JBIG2 filter), the stream is not Metadata, and it is longer than 32 bytes.
        // The second: maximum compression is also required, the filter is Flate alone, and the
        // MaximumCompression extra is not yet set. For example, an unfiltered 100-byte stream has
        // code 0, so it is re-encoded.
        boolean fix = outp == null ? false : outp.isRequired(OutputProfile.Feature.RegularCompression) && 
                    ((!(filterCode == 1 || filterCode == 2 || filterCode == 7 || filterCode == 9 || filterCode == 10 || filterCode == 8)) && 
                        (!(d.containsKey("Type") && d.getName("Type").equals("Metadata"))) 
                        && data.length() > 32
                      || 
                        (compress && filterCode == 1)
                      && !d.hasExtra("MaximumCompression"));
        // The decoded bytes are written back through a PDFStreamWriter on this stream, with hints
        // put in the dictionary extras first; the MaximumCompression extra keeps a Flate stream
        // from being re-encoded again on a later write.
        if ((uncompress || fix) && !isImmutable()) {
            InputStream in = getDecodedStream();
            if (uncompress) {
                d.putExtra("SuggestedFilter", new PDFName("None"));
            } else if (compress) {
                d.putExtra("MaximumCompression", PDFBoolean.TRUE);
            }
            PDFStreamWriter cw = new PDFStreamWriter(this);
            copyStream(in, cw.getOutputStream());
            in.close();
            cw.finish();
        }

        // Stored bytes are copied unchanged when there is no target handler and they aren't
        // encrypted, or when the target handler and numbers equal those they were encrypted with.
        boolean dontdecrypt = encryption == null && !needsDecryption() || 
                              encryption != null && encryption.equals(this.encryption) && this.objNum == objNum && this.generation == gen;

        InputStream in = this.data.duplicate();
        if (dontdecrypt) { // the PDFStream encryption matches the encryption given when writing
            d.writeObject(xrefTable, out, encryption, objNum, gen);
            writeString("\nstream\r\n", out);
            copyStream(in, out);
        } else {
            // Wrapping out this way means closing the encryption stream below leaves out open for
            // the endstream marker.
            OutputStream eout = new NoCloseOutputStream(this, out); 
            // Length is the stored byte count; declen follows the bytes through decryption and
            // re-encryption.
            int len = d.getNumber("Length").intValue();
            int declen = len;
            if (needsDecryption()) {
                in = this.encryption.getDecryptionStream(in, this.objNum, this.generation);
                declen = this.encryption.getDecryptedStreamLength(len);
                if (declen < 0) { // length unknown, so count the decrypted bytes
                    // A second, separate pass decrypts a fresh duplicate into a NullOutputStream
                    // just to count the bytes; for example, 1000 decrypted bytes give a declen of
                    // 1000.
                    final InputStream in2 = this.encryption.getDecryptionStream(this.data.duplicate(), this.objNum, this.generation);
                    final CountingOutputStream cos = new CountingOutputStream(new NullOutputStream(this));
                    copyStream(in2, cos);
                    in2.close();
                    declen = (int)cos.tell();
                }
            }
            if (encryption != null) {
                eout = encryption.getEncryptionStream(eout, objNum, gen);
                // declen now holds the length after re-encrypting the decrypted bytes.
                declen = encryption.getEncryptedStreamLength(declen);
            }

            if (len != declen) {
                // The new Length goes into a copy, so this stream's own dictionary keeps the
                // length of the stored bytes.
                if (d == getDict()) {
                    d = new PDFDictionary();
                    d.merge(getDict());
                }
                d.put("Length", new PDFNumber(declen));
            }

            d.writeObject(xrefTable, out, encryption, objNum, gen);
            writeString("\nstream\r\n", out);
            out.flush();
            copyStream(in, eout);
            eout.close();
        }
        in.close();
        // PDF/A wants an end-of-line before endstream, which Length doesn't count
        writeString(outp != null && outp.isDenied(OutputProfile.Feature.NoEOLStream) ? "\nendstream" : "endstream", out);
    }

    /**
     * Decides whether the stored bytes must pass through the handler. When Crypt is the first
     * filter, that is only when the first DecodeParms entry names a crypt filter other than
     * Identity; otherwise it is whenever the handler encrypts streams.
     */
    private boolean needsDecryption() {
        boolean needsdecrypt = false;
        if (this.encryption != null) {
            if ((filterCodes(dict.get("Filter")) & 0xF) == 8) {
                PDFObject defilter = dict.get("DecodeParms");
                if (defilter instanceof PDFArray) {
                    defilter = ((PDFArray)defilter).get(0);
                }
                PDFDictionary parms = (defilter instanceof PDFDictionary) ? (PDFDictionary)defilter : null;
                needsdecrypt = parms != null && parms.containsKey("Name") && !parms.get("Name").equals("Identity");
            } else {
                needsdecrypt = this.encryption.isStreamEncrypted();
            }
        }
        return needsdecrypt;
    }

    /**
     * Return the stored data with any encryption removed but the filters not applied
     */
    final InputStream getRawData() {
        InputStream in = this.data.duplicate();
        // Uses the same rule as writeObject, so the filters are left for the caller to apply.
        if (needsDecryption()) {
            in = this.encryption.getDecryptionStream(in, this.objNum, this.generation);
        }
        return in;
    }

    /**
     * Return the raw binary data as a decompressed stream
     */
    final InputStream getDecodedStream() {
        PDFDictionary d = getDict();
        int i = filterCodes(d.get("Filter"));
        InputStream in = this.data.duplicate();
        EncryptionHandler enc = this.encryption;
        // With no filters the loop below never runs, so decryption is decided here.
        if (i == 0 && enc != null && enc.isStreamEncrypted()) {
            in = enc.getDecryptionStream(in, this.objNum, this.generation);
        }
        int count=0;
        // Each pass takes the lowest 4 bits as the next filter; for example, code 0x13 applies
        // index 3 (Ascii85) with DecodeParms[0], then index 1 (Flate) with DecodeParms[1].
        while (i != 0) {
            int idx = i & 0xF;
            i /= 16;
            // A single DecodeParms dictionary is reused for every filter, while an array supplies
            // one entry per filter.
            PDFObject defilter = d.get("DecodeParms");
            if (defilter instanceof PDFArray) {
                defilter = ((PDFArray)defilter).get(count);
            }
            PDFDictionary parms = (defilter instanceof PDFDictionary) ? (PDFDictionary)defilter : null;
            count++;
            if (idx == 8) { // crypt
                PDFName name = parms == null ? null : parms.getName("Name");
                // Only a named crypt filter other than Identity decrypts; clearing enc afterwards
                // stops any later filter from decrypting again.
                if (name != null && !name.equals("Identity") && enc != null) {
                    in = enc.getDecryptionStream(in, this.objNum, this.generation);
                }
                enc = null;
            } else {
                // Decryption happens at most once, before the first non-Crypt filter decodes.
                if (enc != null) {
                    if (enc.isStreamEncrypted()) {
                        in = enc.getDecryptionStream(in, this.objNum, this.generation);
                    }
                    enc = null;
                }
                if (idx == 1 || idx == 6) { // FlateDecode or LZWDecode
                    InputStream i2;
                    if (idx == 6) {
                        // EarlyChange defaults to 1, which selects the TIFF variation of LZW; any
                        // other value selects the normal one.
                        int earlychng = (parms != null && parms.containsKey("EarlyChange")) ? parms.getNumber("EarlyChange").intValue() : 1;
                        i2 = new LZWInputStream(in, 9, earlychng == 1 ? LZWInputStream.VARIATION_TIFF : LZWInputStream.VARIATION_NORMAL);
                    } else {
                        i2 = new FlateInputStream(in);
                    }
                    int predictor = (parms != null && parms.containsKey("Predictor")) ? parms.getNumber("Predictor").intValue() : 1;
                    // Predictor values of 10 and up select the PNG predictor and 2 the TIFF one;
                    // any other value leaves the data as it is. parms is non-null here, since the
                    // predictor value came from it.
                    if (predictor >= 10) {
                        int bpc = parms.containsKey("BitsPerComponent") ? parms.getNumber("BitsPerComponent").intValue() : 8;
                        int colors = parms.containsKey("Colors") ? parms.getNumber("Colors").intValue() : 1;
                        int columns = parms.containsKey("Columns") ? parms.getNumber("Columns").intValue() : 1;
                        // The PNG predictor receives bits per pixel; for example, 3 colors of 8
                        // bits give 24.
                        i2 = new PngPredictorInputStream(i2, predictor, columns, colors*bpc);
                    } else if (predictor == 2) {
                        int colors = parms.containsKey("Colors") ? parms.getNumber("Colors").intValue() : 1;
                        int bpc = parms.containsKey("BitsPerComponent") ? parms.getNumber("BitsPerComponent").intValue() : 8;
                        int columns = parms.containsKey("Columns") ? parms.getNumber("Columns").intValue() : 1;
                        i2 = new PredictorInputStream(i2, columns, bpc, colors);
                    }
                    in = new BufferedInputStream(i2);
                } else if (idx == 7) { // DCTDecode
                    int w = d.getNumber("Width").intValue();
                    int h = d.getNumber("Height").intValue();
                    // The ColorSpace entry must already be a PDFColorSpace.
                    int cc = ((PDFColorSpace)d.get("ColorSpace")).getComponents();
                    // Without ColorTransform, 3-component images default to mode 1 and all others
                    // to 0.
                    int mode = (cc == 3) ? 1 : 0;
                    if (parms != null && parms.containsKey("ColorTransform")) {
                        mode = parms.getNumber("ColorTransform").intValue();
                    }
                    in = new JpegImageStream(in, w, h, cc, mode);
                } else if (idx == 9) {
                    in = new Jpeg2000InputStream(in);
                } else if (idx == 10) { // JBIG2Decode
                    PDFStream globals = (parms != null) ? parms.getStream("JBIG2Globals") : null;
                    JBIG2InputStream jin = new JBIG2InputStream(in, this, globals);
                    in = jin;
                    // The decoder's output file is recorded so finalize can delete it.
                    this.tempFile = jin.getOutputFile();
                } else if (idx == 2) {
                    // Defaults are 1728 columns and K of 0; K < 0 and K > 0 are passed as two
                    // separate flags, and BlackIs1 is passed negated.
                    int columns =  (parms != null && parms.containsKey("Columns")) ? parms.getNumber("Columns").intValue() : 1728;
                    int k =  (parms != null && parms.containsKey("K")) ? parms.getNumber("K").intValue() : 0;
                    boolean eba =  (parms != null && parms.containsKey("EncodedByteAlign")) ? parms.getBoolean("EncodedByteAlign").getValue() : false;
                    boolean bi1 =  (parms != null && parms.containsKey("BlackIs1")) ? parms.getBoolean("BlackIs1").getValue() : false;

            	    // Rows is passed only when EndOfBlock is explicitly false; otherwise 0 is
            	    // passed.
            	    int rows = (parms != null && parms.containsKey("EndOfBlock") && !parms.getBoolean("EndOfBlock").getValue() && parms.containsKey("Rows")) ? parms.getNumber("Rows").intValue() : 0;

                    in = new CCITTInputStream(in, columns, k < 0, eba, k>0, false, !bi1, rows);
                } else if (idx == 3) {
                    in = new Ascii85InputStream(in);
                } else if (idx == 4) {
                    in = new ASCIIHexInputStream(in);
                } else if (idx == 5) { // RunLengthDecode
                    in = new RLEInputStream(in);
                } else if (idx == 8) { // crypt
                } else {
                    // Any other index fails with the matching filter name.
                    String filter = PDFObject.FILTER_NAMES[idx];
                    throw new RuntimeException("Can't decompress \""+filter+"\" stream");
                }
            }
        }
        return in;
    }

    /* Recompress the stream, so it uses the specified filter.
     */
    final void recompress(PDFName filter) {
        // IOExceptions are printed and not passed on to the caller.
        try {
            InputStream in = getDecodedStream();
            try {
                // The chosen filter reaches PDFStreamWriter through the SuggestedFilter extra.
                dict.putExtra("SuggestedFilter", filter);
                PDFStreamWriter cw = new PDFStreamWriter(this);
                copyStream(in, cw.getOutputStream());
                cw.finish();
            } finally {
                in.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        String ret = isImmutable() ? "$" : "";
        XRefTable.XRefEntry xre = null;
        try {
            xre = getDocument().getXref().findEntry(this);
            // If the document or its xref entry can't be found, the exception is caught and the
            // prefix is printed without numbers.
            ret += super.toString()+"("+xre.getObjNum()+"/"+xre.getGen()+"){";
        } catch(Exception e) {
            ret += super.toString()+"{";
        }

        for (String k : (Set<String>) getDict().keys()) {
            PDFObject obj = dict.get(k);
            // Values that can't be referenced print inline; indirect references and other
            // referenceable values print as <obj/gen>, or as an identity hash when the xref has no
            // entry for them.
            if (obj == null || !obj.isReferenceable()) {
                ret += k+"="+obj+" ";
            } else if (obj instanceof IndirectReference) {
                ret += k+"=<"+((IndirectReference)obj).getObjectNumber()+"/"+((IndirectReference)obj).getGeneration()+"> ";
            } else {
                xre = getDocument() == null ? null : getDocument().getXref().findEntry(obj);
                if (xre != null) {
                    ret += k+"=<"+xre.getObjNum()+"/"+xre.getGen()+"> ";
                } else {
                    ret += k+"=<REF:"+Integer.toHexString(System.identityHashCode(obj))+"> ";
                }
            }
        }
        // Drops the trailing space and appends the data length, e.g. "...{Length=10 len=10"; with
        // no keys the string ends at '{'.
        ret = ret.charAt(ret.length()-1) == '{' ? ret : (ret.substring(0, ret.length()-1)+" len="+(data == null ? 0 : data.length())); // consume trailing space if not immediate
        return ret;
    }

    protected void finalize() {
        // Removes the JBIG2 output file recorded by getDecodedStream.
        if (tempFile != null) {
            tempFile.delete();
        }
    }
}
