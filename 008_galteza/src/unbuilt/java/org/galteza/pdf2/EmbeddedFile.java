package org.galteza.pdf2;

/**
 * A file specification dictionary wrapping an embedded file stream.
 */
public final class EmbeddedFile extends PDFDictionary
{
    EmbeddedFile(PDFDictionary dict) {
        super(dict, "Filespec");
        PDFDictionary ef = getDictionary("EF");
        PDFStream file = ef==null ? null : ef.getStream("F");
        if (file!=null && !file.getDict().containsKey2("Type")) {
            file.getDict().put2("Type", new PDFName("EmbeddedFile"));
        }
    }
        
    /**
     * Constructs a new EmbeddedFile using the specified file as a file source.
     *
     * @param file the file to read the data from
     */
    public EmbeddedFile(java.io.File file) throws java.io.IOException {
        super("Filespec");
        this.release();
        java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
        try {
            storeStream(in, file.getName());
            setModDate(new java.util.Date(file.lastModified()));
        }
        finally {
            in.close();
        }
    }

    /**
     * Constructs a new EmbeddedFile using the specified data as a file source.
     *
     * @param in the stream to read the data from
     * @param name the name of the file
     */
    public EmbeddedFile(java.io.InputStream in, String name) throws java.io.IOException {
        super("Filespec");
        this.release();
        storeStream(in, name);
    }

    /**
     * Constructs a new EmbeddedFile using the specified PDF as a file source
     * It is automatically set up to be recognised as a PDF again
     *
     * @param pdf the PDF to wrap
     */
    public EmbeddedFile(PDF pdf, String name) throws java.io.IOException {
        super("Filespec");
        this.release();
        java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
        pdf.render(bout);
        byte[] data = bout.toByteArray();
        storeStream(new java.io.ByteArrayInputStream(data), name);
        setType("application/pdf");
        getFileParams().put2("ModDate", pdf.getDictionary("Info").getString("ModDate"));
        getFileParams().put2("CreationDate", pdf.getDictionary("Info").getString("CreationDate"));
    }
    
    private void storeStream(java.io.InputStream in, String name) throws java.io.IOException {
        if (name == null) {
            throw new NullPointerException("Filename must be specified");
        }
        if (in == null) {
            throw new NullPointerException("InputStream must be specified");
        }
        put2("F", new PdfTextString(name, TextEncoding.PDF_2));
        PDFStream file = new PDFStream();
        file.getDict().put2("Type",new PDFName("EmbeddedFile"));
        int size = 0, len;
        byte[] buf = new byte[1024];
        java.security.MessageDigest md5 = null;
        try { 
            md5=java.security.MessageDigest.getInstance("MD5"); 
        }
        catch (java.security.NoSuchAlgorithmException e) {
        	/* ignore */
        }
        ContentWriter cw = new ContentWriter(file);
        while ((len=in.read(buf)) != -1) {
            cw.writeBytesRange(buf, 0, len);
            if (md5 != null) {
	            md5.update(buf, 0, len);
			}
            size += len;
        }
        cw.finish();
        PDFDictionary params = new PDFDictionary();
        file.getDict().put2("Params", params);
        getOrCreateDictionary("EF").put2("F", file);
        params.put2("Size", new PDFNumber(size));
        if (md5 != null) {
            params.put2("Checksum", new PdfTextString(md5.digest()));
        }
    }

    private PDFStream getFileStream() {
        PDFDictionary ef = getDictionary("EF");
        if (ef == null) {
            return null;
        } else if (ef.containsKey2("F")) {
            return ef.getStream("F");
        } else if (ef.containsKey2("DOS")) {
            return ef.getStream("DOS");
        } else if (ef.containsKey2("Unix")) {
            return ef.getStream("Unix");
    	}
        return ef.getStream("Mac");
    }

    private PDFDictionary getFileParams() {
        PDFStream file = getFileStream();
        return file == null ? null : file.getDict().getDictionary("Params");
    }

    /**
     * Get the name of the file
     */
    public String getName() {
        PdfTextString val = getString("F");
        if (val == null) {
        	val = getString("DOS");
        }
        if (val == null) {
        	val = getString("Unix");
        }
        if (val == null) {
        	val = getString("Mac");
        }
        return val.decode(TextEncoding.PDF_2);
    }

    /**
     * Set the MIME type of the data in the file. The type should be of the form
     * <code>type/subtype</code>, for example <code>application/pdf</code>
     *
     * @param type the MIME type of the data in the stream
     */
    public void setType(String type) {
        getFileStream().getDict().put2("Subtype",new PDFName(type));
    }

    /**
     * Get the MIME type of the data in this file, if specified, or null otherwise.
     */
    public String getType() {
        PDFName val = getFileStream().getDict().getName3("Subtype");
        return (val==null) ? null : val.getName();
    }

    /**
     * Set the description of the file
     *
     * @param description the description
     */
    public void setDescription(String description) {
        put2("Desc", new PdfTextString(description, TextEncoding.UCS));
    }

    /**
     * Return the description of the file
     */
    public String getDescription() {
        PdfTextString val = getString("Desc");
        return (val==null) ? null : val.decode(TextEncoding.UCS);
    }

    /**
     * Set the creation date of the file
     *
     * @param date the creation date
     */
    public void setCreationDate(java.util.Date date) {
        getFileParams().put2("CreationDate", new PdfTextString(date));
    }

    /**
     * Get the creation date of the file
     *
     * @return creation date, or null if no creation date has been set
     */
    public java.util.Date getCreationDate() {
        try {
            String s = getFileParams().getString("CreationDate").decode(TextEncoding.PDF_2);
            return PdfTextString.parseDate(s).getTime();
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Set the modified date of the file
     *
     * @param date the modified date
     */
    public void setModDate(java.util.Date date) {
        getFileParams().put2("ModDate", new PdfTextString(date));
    }

    /**
     * Get the modified date of the file
     *
     * @return modified date, or null if no modified date has been set
     */
    public java.util.Date getModDate() {
        try {
            String s = getFileParams().getString("ModDate").decode(TextEncoding.PDF_2);
            return PdfTextString.parseDate(s).getTime();
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Get the size of the uncompressed file. This may not be the same as
     * the size of the data in the stream, if, for example, the stream
     * data is compressed.
     *
     * @return the uncompressed size in bytes of the file, or -1 if no
     * size has been calculated
     */
    public int getSize() {
        try {
            return getFileParams().getNumber("Size").getInt();
        }
        catch(Exception e) {
            return -1;
        }
    }

    /**
     * Get an InputStream to the data in the file
     *
     * @return InputStream, or null if no stream could be opened
     */
    public java.io.InputStream getData() {
        try {
            return getFileStream().getDecodedStream();
        }
        catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Test whether a checksum is present for this file, and if so
     * whether that checksum is valid.
     * 
     * @return true if there is no checksum, or if the checksum is valid, false otherwise
     */
    public boolean isValid() {
        try {
            PDFDictionary params = getFileParams();
            if (params == null) {
            	return true;
            }
            PdfTextString checksum = params.getString("Checksum");
            if (checksum == null) {
            	return true;
            }
            int len;
            byte[] buf = new byte[1024];
            java.security.MessageDigest md5=java.security.MessageDigest.getInstance("MD5");
            java.io.InputStream in = getData();
            if (in == null) {
                return false;
            }
            try {
                while ((len=in.read(buf)) != -1) {
                    md5.update(buf, 0, len);
                }
            }
            finally {
                in.close();
            }
	        return java.util.Arrays.equals(md5.digest(), checksum.copyBytes());
        }
        catch (java.security.NoSuchAlgorithmException e) {
            return false;
        }
        catch (java.io.IOException e) {
        	return false;
        }
    }
}
