package org.galteza.pdf2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.Worker;

/**
 * <p>This class parses an existing PDF file, reading its cross-reference
 * tables and the objects they refer to.</p>
 */
public final class PDFReader {

    final BackedInputStream source;
    private final boolean ownsStream; // Whether closeStream() closes the source
	private final PdfTokenizer tokens;
    final OutputProfile profile;
	XRefTable xref;
    private boolean hasFileId;
    private int revisionIndex;
    private int xrefOffset;
    private int minorVersion;
	EncryptionHandler encryption;

    /**
     * Create a new <code>PDFReader</code>, ready to parse <i>in</i>.
     * As we have no password, if the file turns out to be encrypted,
     * an exception is thrown.
     *
     * @throws IOException If there's a problem parsing <i>in</i>.
     */
	public PDFReader(final File in) throws IOException {
        this(in, (EncryptionHandler)null);
    }

    /**
     * Create a new <code>PDFReader</code>, ready to parse <i>in</i>.
     * If the file uses encryption, this password is used to decrypt it and allow
     * access to the contents.
     *
     * @throws IOException If there's a problem parsing <i>in</i>.
     */
	public PDFReader(final File in, final String password) throws IOException {
    	this(in, password == null ? null : new StandardEncryptionHandler(password));
	}

    /**
     * Create a new <code>PDFReader</code>, ready to parse <i>in</i>.
     * As we have no password, if the file turns out to be encrypted,
     * an exception is thrown.
     *
     * @throws IOException If there's a problem parsing <i>in</i>.
     */
    public PDFReader(final InputStream in) throws IOException {
        this(in, (EncryptionHandler)null);
    }

    /**
     * Create a new <code>PDFReader</code>, ready to parse <i>in</i>.
     * If the file uses encryption, this password is used to decrypt it and allow
     * access to the contents.
     *
     * @throws IOException If there's a problem parsing <i>in</i>.
     */
    public PDFReader(final InputStream in, final String password) throws IOException {
    	this(in, new StandardEncryptionHandler(password));
    }

    /**
     * Create a new <code>PDFReader</code>, ready to parse <i>in</i>.
     * The <code>EncryptionHandler</code> will be used to try to decrypt the contents.
     * If decryption fails, the file can still be opened if the handler returns true
     * from {@link org.galteza.pdf2.EncryptionHandler#hasRight EncryptionHandler.hasRight}
     * for the String <b>OpenAnyway</b>
     *
     * @throws IOException If there's a problem accessing <i>in</i>.
     * @throws SecurityException If the handler does not allow access to the file.
     */
    public PDFReader(final InputStream in, final EncryptionHandler encryption) throws IOException {
        this(in, encryption, null);
    }

    /**
     * Create a new <code>PDFReader</code>, ready to parse <i>in</i>.
     * The <code>EncryptionHandler</code> will be used to try to decrypt the contents.
     *
     * @throws IOException If there's a problem accessing <i>in</i>.
     */
    public PDFReader(final File in, final EncryptionHandler encryption) throws IOException {
        this(in, encryption, null);
    }

    /**
     * Create a new <code>PDFReader</code>, ready to parse <i>in</i>.
     * The <code>EncryptionHandler</code> will be used to try to decrypt the contents.
     * If decryption fails, the file can still be opened if the handler returns true
     * from {@link org.galteza.pdf2.EncryptionHandler#hasRight EncryptionHandler.hasRight}
     * for the String <b>OpenAnyway</b>
     *
     * @param progress represents the progress so far of parsing the file. The progress will be stored
     * as a float between 0.0 and 1.0 in the first element of the array. If null or empty, progress is
     * not reported. Note this array may be updated from a different thread, so reading this array
     * should be thread safe.
     * @throws IOException If there's a problem accessing <i>in</i>.
     * @throws SecurityException If the handler does not allow access to the file.
     */
    public PDFReader(final InputStream in, final EncryptionHandler encryption, final float[] progress) throws IOException {
        this(in, new EncryptionHandler[]{encryption}, progress);
    }

    /** 
     * Create a new <code>PDFReader</code>. The <code>EncryptionHandler</code> will be used to
     * try to decrypt the contents.
     *
     * @param progress represents the progress so far of parsing the file. The progress will be stored
     * as a float between 0.0 and 1.0 in the first element of the array. If null or empty, progress is
     * not reported. Note this array may be updated from a different thread, so reading this array
     * should be thread safe.
     * @throws IOException If there's a problem accessing <i>in</i>.
     */
    public PDFReader(final File in, final EncryptionHandler encryption, final float[] progress) throws IOException {
        this(in, new EncryptionHandler[]{encryption}, progress);
    }

    /**
     * Create a new <code>PDFReader</code>. The array of <code>EncryptionHandler</code>s will be
     * tried in order until one successfully decrypts the file.
     *
     * @param progress represents the progress so far of parsing the file. The progress will be stored
     * as a float between 0.0 and 1.0 in the first element of the array. If null or empty, progress is
     * not reported. Note this array may be updated from a different thread, so reading this array
     * should be thread safe.
     * @throws IOException If there's a problem accessing <i>in</i>.
     */
    public PDFReader(final InputStream in, final EncryptionHandler[] encryption, final float[] progress) throws IOException {
        this(BackedInputStream.getInstance(in,false), encryption, "%PDF-", true, progress);
    }

    /**
     * Create a new <code>PDFReader</code>. The array of <code>EncryptionHandler</code>s will be
     * tried in order until one successfully decrypts the file.
     *
     * @param progress represents the progress so far of parsing the file. The progress will be stored
     * as a float between 0.0 and 1.0 in the first element of the array. If null or empty, progress is
     * not reported. Note this array may be updated from a different thread, so reading this array
     * should be thread safe.
     * @throws IOException If there's a problem accessing <i>in</i>.
     */
    public PDFReader(final File in, final EncryptionHandler[] encryption, final float[] progress) throws IOException {
        this(BackedInputStream.getInstance(in), encryption, "%PDF-", true, progress);
    }

    PDFReader(final InputStream in, final EncryptionHandler[] encryption, final String header, final boolean ownsStream, final float[] progress) throws IOException {
        this(BackedInputStream.getInstance(in,false), encryption, header, ownsStream, progress);
    }

    private PDFReader(final BackedInputStream source, final EncryptionHandler[] encryption, final String header, final boolean ownsStream, float[] progress) throws IOException {
        if (progress==null || progress.length<1)
            progress = new float[1];
        profile = new OutputProfile(OutputProfile.Default);
        this.ownsStream = ownsStream;
        this.source = source;
        tokens = new PdfTokenizer(source);
        try {
            PDF.init(PDFReader.class);
            progress[0]=0;
            // The header may be preceded by up to 1024 bytes of junk
            source.search(PDFObject.toBytes(header), 1030);
            int start = source.tell();
            if (start>1024)
                throw new IOException("Not a valid PDF file - does not begin with \""+header+"\"");
            if (start!=0)
                profile.set(OutputProfile.Feature.HeaderNotAtStart);
            byte[] buf = new byte[16];
            source.read(buf);
            minorVersion = buf[7]-'0';
            switch (minorVersion) {
                case 0:
                    profile.set(OutputProfile.Feature.PDFVersion10);
                    break;
                case 1:
                    profile.set(OutputProfile.Feature.PDFVersion11);
                    break;
                case 2:
                    profile.set(OutputProfile.Feature.PDFVersion12);
                    break;
                case 3:
                    profile.set(OutputProfile.Feature.PDFVersion13);
                    break;
                case 4:
                    profile.set(OutputProfile.Feature.PDFVersion14);
                    break;
                case 5:
                    profile.set(OutputProfile.Feature.PDFVersion15);
                    break;
                case 6:
                    profile.set(OutputProfile.Feature.PDFVersion16);
                    break;
                case 7:
                    profile.set(OutputProfile.Feature.PDFVersion17);
                    break;
                case 8:
                    profile.set(OutputProfile.Feature.PDFVersion18);
                    break;
                default:
                    break;
            }
            for (int i=0; i<header.length(); i++) {
                if (buf[i]!=header.charAt(i))
                    throw new IOException("Not a valid PDF file - does not begin with \""+header+"\"");
            }
            // The header line should be followed by a comment of four bytes above 127
            int pos = 9;
            if (buf[pos]!='%')
                pos++;
            if (buf[pos]!='%' || buf[pos+1]>=0 || buf[pos+2]>=0 || buf[pos+3]>=0 || buf[pos+4]>=0)
                profile.set(OutputProfile.Feature.NoFourByteComment);
            source.seek(start);
            boolean linearized = source.search(PDFObject.toBytes("/Linearized"), 1200);
            if (linearized)
                profile.set(OutputProfile.Feature.Linearized);
            source.seek(start);
            loadXRefs(start, "%PDF-"==header, linearized, false, progress, encryption);
        } catch (Throwable e) {
            closeStream();
            if (e instanceof Error)
                throw (Error)e;
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            if (e instanceof IOException)
                throw (IOException)e;
        }
    }

    /**
     * Return the cross-reference table of the most recent revision
     */
    XRefTable getXRef() { 
    	return xref;
    }

    /**
     * Return the number of major "revisions" this PDF file contains, which is
     * the number of times changes have been appended to the file.
     */
    public int getNumberOfRevisions() {
        return revisionIndex+1;
    }

    /**
     * Get the minor digit of the PDF version number
     */
    int getMinorVersion() {
		return minorVersion;
	}

    /**
     * Return the OutputProfile describing the features used by this file
     */
    OutputProfile getProfile() {
        return profile;
    }

    private static void parseError(String err, PDFReader reader) throws IOException {
        throw new IOException("Parse error at "+reader.source.tell()+": "+err);
    }

    int getXRefOffset() {
        return xrefOffset;
    }

    BackedInputStream getInputStream() {
        return source;
    }

    EncryptionHandler getEncryption() {
        return encryption;
    }

    /**
     * Return the offset just after each "%%EOF" marker in the file, oldest revision
     * first. A signature's ByteRange ends at one of these if it covers whole revisions.
     */
    int[] getRevisionEnds() throws IOException {
        List ends = new ArrayList();
        BackedInputStream in = source.duplicate();
        byte[] eof = PDFObject.toBytes("%%EOF");
        in.seek(0);
        while (in.search(eof)) {
            in.seek(in.tell() + eof.length);
            ends.add(new Integer(in.tell()));
        }
        int[] out = new int[ends.size()];
        for (int i=0; i<out.length; i++)
            out[i] = ((Integer)ends.get(i)).intValue();
        return out;
    }

    protected void finalize() {
        closeStream();
    }

    void closeStream() {
        try {
            if (ownsStream)
                source.close();
        } catch (IOException e) {
        }
    }

    private void loadXRefs(int pdfMarkerIndex, boolean warn, boolean searchXRefs, boolean forceSearch, final float[] progress, EncryptionHandler[] enchandlers) throws IOException {
		this.xref = new XRefTable();
        this.revisionIndex = 0;
        this.hasFileId = false; 

        // Search the final few bytes for "%%EOF"
        // It's not always the last thing in the file
        // though - it can be truncated, or it can have a null byte
        source.seek(source.length()-5);
        if (!source.search(PDFObject.toBytes("%%EOF"), -1024))
            throw new IOException("Can't find %%EOF - not a valid PDF file");
        if (source.tell()<source.length()-7)
            profile.set(OutputProfile.Feature.TrailerNotAtEnd);
        int offset = 0;
        if (source.search(PDFObject.toBytes("startxref"), -24))
        {	tokens.readNextToken();
            offset = tokens.readNextToken().parseInt();
        } else if (warn)
        {	PDF.reportWarning("RD1", "Can't find startxref - check the file ends with %%EOF");
        }
        try {
            if (forceSearch)
                throw new XRefException("Too many errors, ignoring XRef");
            xrefOffset = offset; // do this after so not updated in failure mode
            PDFDictionary trailer = readXRef(offset, pdfMarkerIndex, xref);
            xref.loadTrailer(trailer);
            this.hasFileId = xref.getTrailer().containsKey("ID"); // Although not required, this is essential for encryption
            XRefTable table = xref;
            while (table.getTrailer().containsKey("Prev")) {
                if (offset<250) {
                    // Offsets near the start of the file are merged into the current table
                    offset = table.getTrailer().getNumber("Prev").getInt();
                    PDFDictionary prevtrailer = readXRef(offset, pdfMarkerIndex, table);
                    table.getTrailer().remove("Prev");
                    table.loadTrailer(prevtrailer);
                    continue;
                }
                XRefTable prev = new XRefTable();
                table.setPrev(prev);
                offset = table.getTrailer().getNumber("Prev").getInt();
                prev.loadTrailer(readXRef(offset, pdfMarkerIndex, prev));
                table = prev;
                revisionIndex++;
            }
        } catch (final XRefException ex) {
            if (warn)
                PDF.reportWarning("RD3", ex.getMessage());
            profile.set(OutputProfile.Feature.FileIsDamaged);
			try
			{	scanObjects(pdfMarkerIndex, xref);
			} catch (XRefException ex2)
			{	parseError(ex2.toString(), this);
			}
            xref.getTrailer().remove("Prev");
        }

        progress[0]=0.05f;
        if (xref.getTrailer().containsKey("Encrypt"))
        {	IndirectReference o = (IndirectReference)xref.getTrailer().getRaw("Encrypt");
            encryption = openEncryption(o, xref, enchandlers);
        }

        // Read every object of every revision using worker threads, and wait for them to finish
        XRefTable xreftable = xref;
        int xrefCount=0; while (xreftable!=null) {
            xrefCount += xreftable.entryCount();
            xreftable = xreftable.getPrev();
        }
        xreftable = xref;
        final int[] cnt = new int[1];
        final int[] errcount = new int[1];
        final float totalxrefs = xrefCount;
        final int fixlimit = (forceSearch ? Integer.MAX_VALUE : 6);
        int threads = PDF.getThreadCount("Read");
        while (xreftable!=null && errcount[0]<fixlimit) {
            Worker worker = new Worker(threads, xreftable.sortedIterator()) {

                final ThreadLocal parsers = new ThreadLocal() {
                    protected synchronized Object initialValue() {
                        // Create a new parser for each thread, but with the same source
                        PdfTokenizer newsource = new PdfTokenizer(source.duplicate());
                        return new ObjectParser(newsource, xref, profile, encryption);
                    }
                };
                public boolean isActive() {
                    synchronized (errcount) {
                        return errcount[0]<fixlimit;
                    }
                }
                public void action(Object obj, int priority) {
                    final ObjectParser resourceParser = (ObjectParser)parsers.get();
                    XRefTable.XRefEntry entry = (XRefTable.XRefEntry)obj;
                    readObject(entry, resourceParser, errcount, cnt);
                    progress[0]=cnt[0]/totalxrefs*0.90f+0.05f;
                }
                public void completed(int threadIndex) {
                    parsers.set(null);
                    if (PDF.javaMajorVersion>4) {
                        parsers.remove();
                    }
                }
            };
            try {
                worker.start();
            } catch (Exception e) {
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                throw (IOException)e;
            }
            xreftable = xreftable.getPrev();
        }
        if (errcount[0]>=fixlimit) {
            loadXRefs(pdfMarkerIndex, warn, searchXRefs, true, progress, enchandlers);
        } else {
            if (encryption!=null) {
                encryption.finishedDecrypt();
                encryption.setOwner(null);
            }
        }
    }

    /**
     * @param errcount Counter used to count errors
     * @param cnt Counter used to count objects read
     */
    final void readObject(XRefTable.XRefEntry entry, ObjectParser o, int[] errcount, int[] cnt) {
        if (entry.getObject()!=null) {
            // Do nothing.
        } else {
            int objno = entry.getObjNum();
            int gen = entry.getGen();
            PDFObject pdfobj;
            if (entry.getObjectStreamNum()!=0) {
                ; // Objects inside object streams are read along with their stream
            } else {
                int offset = entry.getOffset();
                try {
                    pdfobj = o.readObjectAt(offset, objno, gen);
                } catch (Exception e) {
                    PDF.reportWarning("RD4", "Can't read object "+objno+"/"+gen+" (1): "+e);
                    pdfobj = PDFObject.NULL;
                    profile.set(OutputProfile.Feature.FileIsDamaged);
                    synchronized (errcount) {
                        errcount[0]++;
                    }
                }
                if (pdfobj!=null) {
                    // If it's an Object Stream we want to keep the root
                    // object forever
                    if (pdfobj instanceof PDFStream && ((PDFStream)pdfobj).getDict().containsKey("Type") && ((PDFStream)pdfobj).getDict().getName("Type").equals("ObjStm")) {
                        try {
                            ObjectStream os = new ObjectStream((PDFStream)pdfobj, xref, profile);
                            entry.setObject(os); // Keep the object stream
                            int osobjno = objno;
                            for (int i=0; i<os.getObjectCount(); i++) {
                                objno = os.getObjectNum(i);
                                pdfobj = os.readNext();
                                XRefTable.XRefEntry xrobj = xref.findEntryByNum(objno, 0);
                                if (xrobj!=null && xrobj.getObject()==null && xrobj.getObjectStreamNum()==osobjno && xrobj.getIndex()==i) {
                                    xrobj.setObject(pdfobj);
                                    synchronized (cnt) {
                                        cnt[0]++;
                                    }
                                }
                            }
                            os.closeParser();
                        } catch (IOException e) {
                            PDF.reportWarning("RD4", "Can't read Object Stream "+objno+"/"+gen+" (2): "+e);
                        }
                    } else {
                        entry.setObject(pdfobj);
                        synchronized (cnt) {
                            cnt[0]++;
                        }
                        if (pdfobj instanceof PDFDictionary && !xref.getTrailer().containsKey("Root") && ((PDFDictionary)pdfobj).containsKey("Type")) {
                			if (((PDFDictionary)pdfobj).get("Type").equals("Catalog"))
                			{	xref.getTrailer().put("Root", pdfobj);
                			}
                        }
                    }
                }
            }
        }
    }

    private EncryptionHandler openEncryption(IndirectReference enc, XRefTable xref, EncryptionHandler[] initialHandlers) throws IOException {
        int encno = enc.getObjectNumber();
        int encgen = enc.getGeneration();
        XRefTable.XRefEntry root = xref.findEntryByNum(encno, encgen);
    	PDFArray pdfid = xref.getTrailer().getArray("ID");
    	ObjectParser parser = new ObjectParser(tokens, xref, profile, null);
		PDFDictionary pendadd = (PDFDictionary)parser.readObjectAt(root.getOffset(), encno, encgen);
        root.setObject(pendadd);

		if (!pendadd.containsKey("Filter") || !pendadd.containsKey("R"))
			parseError("Invalid Encryption dictionary", this);
        EncryptionHandler key = null;
        // Append a new StandardEncryptionHandler to the list that will be used to open
        // the file with an empty password
        List eh = new ArrayList(Arrays.asList(initialHandlers));
        eh.add(new StandardEncryptionHandler(""));
        IOException openAsOwnerException = null; // First exception thrown while trying the handlers
		for (int ii=0; ii<eh.size(); ii++) {
            EncryptionHandler handler = (EncryptionHandler)eh.get(ii);
            if (handler!=null && pendadd.getName("Filter").equals(handler.getFilterName())) {
                EncryptionHandler ch = (EncryptionHandler)handler.clone();
                ch.setOwner(this);
                ch.setFileId(pdfid==null ? null : pdfid.getString(0).copyBytes());
                ch.getDictionary().merge(pendadd);
                try {
                    ch.prepareToDecrypt();
			        if (!ch.hasRight("Open"))
                        throw new SecurityException("You do not have permission to open this Document");
                    ch.setOwner(null);
                    key = ch;
                    openAsOwnerException = null;
                    break;
                } catch (IOException ex) {
                    if (openAsOwnerException==null)
                        openAsOwnerException = ex;
                    if (ch.hasRight("OpenAnyway") && key==null)
                        key = ch;
                    ch.setOwner(null); // Remove anything owner related before trying next one
			    }
            }
        }
		if (key==null) {
            IOException e = new IOException("Unable to decrypt PDF with \""+pendadd.getName("Filter").getName()+"\" encryption");
            if (openAsOwnerException!=null) {
                try {
                    e.initCause(openAsOwnerException);
                } catch (Throwable t) { }
            }
            throw e;
		}
        key.setOwner(this);
        return key;
	}

    private static class XRefException extends Exception {
        public XRefException(String msg) {
            super(msg);
        }
    }

    // Rebuild the cross-reference table by scanning the file for "n g obj" and "trailer"
	private void scanObjects(int fileindex, XRefTable xreftable) throws IOException, XRefException
	{	source.seek(fileindex);
		int lastpos=0, prevpos=0;
		ByteBuffer numstr = null;
		ByteBuffer genstr = null;
		while (true)
        {	int pos2 = source.tell();
			ByteBuffer w = tokens.readNextToken();

			if (w!=null && w.equals("obj"))
			{	try
                {	xreftable.getOrCreateEntry(numstr.parseInt(), genstr.parseInt(), prevpos);
					source.search(PDFObject.toBytes("endobj"));
				} catch (NumberFormatException ex)
				{	// not interested.
				}
            }else if (w!=null && w.equals("trailer"))
			{	source.seek(pos2);
				xreftable.loadTrailer(readTrailer(xreftable));
			}
            prevpos = lastpos;
			lastpos = pos2;
			numstr = genstr;
			genstr = w==null ? null : new ByteBuffer(w); // Must copy here, since we're relying
            // on the contents of the ByteBuffer, not the reference to it, for this to work
			if (w==null) break;
        }
    }

    private PDFDictionary readXRef(int offset, int head, XRefTable table) throws IOException, XRefException {
		ByteBuffer token = null;

		try {
			source.seek(offset + head);
            token = tokens.readNextToken();
        } catch (IOException e) {
            // This can happen if we try to seek to a point beyond the end of the file - in
            // other words, if the xref offset is invalid. A null token is handled below.
        }
        if (token!=null && token.equals("xref")) {
            profile.set(OutputProfile.Feature.UncompressedXRef);
            offset = source.tell();
			token = tokens.readNextToken();
            if (!token.equals("trailer")) {
				do {
                    int num = token.parseInt();  // First id
                    int count = tokens.readNextToken().parseInt();
                    for (int ct = num; ct<num+count; ct++) {
                    	int pos;
                        int rev;
                        try {
                            pos = tokens.readNextToken().parseInt();
                            pos += head;         	// Position in file
                            rev = tokens.readNextToken().parseInt(); // Revision
                        } catch (NumberFormatException ex) {
                            throw new XRefException("XREF position for object "+ct+" is not a number");
                        }
                        ByteBuffer obj_type = tokens.readNextToken(); // "f"=>free,  "n"=>active
                        if ((obj_type!=null && obj_type.equals("n")) && pos != head) {
                            table.getOrCreateEntry(ct, rev, pos);
                        }
                    }
                    offset = source.tell();
					token = tokens.readNextToken();
                    // Token should now be "trailer" or the next number id
                } while (token.charAt(0)>='1'&& token.charAt(0)<='9');
            }
            source.seek(offset);
            return readTrailer(table);
		} else {
            // Assume that it's a Cross-Reference Stream
            PDFStream xrefstream=null;
            ByteBuffer mispronounced = token==null ? null : new ByteBuffer(token);
            try {
                tokens.readNextToken(); // Ignored
                tokens.readNextToken(); // Ignored
                xrefstream = (PDFStream)(new ObjectParser(tokens, table, profile, null).readObject());
                if (!xrefstream.getDict().getName("Type").equals("XRef"))
                    xrefstream = null;
            } catch (Exception e) { }
            if (xrefstream==null) {
                throw new XRefException("Cannot extract XREF table at "+(offset+head)+" - expected \"xref\", found \""+mispronounced+"\"");
            } else {
                profile.set(OutputProfile.Feature.CompressedXRef);
                PDFArray widthsa = xrefstream.getDict().getArray("W");
                PDFArray indexa = xrefstream.getDict().getArray("Index");
                if (indexa==null) {
                    indexa = new PDFArray(2);
                    indexa.add(new PDFNumber(0));
                    indexa.add(xrefstream.getDict().getNumber("Size"));
                }
                int w0 = widthsa.getNumber(0).getInt();
                int w1 = widthsa.getNumber(1).getInt();
                int w2 = widthsa.getNumber(2).getInt();
                int ii = 0;
                InputStream in = xrefstream.getDecodedStream();
                try {
                do {
                    int classa;
                    int pos;
                    int index;
                    int objno = indexa.getNumber(ii++).getInt();
                    int count = indexa.getNumber(ii++).getInt() + objno;
                    while (objno<count) {
                        classa = w0==0 ? 1 : 0; pos = 0; index = 0;
                        int zx = 0;
                        for (; zx<w0; zx++)
                            classa = (classa<<8) + readXRefStreamByte(in);
                        for (; zx<w0+w1; zx++)
                            pos = (pos<<8) + readXRefStreamByte(in);
                        for (; zx<w0+w1+w2; zx++)
                            index = (index<<8) + readXRefStreamByte(in);
                        switch (classa) {
                            case 0:
                                break; // Free
                            case 1:
                                table.getOrCreateEntry(objno, index, pos + head);
                                break;
                            case 2:
                                table.setEntryFields(objno, pos, index);
                                break;
                        }
                        objno++;
                    }
                } while (ii<indexa.size());
                } finally {
                    in.close();
                }
                PDFDictionary trailer = new PDFDictionary();
                trailer.merge(xrefstream.getDict());
                trailer.remove("Type");
                trailer.remove("Size");
                trailer.remove("Index");
                trailer.remove("W");
                trailer.remove("Length");
                source.search(PDFObject.toBytes("%%EOF"));
                tokens.readToken();
                trailer.putExtra("BufLength",new PDFNumber(source.tell()));
                return trailer;
            }
        }
    }

    private static int readXRefStreamByte(InputStream in) throws IOException, XRefException {
        int b = in.read();
        if (b<0)
            throw new XRefException("Unexpected end of XREF stream");
        return b & 0xff;
    }

    private PDFDictionary readTrailer(XRefTable table) throws IOException, XRefException {
		ByteBuffer token = tokens.readNextToken();
    	if (token != null && !token.equals("trailer"))
			throw new XRefException("Expected to find \"trailer\", found \""+token+"\"");
        PDFDictionary trailer = (PDFDictionary)((new ObjectParser(tokens, table, profile, null)).readObject());
        tokens.readNextToken();
        tokens.readNextToken();
        tokens.readToken();
        trailer.putExtra("BufLength",new PDFNumber(tokens.tell()));
        return trailer;
	}

}
