package org.galteza.pdf2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.Worker;

/**
 * Reader for existing PDF files. It parses the file header, the XRef tables
 * and trailers of each revision, sets up decryption if the file is encrypted,
 * and then reads the objects of the file.
 */

public final class PDFReader {

    /**
     * Every object offset read from the file is relative to the header, so the header's position
     * is added back when seeking in this stream.
     */
    final BackedInputStream input;
    /**
     * Decides whether closeStream() closes the stream; the constructor's own error handlers close
     * it either way.
     */
    private final boolean ownsStream;
    private final PSTokenReader tokenReader;
    final OutputProfile profile;
    ObjectTable objectTable;
    private int revisions;
    private int minorVersion;
    private long xrefOffset;
    EncryptionHandler encryptionHandler;

    /**
     * Create a PDFReader on the specified <code>File</code>.
     */
    public PDFReader(File file) throws IOException {
        this(file,(EncryptionHandler)null);
    }

    /**
     * Create a PDFReader on the specified <code>File</code>, decrypting
     * it with the specified password if it is encrypted.
     */
    public PDFReader(File file, String password) throws IOException {
	this(file,password == null ? (EncryptionHandler)null : new StandardEncryptionHandler(password));
    }

    /**
     * Create a PDFReader on the specified <code>InputStream</code>.
     */
    public PDFReader(InputStream inputStream) throws IOException {
        this(inputStream,(EncryptionHandler)null);
    }

    /**
     * Create a PDFReader on the specified <code>InputStream</code>, decrypting
     * it with the specified password if it is encrypted.
     */
    public PDFReader(InputStream inputStream, String password) throws IOException {
	this(inputStream,new StandardEncryptionHandler(password));
    }

    /**
     * Create a PDFReader on the specified <code>InputStream</code>.
     */
    public PDFReader(InputStream inputStream, EncryptionHandler encryptionHandler) throws IOException {
        this(inputStream,encryptionHandler,null);
    }

    /**
     * Create a PDFReader on the specified <code>File</code>.
     */
    public PDFReader(File file, EncryptionHandler encryptionHandler) throws IOException {
        this(file,encryptionHandler,null);
    }

    /**
     * Create a PDFReader on the specified <code>InputStream</code>.
     * @param callback An array of float - the first element of this array
     * will be incremented as the PDF is loaded, and represents the
     * completness of the load (between 0 and 1). If the array is length
     * greater than 1, any of the other elements will be ignored.
     */
    public PDFReader(InputStream inputStream, EncryptionHandler encryptionHandler, float[] callback) throws IOException {
        this(inputStream,new EncryptionHandler[] { encryptionHandler },callback);
    }

    /**
     * Create a PDFReader on the specified <code>File</code>.
     * @param callback An array of float - the first element of this array
     * will be incremented as the PDF is loaded, and represents the
     * completness of the load (between 0 and 1). If the array is length
     * greater than 1, any of the other elements will be ignored.
     */
    public PDFReader(File file, EncryptionHandler encryptionHandler, float[] callback) throws IOException {
        this(file,new EncryptionHandler[] { encryptionHandler },callback);
    }

    /**
     * Create a PDFReader on the specified <code>InputStream</code>.
     * @param encryptionHandlers List of <code>EncryptionHandler</code> objects that
     * will be used to try and decrypt the file, in order, followed by a
     * <code>StandardEncryptionHandler</code> with an empty password.
     * @param callback An array of float - the first element of this array
     * will be incremented as the PDF is loaded, and represents the
     * completness of the load (between 0 and 1). If the array is length
     * greater than 1, any of the other elements will be ignored.
     */
    public PDFReader(InputStream inputStream, EncryptionHandler[] encryptionHandlers, float[] callback) throws IOException {
	// InputStream sources are read through a BackedInputStream and passed with shouldClose set to
	// true.
	this(BackedInputStream.getInstance(inputStream,false),encryptionHandlers, "%PDF-", true, callback);
    }

    /**
     * Create a PDFReader on the specified <code>File</code>.
     * @param encryptionHandlers List of <code>EncryptionHandler</code> objects that
     * will be used to try and decrypt the file, in order, followed by a
     * <code>StandardEncryptionHandler</code> with an empty password.
     * @param callback An array of float - the first element of this array
     * will be incremented as the PDF is loaded, and represents the
     * completness of the load (between 0 and 1). If the array is length
     * greater than 1, any of the other elements will be ignored.
     */
    public PDFReader(File file, EncryptionHandler[] encryptionHandlers, float[] callback) throws IOException {
	this(BackedInputStream.getInstance(file), encryptionHandlers, "%PDF-", true, callback);
    }

    PDFReader(InputStream input, EncryptionHandler[] encryptionHandlers, String header, boolean shouldClose, float[] callback) throws IOException {
        this(BackedInputStream.getInstance(input,false),encryptionHandlers,header,shouldClose,callback);
    }

    private PDFReader(BackedInputStream input, EncryptionHandler[] encryptionHandlers, String header, boolean shouldClose, float[] callback) throws IOException {
	try {
	    // Normalised to a one-element array so that progress can always be written to callback[0].
	    if (callback == null || callback.length < 1) {
		callback = new float[1];
            }

            this.profile = new OutputProfile(OutputProfile.Default);
            this.ownsStream = shouldClose;
	    this.input = input;
	    this.tokenReader = new PSTokenReader(input);

	    try {
                PDF.register(pdfReaderClass == null ? (pdfReaderClass = PDFReader.loadClass("org.galteza.pdf2.PDFReader")) : pdfReaderClass);
                callback[0] = 0f;

		// The header may be preceded by junk. It is looked for in the first 1030 bytes and
		// rejected if it starts after byte 1024.
		input.search(PDFObject.toBytes(header),1030L);
		long startloc = input.tell();
		if (startloc > 1024) {
		    throw new IOException("Not a valid PDF file - does not begin with \"" + header + "\"");
                }
                if (startloc != 0) {
                    profile.set(OutputProfile.Feature.HeaderNotAtStart);
                }

		// For "%PDF-1.7" the version digit is hdr[7] ('7'), and hdr[8] is the first end-of-line
		// byte.
		byte[] hdr = new byte[16];
		for (int i=0;i<16;i++) {
		    hdr[i] = (byte)input.read();
                }
		minorVersion = hdr[7] - '0';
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
                }
		for (int i=0;i<header.length();i++) {
		    if (hdr[i] != header.charAt(i)) {
			throw new IOException("Not a valid PDF file - does not begin with \"" + header + "\"");
                    }
		}
                // The header line should be followed by a comment with four bytes >= 128
                int check4b = 9;
                if ((hdr[check4b] != '%')) {
                    check4b++;
                }
		// Bytes of 128 or more are negative as Java bytes, so any value >= 0 here is a plain ASCII
		// byte.
		if (hdr[check4b] != '%' || hdr[check4b+1] >= 0 || hdr[check4b+2] >= 0 || hdr[check4b+3] >= 0 || hdr[check4b+4] >= 0) {
		    profile.set(OutputProfile.Feature.NoFourByteComment);
                }
		// Rewinds so the /Linearized search also starts at the header and covers the next 1200
		// bytes.
		input.seek(startloc);

		boolean linearized = input.search(PDFObject.toBytes("/Linearized"),1200L);
                if (linearized) {
                    profile.set(OutputProfile.Feature.Linearized);
                }

                input.seek(startloc);
		// Only a "%PDF-" header turns on the warnings for a missing startxref or an unusable XRef.
		load(startloc,"%PDF-".equals(header),linearized,false,callback,encryptionHandlers);
	    } catch (Throwable t) {
                closeStream();
		if (t instanceof Error) {
		    throw (Error)t;
                }
		if (t instanceof RuntimeException) {
		    throw (RuntimeException)t;
                }
		if (t instanceof IOException) {
		    throw (IOException)t;
                }
	    }
        } catch (IOException e) {
            // These outer handlers close the input regardless of ownsStream.
            try {
                input.close();
            } catch (IOException e2) {}
            throw e;
        } catch (RuntimeException e) {
            try {
                input.close();
            } catch (IOException e2) {}
            throw e;
        }
    }

    /**
     * Get the current PDFReader's {@link ObjectTable}
     */
    ObjectTable getRevisions() {
        return objectTable;
    }

    /** 
     * Return the minor-version of the loaded pdf, eg for PDF 1.7 the 
     * minor version returned will be 7
     */
    int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Get the current <code>OutputProfile</code>
     */
    OutputProfile getProfile() {
        return profile;
    }

    /**
     * Get the number of revisions in the file.
     */

    public int getNumberOfRevisions() {
        // revisions counts only the earlier tables chained behind the newest one, so 1 is added
        // for the newest.
        return revisions + 1;
    }

    private static void parseError(String s, PDFReader r) throws IOException {
        throw new IOException("Parse error at " + r.input.tell() + ": " + s);
    }

    /**
     * Return the "startxref" location of the XRef Table that was used to parse the file,
     * relative to the start of the PDF header.
     */
    long getXRefOffset() {
        return xrefOffset;
    }

    /**
     * Return the input stream which the file was read from
     */
    BackedInputStream getStream() {
        return input;
    }

    /**
     * Return the <code>EncryptionHandler</code> used to decrypt the PDF, or <code>null</code> if
     * it was not encrypted.
     */
    EncryptionHandler getEncryptionHandler() {
	return encryptionHandler;
    }

    protected void finalize() {
        closeStream();
    }

    void closeStream() {
        try {
            if (ownsStream) {
                input.close();
            }
        } catch (IOException e) {} // Silent
    }

    /**
     * With manyFailures set, the XRef data is ignored and the file is rebuilt by scanning for
     * "obj" tokens. Object read failures then no longer trigger another reload.
     */
    private void load(long startOffset, boolean endBulkCheck, boolean linearized, boolean manyFailures, float[] callback, EncryptionHandler[] encryptionHandlers) throws IOException {
	Object xrefResult = null;

	objectTable = new ObjectTable();
	revisions = 0;

	// First read the trailer and all XRef tables
	input.seek(input.length() - 5L);
	// Searches backwards over the whole file, starting 5 bytes from the end, which is just room
	// for "%%EOF".
	if (!input.search(PDFObject.toBytes("%%EOF"),-input.tell())) {
	    throw new IOException("Can't find %%EOF - not a valid PDF file");
        }
	// "%%EOF" is 5 bytes, so a match starting earlier than length-7 leaves more than two bytes of
	// trailing end-of-line after it.
	if (input.tell() < (input.length() - 7)) { // allow 2 EOLs after
	    profile.set(OutputProfile.Feature.TrailerNotAtEnd);
        }

	ByteBuffer startxref;
	long xrefpos = 0;
	// "startxref" must begin within 24 bytes before "%%EOF". The first token read is the keyword
	// and the second is the offset.
	if (input.search(PDFObject.toBytes("startxref"),-24L)) {
	    tokenReader.nextToken();
	    startxref = tokenReader.nextToken();
	    try {
		xrefpos = startxref.parseLong();
	    } catch (NumberFormatException e) {
		PDF.logger.warning("RD1","Invalid startxref value " + startxref);
	    }
        } else if (endBulkCheck) {
	    PDF.logger.warning("RD1","Can't find startxref - check the file ends with %%EOF");
        }
	try {
            if (manyFailures) {
                throw new XRefException("Too many errors, ignoring XRef");
            }
            // If startxref was missing or not a number, xrefpos stays 0 and the table is looked
            // for at the header.
            this.xrefOffset = xrefpos;
	    PDFDictionary trailer = readXRef(xrefpos,startOffset,objectTable);
            objectTable.setTrailer(trailer);
	    ObjectTable trailers = objectTable;
            // Each Prev offset may be visited only once, so a loop of Prev links ends in an
            // XRefException instead of running forever.
            Set visitedXRefs = new HashSet();
            visitedXRefs.add(new Long(xrefpos));
	    while (trailers.getTrailer().has("Prev")) {
                long prevpos = trailers.getTrailer().getNumber("Prev").longValue();
                if (!visitedXRefs.add(new Long(prevpos))) {
                    throw new XRefException("XRef table at "+prevpos+" is referenced more than once");
                }
                // While the current table lies in the first 250 bytes, the Prev table is merged
                // into the same ObjectTable. Its trailer replaces the current one and no revision
                // is counted.
                if (xrefpos<250) {
                    xrefpos = prevpos;
                    PDFArray id1 = objectTable.getTrailer().getArray("ID");
                    trailer = readXRef(xrefpos,startOffset,trailers);
                    PDFArray id2 = trailer.getArray("ID");
                    trailers.getTrailer().remove("Prev");
                    trailers.setTrailer(trailer);
                    if (id1 == null || id2 == null || !id1.getString(0).equals(id2.getString(0)) || !id1.getString(1).equals(id2.getString(1))) {
                        profile.set(OutputProfile.Feature.DocIDMismatch);
                    }	    
                } else {
		    // Otherwise every Prev table becomes a separate, older revision chained behind the
		    // current one.
		    ObjectTable nextTrailers = new ObjectTable();
		    trailers.setPrevious(nextTrailers);
		    xrefpos = prevpos;
		    trailers = nextTrailers;
		    trailers.setTrailer(readXRef(xrefpos,startOffset,trailers));
		    revisions++;
                }
	    }
        } catch (XRefException e2) {
	    if (endBulkCheck) {
		PDF.logger.warning("RD3",e2.getMessage());
            }
            profile.set(OutputProfile.Feature.FileIsDamaged);
	    try {
		scanObjects(startOffset,objectTable);
	    } catch (XRefException e) {
                parseError(e.toString(),this);
	    }
	    objectTable.getTrailer().remove("Prev");
        }
	// The first 5% of progress covers the XRef parsing; object reading fills the range 0.05 to
	// 0.95.
	callback[0] = 0.05f;

        // Find an encryption handler
	if (objectTable.getTrailer().has("Encrypt")) {
	    encryptionHandler = createDecryptionHandler((PDFReference)objectTable.getTrailer().getRaw("Encrypt"),objectTable,encryptionHandlers);
        }
		
	// Now read the objects themselves
	ObjectTable trailers = objectTable;
	int objects = 0;
	while (trailers != null) {
	    objects += trailers.getObjectCount();
	    trailers = trailers.getPrevious();
	}
	trailers = objectTable;

        int[] broken = new int[1];
        int[] callback2 = new int[1];
        float callbackf = (float)objects;
        // After six unreadable objects the pass stops and the whole load is repeated in scanning
        // mode.
        int maxBroken = manyFailures ? Integer.MAX_VALUE : 6;
        int rdt = PDF.getThreadCount("Read");
	// Revisions are read newest first, each by its own Worker using rdt threads.
	while (trailers != null && broken[0] < maxBroken) {
            Worker w = new ObjectReadWorker(this,rdt,trailers.iterator(),broken,maxBroken,callback2,callback,callbackf);
	    try {
		w.start();
            } catch (Exception e) {
		if (e instanceof RuntimeException) {
		    throw (RuntimeException)e;
		}
                throw (IOException)e;
            }
	    trailers = trailers.getPrevious();
	}

        if (broken[0] >= maxBroken) { // Too many objects failed to read: parse again, ignoring the XRef tables
            load(startOffset, endBulkCheck, linearized, true, callback, encryptionHandlers);
        } else if (encryptionHandler != null) {
            encryptionHandler.finishedDecrypt();
            encryptionHandler.setOwner((Object)null);
        }
    }

    // Called from ObjectReadWorker
    final void readObject(ObjectTable.FontMatch node, ObjectReader reader, int[] broken, int[] callback2) {
        // The object may already be set, for example the Encrypt dictionary or an entry filled in
        // from an object stream.
        if (node.getObject() != null) {
            return;
        }

        int obj = node.getObjectNumber();
        int generation = node.getGeneration();
        long offset = node.getOffset();
        // Compressed entries are filled in when their object stream is read, not read directly.
        if (node.getStreamNumber() != 0) {
            return;
        }

        PDFObject object;
        try {
            object = reader.readObjectAt(offset,obj,generation);
        } catch (Exception e) { 
            PDF.logger.warning("RD4","Can't read object "+obj+"/"+generation+" (1)",e);
            // A failed object becomes NULL and counts towards the broken limit that triggers a
            // reload.
            object = PDFObject.NULL; 
            profile.set(OutputProfile.Feature.FileIsDamaged);
            synchronized(broken) {
                broken[0]++;
            }
        }

        if (object != null) {
            if (object instanceof PDFStream && ((PDFStream)object).getDictionary().has("Type") && ((PDFStream)object).getDictionary().getName("Type").nameEquals("ObjStm")) {
                int obj2 = obj;
                try {
                    ObjectStreamReader objstm = new ObjectStreamReader((PDFStream)object, objectTable, profile);
                    node.setObjectStream(objstm);
                    for (int i=0;i<objstm.size();i++) {
                        obj = objstm.getObjectNumber(i);
                        object = objstm.readNextObject();
                        ObjectTable.FontMatch pnode = objectTable.getEntry(obj,0);
                        // An object is taken only if the table records it in this stream at this
                        // index and it is still unset. This stops a stale copy overwriting the
                        // entry the table points to.
                        if (pnode != null && pnode.getObject() == null && pnode.getStreamNumber() == obj2 && pnode.getStreamIndex() == i) {
                            pnode.setObject(object);
                            synchronized(callback2) {
                                callback2[0]++;
                            }
                        }
                    }
                    objstm.close();
                } catch (IOException e) {
                    PDF.logger.warning("RD4","Can't read object "+obj+"/"+generation+" from ObjStm "+obj2, e);
                }
            } else {
                node.setObject(object);
                synchronized(callback2) {
                    callback2[0]++;
                }
                // Recovers a missing trailer Root from the first Catalog dictionary read.
                if (object instanceof PDFDictionary && !objectTable.getTrailer().has("Root") && ((PDFDictionary)object).get("Type") instanceof PDFName && ((PDFDictionary)object).getName("Type").nameEquals("Catalog")) {
                    objectTable.getTrailer().set("Root",object);
                }
            }
        }
    }

    /**
     * Tries each supplied handler whose filter name matches, then a StandardEncryptionHandler with
     * an empty password.
     */
    private EncryptionHandler createDecryptionHandler(PDFReference encrypt, ObjectTable objectTable, EncryptionHandler[] encryptionHandlers) throws IOException {
	int obj = encrypt.getObjectNumber();
	int gen = encrypt.getGeneration();
	ObjectTable.FontMatch node = objectTable.getEntry(obj,gen);
	PDFArray id = objectTable.getTrailer().getArray("ID");
	PDFDictionary enc = (PDFDictionary)new ObjectReader(tokenReader,objectTable,profile,null).readObjectAt(node.getOffset(), obj, gen);
	node.setObject(enc);

	if (!enc.has("Filter") || !enc.has("R")) {
            parseError("Invalid Encryption dictionary", this);
        }

	List handlers = new ArrayList(Arrays.asList(encryptionHandlers));
	handlers.add(new StandardEncryptionHandler(""));

	EncryptionHandler encryptionHandler = null;
	IOException lastException = null;
	for (int i=0;i<handlers.size();i++) {
	    EncryptionHandler h = (EncryptionHandler)handlers.get(i);
	    if (h != null && enc.getName("Filter").nameEquals(h.getFilterName())) {
		// Each handler is cloned so the caller's instance is not given this file's owner, ID or
		// dictionary.
		h = (EncryptionHandler)h.clone();
                h.setOwner(this);
                h.setFileId(id == null ? null : id.getString(0).getBytes());
		h.getDictionary().putAll(enc);
		try {
		    h.prepareToDecrypt();
		    if (!h.hasRight("Open")) {
			throw new SecurityException("You do not have permission to open this Document");
                    }
                    h.setOwner((Object)null);
		    encryptionHandler = h;
                    // The first handler that prepares and grants "Open" wins, and earlier failures
                    // are forgotten.
                    lastException = null;
		    break;
		} catch (IOException e) {
		    if (lastException == null) {
			lastException = e;
                    }
		    // A handler that fails but grants "OpenAnyway" is kept as a fallback, but only the
		    // first such handler; a later success still replaces it.
		    if (h.hasRight("OpenAnyway") && encryptionHandler == null) {
			encryptionHandler = h;
                    }
                    h.setOwner((Object)null);
                }
	    }
	}
	if (encryptionHandler == null) {
	    IOException e = new IOException("Unable to decrypt PDF with \"" + enc.getName("Filter").getValue() + "\" encryption");
	    // The first failure is attached as the cause. Any error from initCause is ignored and the
	    // IOException is still thrown.
	    if (lastException != null) {
		try {
		    e.initCause(lastException);
                } catch (Throwable tooOld) {
                }
	    }
	    throw e;
        }
        encryptionHandler.setOwner(this);
	return encryptionHandler;
    }

    /**
     * Rebuilds the entries by tokenising the whole file from the header. An entry's offset is that
     * of the token two before "obj", e.g. "12 0 obj" at 500 adds object 12, generation 0, at 500.
     */
    private void scanObjects(long startOffset, ObjectTable trailer) throws IOException, XRefException {
	input.seek(startOffset);
	long loc1 = 0, loc0 = 0;
	ByteBuffer token0 = null;
	ByteBuffer token1 = null;
	while (true) {
	    long loc = input.tell();
	    ByteBuffer token = tokenReader.nextToken();
	    try {
		if (token != null && token.equals("obj")) {
		    // The two tokens before "obj" are the object and generation numbers
		    try {
			int obj = token1.parseInt();
			int gen = token0.parseInt();
			trailer.addEntry(obj,gen,loc1);
			// Skipping to "endobj" keeps stream data from being tokenised as objects.
			input.search(PDFObject.toBytes("endobj"));
		    } catch (NumberFormatException e) {
                    }
		} else if (token != null && token.equals("trailer")) {
		    // Rewinds so readTrailer sees the "trailer" keyword. Each later trailer replaces the
		    // one before.
		    input.seek(loc);
		    trailer.setTrailer(readTrailer(trailer));
                }
	    } finally {
		loc1 = loc0;
		loc0 = loc;
		token1 = token0;
		token0 = token == null ? null : new ByteBuffer(token);
            }
	    if (token == null) {
		break;
            }
        }
    }

    private PDFDictionary readXRef(long xrefpos, long startOffset, ObjectTable trailer) throws IOException, XRefException {
	ByteBuffer token = null;
	try {
	    // A failed seek leaves token null, which falls through to the XRef stream attempt and ends
	    // in an XRefException.
	    input.seek(xrefpos+startOffset);
	    token = tokenReader.nextToken();
        } catch (IOException e) {
	}
	if (token != null && token.equals("xref")) {
	    long trailerpos = input.tell();
	    ByteBuffer whitespace;
	    // The line after "xref" should end in CR, LF or CRLF. A mismatch only marks the profile;
	    // it is never an error.
	    checkWhitespace(!(whitespace = tokenReader.nextWhitespace()).equals("\r") && !whitespace.equals("\n") && !whitespace.equals("\r\n"), "Whitespace before XRef start is not EOL");
	    token = tokenReader.nextToken();
	    if (!token.equals("trailer")) {
		do {
		    int offset = token.parseInt();
		    checkWhitespace(!tokenReader.nextWhitespace().equals(" "), "Whitespace between XRef start and length is not 0x20");
		    int len = tokenReader.nextToken().parseInt();
		    // A subsection "10 3" covers objects 10, 11 and 12; each entry is "offset generation
		    // n|f".
		    int maxoffset = offset + len;
		    for (int objnum = offset ; objnum < maxoffset ; objnum++) {
			ByteBuffer locationbuf = null;
			long location;
			try {
			    locationbuf = tokenReader.nextToken();
			    location = locationbuf.parseLong() + startOffset;
			} catch (NumberFormatException e) {
                            throw new XRefException("XREF position for object "+objnum+" is not a number: "+locationbuf);
			}
			int generation;
			try {
			    locationbuf = tokenReader.nextToken();
			    generation = locationbuf.parseInt();
			} catch (NumberFormatException e) {
                            throw new XRefException("XREF generation for object "+objnum+" is not a number: "+locationbuf);
			}
			token = tokenReader.nextToken();
			// Only in-use ("n") entries are recorded, and never one whose offset is 0.
			if (token != null && token.equals("n") && location != startOffset) {
			    trailer.addEntry(objnum,generation,location);
                        }
		    }
		    // Remembered before the next token is read so the reader can rewind onto "trailer".
		    trailerpos = input.tell();
		    token = tokenReader.nextToken();
		} while (token.charAt(0)>='1' && token.charAt(0)<='9');
	    }
	    input.seek(trailerpos);
	    PDFDictionary trailerdict = readTrailer(trailer);
	    return trailerdict;
        }
	PDFStream stream = null;
        // Copied because the token reader may reuse the buffer it returned, and this value is
        // needed for the error message.
        ByteBuffer xrefToken = token == null ? null : new ByteBuffer(token); // Clone
	try {
	    // The token at xrefpos was the object number; these two read the generation and "obj"
	    // before the stream object itself.
	    token = tokenReader.nextToken();
	    token = tokenReader.nextToken();
	    stream = (PDFStream)new ObjectReader(tokenReader,trailer,profile,null).readObject();
	    if (!stream.getDictionary().getName("Type").nameEquals("XRef")) {
		stream = null;
            }
        } catch (Exception e) { // Fall through
	}
	if (stream == null) {
            throw new XRefException("Cannot extract XREF table at "+(xrefpos+startOffset)+" - expected \"xref\", found \""+xrefToken+"\"");
        }

        profile.set(OutputProfile.Feature.CompressedXRef);

	PDFArray W = stream.getDictionary().getArray("W");
	PDFArray index = stream.getDictionary().getArray("Index");
	// Without /Index the stream covers objects 0 to Size-1.
	if (index == null) {
	    index = new PDFArray(2);
	    index.add(PDFNumber.ofInt(0));
	    index.add(stream.getDictionary().getNumber("Size"));
        }
	int w0 = W.getNumber(0).intValue();
	int w1 = W.getNumber(1).intValue();
	int w2 = W.getNumber(2).intValue();
        int[] offset = { 0 };

	InputStream in = stream.getInputStream();
        int c = 0;
        do {
            int obj = index.getNumber(offset[0]++).intValue();
            int len = index.getNumber(offset[0]++).intValue();
            int maxobj = obj + len;
            while (obj < maxobj && c >= 0) {
                int value1 = w0 == 0 ? 1 : 0;
                int value2 = 0;
                int value3 = 0;
                int i;
                // Each field is big-endian, W[n] bytes wide. With W [1 2 1], bytes 01 01 F4 00
                // give type 1, offset 500, generation 0.
                for (i = 0; i < w0 && c >= 0; i++) {
                    c = in.read();
                    value1 = (value1 << 8) + (c & 255);
                }
                for (i = 0; i < w1 && c >= 0; i++) {
                    c = in.read();
                    value2 = (value2 << 8) + (c & 255);
                }
                for (i = 0; i < w2 && c >= 0; i++) {
                    c = in.read();
                    value3 = (value3 << 8) + (c & 255);
                }
                // The stream ended part-way through an entry, so the incomplete entry is dropped
                // and no more are read.
                if (c < 0) {
                    break;
                }
                if (value1 == 1) {
                    trailer.addEntry(obj, value3, (long)value2 + startOffset);
                } else if (value1 == 2) {
                    trailer.addCompressedEntry(obj, value2, value3);
                }
                obj++;
            }
        } while (c >= 0 && offset[0] < index.size());
	in.close();

	// Keys that describe only the XRef stream itself are removed so the result reads like a
	// classic trailer.
	PDFDictionary trailerdict = new PDFDictionary();
	trailerdict.putAll(stream.getDictionary());
	trailerdict.remove("Type");
	trailerdict.remove("Size");
	trailerdict.remove("Index");
	trailerdict.remove("W");
	trailerdict.remove("Length");
	input.search(PDFObject.toBytes("%%EOF"));
	tokenReader.readNewline();
	// BufLength is the file position just after this revision's "%%EOF" and its end of line.
	trailerdict.put("BufLength",PDFNumber.ofLong(input.tell()));
	return trailerdict;
    }

    private PDFDictionary readTrailer(ObjectTable trailer) throws IOException, XRefException {
	ByteBuffer token = tokenReader.nextToken();
	if (token != null && !token.equals("trailer")) {
            throw new XRefException("Expected to find \"trailer\", found \""+token+"\"");
        }
	PDFObject val = new ObjectReader(tokenReader,trailer,profile,null).readObject();
        PDFDictionary dict;
	if (val instanceof PDFDictionary) {
            dict = (PDFDictionary)val;
        } else if (val instanceof PDFStream) {
	    dict = ((PDFStream)val).getDictionary();
	    PDF.logger.warning("RD7","File trailer is a stream not a dictionary");
	} else {
	    dict = new PDFDictionary();
	    PDF.logger.warning("RD7","File trailer is not a valid object type");
	}
	token = tokenReader.nextToken(); // read "startxref"
	token = tokenReader.nextToken(); // read xref offset number
	tokenReader.readNewline(); // read first newline
	long len = tokenReader.tell( );
	// Here BufLength is the position just after the startxref offset and one end of line.
	dict.put("BufLength",PDFNumber.ofLong(len));
	return dict;
    }

    private void checkWhitespace(boolean bad, String description) {
        if (bad) {
            profile.set(OutputProfile.Feature.ImperfectWhitespace);
            if (PDF.isDebugEnabled("PDFA")) {
                PDF.logger.debug("PDFA",description+" at "+tokenReader.tell());
            } 
        }
    }

    /**
     * Signals that the XRef data cannot be used; load() answers it by scanning the file instead.
     */
    private static class XRefException extends Exception {
        public XRefException(String e) {
            super(e);
        }
    }

    static Class pdfReaderClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
