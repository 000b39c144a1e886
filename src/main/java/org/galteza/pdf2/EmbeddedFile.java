package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

/**
 * A File Attachment object described in the PDF file.
 * This handles the basic encoding and decoding of attachments.
 */
public final class EmbeddedFile extends PDFDictionary {
    /**
     * Wraps an existing Filespec dictionary. It adds Type /EmbeddedFile to the embedded stream
     * only when that key is absent, so a value already in the file is never overwritten.
     */
    EmbeddedFile(PDFDictionary dd) {
        super(dd,"Filespec");
        PDFStream p = getEmbeddedStream();
        if (p!=null && !p.getDictionary().containsKey("Type"))
            p.getDictionary().put("Type",new PDFName("EmbeddedFile"));
    }

    /**
     * Create a new EmbeddedFile object
     * @param file the source file to read
     */
    public EmbeddedFile(File file) throws IOException {
        super("Filespec");
        makeReferenceable();
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            setContent(is, file.getName());
            // Must come after setContent, because getParams reaches Params through the stream that
            // setContent creates.
            setModDate(new Date(file.lastModified()));
        } finally {
            is.close();
        }
    }

    /**
     * Create a new EmbeddedFile object from an InputStream
     * @param is the source to read data from
     * @param name the name to give the data
     */
    public EmbeddedFile(InputStream is, String name) throws IOException {
        super("Filespec");
        makeReferenceable();
        setContent(is, name);
    }

    /**
     * Create a new EmbeddedFile object containing the rendered PDF
     * @param pdf the PDF to embed
     * @param name the name to give the data
     */
    public EmbeddedFile(PDF pdf, String name) throws IOException {
        super("Filespec");
        makeReferenceable();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pdf.render(baos);
        byte[] bytes = baos.toByteArray();
        setContent(new ByteArrayInputStream(bytes),name);
        // setType and the Params puts below rely on the EF stream, so they must follow setContent.
        setType("application/pdf");
        // The dates are copied as strings from the rendered PDF's Info dictionary, not converted
        // from Date.
        getParams().put("ModDate", pdf.getDictionary("Info").getString("ModDate"));
        getParams().put("CreationDate", pdf.getDictionary("Info").getString("CreationDate"));
    }

    private void setContent(InputStream in, String name) throws IOException {
        if (name == null)
            throw new NullPointerException("Filename must be specified");
        if (in == null)
            throw new NullPointerException("InputStream must be specified");
        // F is always written in PDF_2. UF is added only when the name cannot be represented in
        // PDF_2, and getName prefers UF when present.
        put("F", new PDFString(name, TextEncoding.PDF_2));
        if (!TextEncoding.PDF_2.canConvert(name))
            put("UF", new PDFString(name, TextEncoding.UCS));
        PDFStream ds = new PDFStream();
        ds.getDictionary().put("Type", new PDFName("EmbeddedFile"));

        int length=0, read;
        byte[] buf = new byte[1024];
        MessageDigest md = null;
        // If MD5 is unavailable, md stays null and no Checksum is written. isValid then reports
        // the attachment as valid.
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) { }

        PDFStreamWriter out = new PDFStreamWriter(ds);
        // Size and Checksum are computed from the raw bytes read here, before any encoding the
        // stream writer applies. This matches getSize and isValid, which work on unencoded data.
        while((read = in.read(buf)) != -1) {
            out.writeBytesRange(buf, 0, read);
            if (md != null)
                md.update(buf,0,read);
            length += read;
        }
        out.finish();

        PDFDictionary params = new PDFDictionary();
        ds.getDictionary().put("Params", params);

        getOrCreateDictionary("EF").put("F", ds);
        params.put("Size", PDFNumber.valueOf(length));
        if (md != null) {
            PDFString p = new PDFString(md.digest());
            p.setHex(true);
            params.put("Checksum",p);
        }
    }

    /**
     * Returns null only when there is no EF dictionary. Otherwise keys are tried in the order F,
     * UF, DOS, Unix, Mac.
     */
    private PDFStream getEmbeddedStream() {
        PDFDictionary p = getDictionary("EF");
        if (p==null)
            return null;
        else if (p.containsKey("F"))
            return p.getStream("F");
        else if (p.containsKey("UF"))
            return p.getStream("UF");
        else if (p.containsKey("DOS"))
            return p.getStream("DOS");
        else if (p.containsKey("Unix"))
            return p.getStream("Unix");
        else
            return p.getStream("Mac");
    }

    /**
     * Returns null when there is no embedded stream or it has no Params.
     */
    private PDFDictionary getParams() {
        PDFStream s = getEmbeddedStream();
        return s == null ? null : s.getDictionary().getDictionary("Params");
    }

    /**
     * Get the name of this attachment.
     * This may return a UCS String
     */
    public String getName() {
        // UF is decoded as UCS. Every other key is decoded as PDF_2.
        PDFString s = getString("UF");
        if (s != null)
            return s.decode(TextEncoding.UCS);
        s = getString("F");
        if (s==null)
            s = getString("UF");
        if (s==null)
            s = getString("DOS");
        if (s==null)
            s = getString("Unix");
        if (s==null)
            s = getString("Mac");
        return s.decode(TextEncoding.PDF_2);
    }

    /**
     * Set the mimetype part of this attachment, eg text/plain, image/jpeg.
     */
    public void setType(String str) {
        getEmbeddedStream().getDictionary().put("Subtype", new PDFName(str));
    }

    /**
     * Get the mimetype of this attachment
     */
    public String getType() {
        PDFName n = getEmbeddedStream().getDictionary().getName("Subtype");
        return (n == null ? null : n.getName());
    }

    /**
     * Set the description of this attachment.
     */
    public void setDescription(String desc) {
        put("Desc", new PDFString(desc, TextEncoding.UCS));
    }

    /**
     * Get the description of this attachment
     */
    public String getDescription() {
        PDFString n = getString("Desc");
        return (n == null ? null : n.decode(TextEncoding.UCS));
    }

    /**
     * Set the creation date of this attachment
     */
    public void setCreationDate(Date d) {
        getParams().put("CreationDate", new PDFString(d));
    }

    /**
     * Return the creationDate of this attachment
     */
    public Date getCreationDate() {
        try {
            // Any failure, such as missing Params, a missing key or an unparsable date, yields
            // null.
            return PDFString.parseDate(getParams().getString("CreationDate").decode(TextEncoding.PDF_2)).getTime();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Set the modification date of this attachment
     */
    public void setModDate(Date d) {
        getParams().put("ModDate", new PDFString(d));
    }

    /**
     * Return the modDate of this attachment
     */
    public Date getModDate() {
        try {
            return PDFString.parseDate(getParams().getString("ModDate").decode(TextEncoding.PDF_2)).getTime();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Get the size of the unencoded data in the attachment.
     * @return the size, or -1 if not known
     */
    public int getSize() {
        try {
            return getParams().getNumber("Size").intValue();
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Return an InputStream that can be used to get the data for this attachment
     */
    public InputStream getData() {
        try {
            return getEmbeddedStream().getDecodedStream();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Check the fileattachment integrity. This does so by checking the MD5
     * checksum of the attachment against that in the Params dictionary.
     *
     * @return true if the fileattachment is not corrupt
     */
    public boolean isValid() {
        // An attachment with no Params or no Checksum counts as valid. Only a present checksum
        // that does not match the decoded data returns false.
        try {
            PDFDictionary params = getParams();
            if (params == null)
                return true;
            PDFString checksum = params.getString("Checksum");
            if (checksum == null)
                return true;

            int read;
            byte[] buf = new byte[1024];
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = getData();
            if (is == null)
                return false;
            try {
                while((read = is.read(buf)) != -1) 
                    md.update(buf, 0, read);
            } finally {
                is.close();
            }
            return Arrays.equals(md.digest(),checksum.getDecodedBytes());
        } catch(NoSuchAlgorithmException e) {
            return false;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Records on the profile the features this file uses.
     */
    void reportFeatures(OutputProfile profile) {
        profile.set(OutputProfile.Feature.EmbeddedFiles);
    }
}
