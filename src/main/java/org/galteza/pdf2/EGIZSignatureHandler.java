package org.galteza.pdf2;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.galteza.util.BackedInputStream;
import org.galteza.util.Base64;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.Tuple;

/**
 * A SignatureHandler for the "Adobe.PDF-AS" filter, which places the signed
 * values into a visible appearance stream on the page.
 */
public class EGIZSignatureHandler extends SignatureHandler {

    public static interface Factory extends SignatureHandlerFactory {

        /**
         * Set the logo image
         */
        public void setLogo(PDFImage logo);

        /**
         * Set the amount of space to allocate to certificates in the signature dictionary.
         */
        public void setCertificateSizes(int[] sizes);
        
        /**
         * Get the number of bytes to reserve for each Certificate in the Cert entry of
         * the signature dictionary. The length of the array is the number of certificates.
         */
        public int[] getCertificateSizes();
        
        /**
         * Get the signing method, which is used as the SubFilter of the signature
         * and as the value of the {@link #TOKEN_METHOD} token.
          */
        public String getMethod();

        /**
         * Populate the canvas with whatever graphics will be required, before it is used
         * in the signature field.
         * @param canvas the (0,0)-(width,height) canvas that is drawn onto the page as
         * the appearance of the signature.
         * @param w the width of the canvas.
         * @param h the height of the canvas.
         */
        public void populateCanvas(PDFCanvas canvas, int w, int h);

        /**
         * Called at the very end of {@link EGIZSignatureHandler#prepareToSign}, after the
         * signature appearance has been added to the page.
         */
        public void preSign(EGIZSignatureHandler handler) throws GeneralSecurityException;

        /**
         * Perform the actual signing of the digest generated from the PDF file.
         */
        public void doSign(EGIZSignatureHandler handler, MessageDigest digest) throws IOException, GeneralSecurityException, CertificateException;

        /**
         * Verify a signatured hash. Called from {@link EGIZSignatureHandler#verify} after the
         * signature dictionary has been processed. Return true if the signature is valid
         */
        public boolean doVerify(EGIZSignatureHandler handler, MessageDigest digest) throws GeneralSecurityException, IOException;

        public void setPage(PDFPage page, int x, int y, int w, int h);

        public PDFPage getPage();

        public Rectangle getRectangle();

        public MessageDigest getMessageDigest() throws NoSuchAlgorithmException;
    }


    /**
     * Token inside the field appearance which gets replaced by the signature's value
     */
    public static final String TOKEN_SIGNATUREVALUE = "$VALUE$";
    /**
     * Token inside the field appearance which gets replaced by the signers (ie client's) name
     */
    public static final String TOKEN_SIGNERINFO1 = "$SIGNER1$";
    /**
     * Token inside the field appearance which gets replaced by the second line of the signer information
     */
    public static final String TOKEN_SIGNERINFO2 = "$SIGNER2$";
    /**
     * Token inside the field appearance which gets replaced by the issuer's name
     */
    public static final String TOKEN_ISSUERINFO1 = "$ISSUER1$";
    /**
     * Token inside the field appearance which gets replaced by the second line of the issuer information
     */
    public static final String TOKEN_ISSUERINFO2 = "$ISSUER2$";
    /**
     * Token inside the field appearance which gets replaced by the signature's date
     */
    public static final String TOKEN_DATE = "$DATE$";
    /**
     * Token inside the field appearance which gets replaced by the signature's verification method
     */
    public static final String TOKEN_METHOD = "$METHOD$";
    /**
     * Token inside the field appearance which gets replaced by the signature's parameter value
     */
    public static final String TOKEN_PARAMETER = "$PARAMETER$";
    /**
     * Token inside the field appearance which gets replaced by the signature's serial number
     */
    public static final String TOKEN_SERIALNUMBER = "$SERIALNUMBER$";

    private MessageDigest digest;
    private Factory factory;
    private CanvasPlaceholder appearance;
    private PDFDictionary sigDict;
    private Map values;
    private boolean loaded;

    public EGIZSignatureHandler(Factory factory) {
        this.factory = factory;
        values = new HashMap();
    }

    /**
     * Implements {@link SignatureHandler#getFilter()}.
     * Always returns "Adobe.PDF-AS"
     */
    public String getFilter() {
        return "Adobe.PDF-AS";
    }

    /**
     * Implements {@link SignatureHandler#prepareToSign} 
     */
    public void prepareToSign(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
        super.prepareToSign(ks, alias, password);
        setMethod(factory.getMethod());
        putNameValue("SubFilter",factory.getMethod());

        // Add the Canvas to the page, then reference it from the page resources
        // through a placeholder so its tokens can be filled in when signing
        Rectangle r = factory.getRectangle();
        PDFCanvas canvas = new PDFCanvas(r.width, r.height);
        // Tokens are found by searching the written stream bytes, so the stream is asked to stay
        // unfiltered.
        canvas.getDict().put("SuggestedFilter", new PDFName("None"));
        factory.populateCanvas(canvas, r.width, r.height);
        canvas.flush();
        factory.getPage().drawCanvas(canvas, r.x, r.y, r.x + r.width, r.y + r.height);
        this.appearance = new CanvasPlaceholder(canvas);
        String apname = factory.getPage().getResourceNames().nameOf(canvas);
        factory.getPage().getPageDictionary("Resources").getDictionary("XObject").put(apname, appearance);

        // Now create the signature dictionary
        sigDict = new PDFDictionary("EGIZSigDict");
        sigDict.setDirect();
        getFormSignature().getSignatureDictionary().put("EGIZSigDict", sigDict);
        sigDict.put("SigXObject", canvas);
        sigDict.put("Cert", new PDFArray(2));

        factory.preSign(this);
    }

    private synchronized void loadValues() {
        if (!loaded) {
            // Set before reading, so a failed load is not retried and later calls see whatever was
            // loaded up to the failure.
            loaded = true;
            try {
                FormSignature field = getFormSignature();
                sigDict = field.getSignatureDictionary().getDictionary("EGIZSigDict");
                BackedInputStream in = field.getSourceStream();
                PDFArray replaces = sigDict.getArray("replaces");
                PDFArray encodings = sigDict.getArray("encodings");
                PDFArray byteranges = sigDict.getArray("ByteRange");
                PDFArray certs = sigDict.getArray("Cert");
                X509Certificate[] certificates = new X509Certificate[certs.size()];
                for (int i = 0; i < certificates.length; i++) {
                    String cert = certs.getString(i).decode(TextEncoding.PDF_2);
                    certificates[i] = X509Certificate.getInstance(Base64.decode(cert));
                }
                values.put("Certs", certificates);
                for (int i = 0; i < replaces.size(); i++) {
                    String key = replaces.getName(i).getName();
                    if (!key.equals("nil")) {
                        String enc = encodings.getName(i).getName();
                        // The replaced value lies in the gap between two byte ranges
                        long start = byteranges.getNumber(i * 2).longValue() + byteranges.getNumber(i * 2 + 1).intValue();
                        long end = byteranges.getNumber(i * 2 + 2).longValue();
                        if (start < 0 || end < start || end > in.length()) {
                            throw new IOException("Invalid ByteRange "+start+" to "+end+" in EGIZSigDict");
                        }
                        int len = (int)(end - start);
                        in.seek(start);
                        byte[] data = new byte[len];
                        int n = 0, l;
                        while (len > 0 && (l=in.read(data, n, len)) > 0) {
                            len -= l;
                            n += l;
                        }
                        PDFString pdf = new PDFString(data);
                        String value;
                        if (enc.equals("win")) {
                            value = pdf.decode(TextEncoding.WIN);
                        } else if (enc.equals("url")) {
                            value = URLDecoder.decode(pdf.decode(TextEncoding.WIN), "UTF-8");
                        } else {
                          throw new IllegalStateException("Encoding "+enc+" not supported");
                        }
                        // Both issuer lines are stored under "iss", so their gaps arrive one after
                        // the other. They are joined here in file order, with no line break
                        // between them.
                        if (!values.containsKey(key)) {
                            values.put(key, value);
                        } else {
                            values.put(key, values.get(key)+value);
                        
                        }
                    }
                }
            } catch (CertificateException e) {
                throw PDFObject.wrapException(e);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
    }

    /**
     * Set the signature value
     */
    public void setSignatureValue(byte[] b) {
        values.put("val", Base64.encode(b));
    }
    /**
     * Set the certificate chain
     */
    public void setCertificates(X509Certificate[] certs) {
        values.put("Certs", certs);
    }
    /**
     * Return the signed value as a byte array
     */
    public byte[] getSignatureValue() {
        return Base64.decode((String)values.get("val"));
    }
    /**
     * Set the optional "SignerInfo" field, using up to
     * two lines of space on the rendered appearance.
     */
    public void setSignerInfo(String info) {
        if (info == null) {
            info = "";
        } else {
            String[] l = info.split("\n");
            if (l.length > 2) throw new IllegalStateException("Value must be no more than two lines");
        }
        values.put("SignerInfo", info);
    }
    /**
     * Return the certificate chain of the signature.
     */
    public X509Certificate[] getCertificates() {
        loadValues();
        return (X509Certificate[])values.get("Certs");
    }
    /**
     * Return the optional "Issuer" field of the signature.
     */
    public String getIssuerInfo() {
        loadValues();
        return (String)values.get("iss");
    }
    /**
     * Set the optional "Issuer" field, using up to
     * two lines of space on the rendered appearance.
     */
    public void setIssuerInfo(String info) {
        if (info == null) {
            info = "";
        } else {
            String[] l = info.split("\n");
            if (l.length > 2) throw new IllegalStateException("Value must be no more than two lines");
        }
        values.put("iss", info);
    }

    /**
     * Set the date of the signature
     */
    public void setSignDate(Calendar date) {
        // This changes the time zone of the caller's Calendar itself to UTC, then formats it.
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        values.put("dat", PDFString.formatDate(date));
    }
    Calendar getSignatureDate() {
        loadValues();
        try {
            String date = (String)values.get("dat");
            // setToken pads the slot with spaces, so the value read back from the gap has trailing
            // spaces that must be trimmed before parsing.
            return PDFString.parseDate(date.trim());
        } catch (Exception e) {
            throw PDFObject.wrapException(e);
        }
    }
    public void setSerialNumber(BigInteger big) {
        values.put("snr", big.toString());
    }
    public BigInteger getSerialNumber() {
        loadValues();
        // Trimmed for the same reason: the serial number slot is space-padded.
        return new BigInteger(((String)values.get("snr")).trim());
    }
    private void setMethod(String s) {
        values.put("Method", s);
    }
    public String getParameter() {
        return (String)values.get("sid");
    }
    public void setParameter(String s) {
        values.put("sid", s);
    }
    public MessageDigest getMessageDigest() {
        // The digest is created once and reused by later calls.
        if (digest == null) {
            try {
                digest = factory.getMessageDigest();
            } catch (Exception e) {
                throw PDFObject.wrapException(e);
            }
        }
        return digest;
    }

    //------------------------------ Digesting methods

    public Map getVariables() throws GeneralSecurityException {
        setContentsSize(1);
        Map map = new HashMap();

        Placeholder hex = new Placeholder(2);  // Only the <> is allocated
        map.put("Contents", hex); 
        hex.setContent(PDFObject.toBytes("<>")); 

        Placeholder range = new Placeholder(25);
        map.put("ByteRange", range); 
        range.setDigestable(true); 

        // A leading space and the nine-digit file size from writeOffset fill the ten bytes.
        Placeholder ods = new Placeholder(10);
        map.put("#pdf.EGIZSigDict.ODS", ods);
        ods.setDigestable(true);

        // Brackets and a separating space plus two nine-digit numbers from writeOffset, for
        // example "[000001234 000000012]".
        Placeholder id = new Placeholder(3 + 9*2);		// "[offset length]"
        map.put("#pdf.EGIZSigDict.ID", id);
        id.setDigestable(true);

        map.put("#pdf.EGIZSigDict.SigXObject", appearance); // the field itself

        // Allocate space for the array of Certs
        int n[] = factory.getCertificateSizes();
        for (int i=0;i<n.length;i++) {
            // Base64 turns every three bytes, or part thereof, into four characters, and two more
            // bytes hold the parentheses. A 1000-byte certificate reserves 334*4+2 = 1338 bytes.
            Placeholder cert = new Placeholder(((int)Math.ceil(n[i]/3f) * 4) + 2);
            map.put("#pdf.EGIZSigDict.Cert."+i, cert);
            cert.setContent(PDFObject.toBytes("()"));
        }

        // Each range is written as two nine-digit numbers, each led by '[' or a space, which is 20
        // bytes per range, plus the closing ']'. The room allowed is map.size()+7 ranges. With two
        // certificates the map holds 7 entries here, giving 14*20+1 = 281 bytes.
        Placeholder byteranges = new Placeholder((map.size() + 7) * 20 + 1);
        map.put("#pdf.EGIZSigDict.ByteRange", byteranges);
        byteranges.setDigestable(true);

        // One four-byte name such as "/nil" or "/dat" per range, plus '[' and ']'. Because
        // map.size() has grown by one, (size+6) is the same range count reserved for the ByteRange
        // above, so there is one name for every range.
        Placeholder replaces = new Placeholder((map.size() + 6) * 4 + 2);
        map.put("#pdf.EGIZSigDict.replaces", replaces);
        replaces.setDigestable(true);
        // Sized to the same byte count as replaces. The map has grown by one entry since, so
        // (size+6)*4-2 here equals the earlier (size+6)*4+2. postDigest copies the replaces array
        // into this slot after swapping each three-letter name for "win", so the two lengths must
        // stay equal.
        Placeholder encodings = new Placeholder((map.size() + 6) * 4 - 2);
        map.put("#pdf.EGIZSigDict.encodings", encodings);
        encodings.setContent(PDFObject.toBytes("[]"));

        return map;
    }

    public void preDigest(long size, Map placeholders) throws IOException, GeneralSecurityException, CertificateException { 

        // Set the ByteRange field of the signature
        Placeholder br = ((Placeholder)placeholders.get("ByteRange"));
        // The slot is filled with spaces first, so bytes the numbers leave unused remain PDF
        // whitespace.
        byte[] brd = new byte[br.getLength()];
        Arrays.fill(brd, (byte)32);
        SeekableByteArrayOutputStream sba = new SeekableByteArrayOutputStream(brd);
        sba.write(PDFObject.toBytes("[0 "));
        long offset = ((Placeholder)placeholders.get("Contents")).getOffset();
        PDFNumber.write(offset, sba);
        sba.write(32);
        PDFNumber.write(offset+2, sba);
        sba.write(32);
        PDFNumber.write(size-(offset+2), sba);
        sba.write(']');
        br.setContent(brd);

        // Output the ODS value - the total size of the file
        br = ((Placeholder)placeholders.get("#pdf.EGIZSigDict.ODS"));
        byte[] ods = new byte[br.getLength()];
        Arrays.fill(ods, (byte)32);
        sba = new SeekableByteArrayOutputStream(ods);
        sba.write(32);
        writeOffset(size, sba);
        br.setContent(ods);

        // Output the ID value - an array containing the offset and length of the $METHOD$ token
        br = ((Placeholder)placeholders.get("#pdf.EGIZSigDict.ID"));
        byte[] id = new byte[br.getLength()];
        Arrays.fill(id, (byte)32);
        sba = new SeekableByteArrayOutputStream(id);
        sba.write('[');
        // Absolute offset in the file: the appearance's own offset plus the token's position in
        // its stream.
        writeOffset(appearance.getTokenOffset(TOKEN_METHOD), sba);
        sba.write(32);
        writeOffset(appearance.getTokenLength(TOKEN_METHOD), sba);
        sba.write(']');
        br.setContent(id);

        // Now cycle through and build the byte ranges that skip every placeholder
        // that isn't included in the digest
        long last = 0;

        // Each excluded region adds the pair (last, start-last) and then moves last past itself.
        // The regions must come in increasing offset order for every length to stay non-negative.
        List offsets = new ArrayList();
        List entries = new ArrayList(placeholders.entrySet());
        Collections.sort(entries, new Comparator() {
            public int compare(Object a, Object b) {
                long x = ((Placeholder)((Map.Entry)a).getValue()).getOffset();
                long y = ((Placeholder)((Map.Entry)b).getValue()).getOffset();
                return x < y ? -1 : (x > y ? 1 : 0);
            }
        });
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            String key = (String)e.getKey();
            Placeholder p = (Placeholder)e.getValue();
            if (!p.isDigestable()) {
                offset = p.getOffset(); 
                long end = offset + p.getLength();
                if (p == appearance) {
                    // If it's the appearances stream, use the array of ranges from it
                    List list = appearance.getByteRanges();
                    for (int j=0; j < list.size();) {
                        long start = ((Long)list.get(j++)).longValue();
                        end = start + ((Long)list.get(j++)).longValue();
                        offsets.add(new Long(last));
                        offsets.add(new Long(start-last));
                        last = end;
                    }
                } else {
                    // For the Contents field, the encodings and the Certs, keep the
                    // enclosing delimiters inside the digested ranges
                    if (key.equals("#pdf.EGIZSigDict.encodings") || key.startsWith("#pdf.EGIZSigDict.Cert.") || key.equals("Contents")) {
                        // The first and last bytes of these slots ('<>', '[]', '()') stay in the
                        // digest. For the two-byte Contents slot this leaves an empty gap.
                        offset += 1;
                        end -= 1;
                    }
                    offsets.add(new Long(last));
                    offsets.add(new Long(offset-last));
                    last = end;
                }
            }
        }
        // The last range runs from the end of the final gap to the end of the file. So there is
        // always one more range than gaps, and the last replaces entry is always "nil".
        offsets.add(new Long(last));
        offsets.add(new Long(size-last));

        br = (Placeholder)placeholders.get("#pdf.EGIZSigDict.ByteRange");
        byte[] byterange = new byte[br.getLength()];
        Arrays.fill(byterange, (byte)32);
        sba = new SeekableByteArrayOutputStream(byterange);
        long[] goodranges = new long[offsets.size()];
        for (int j=0; j < goodranges.length; j++) {
            goodranges[j] = ((Long)offsets.get(j)).longValue();
            // Each number is a '[' or space followed by nine digits, which is what the reserved
            // length in getVariables counts on.
            sba.write(j == 0 ? '[' : 32);
            writeOffset(goodranges[j], sba);
        }
        sba.write(']');
        br.setContent(byterange);

        // Set the replaces array
        br = (Placeholder)placeholders.get("#pdf.EGIZSigDict.replaces");
        // The range offsets are passed so that each range can be matched to the token that follows
        // it.
        br.setContent(appearance.encodeReplaces(goodranges, br.getLength()));
    }

    public void postDigest(long size, Map placeholders) throws Exception {

        // Signing runs before the tokens are written. Their slots lie outside the byte ranges, so
        // filling them afterwards leaves the digest unchanged.
        factory.doSign(this, digest); // Do the signature

        // Write the signed values into the tokens of the appearance stream
        appearance.setToken(TOKEN_METHOD, (String)values.get("Method"));
        appearance.setToken(TOKEN_SIGNATUREVALUE, (String)values.get("val"));
        appearance.setToken(TOKEN_DATE, (String)values.get("dat"));
        appearance.setToken(TOKEN_SERIALNUMBER, (String)values.get("snr"));
        appearance.setToken(TOKEN_PARAMETER, getParameter());
        // The SIGNERINFO, ISSUERINFO and METHOD tokens must be present in the appearance, or
        // getTokenLength throws.
        String[] signer = splitLines((String)values.get("SignerInfo"), appearance.getTokenLength(TOKEN_SIGNERINFO1), appearance.getTokenLength(TOKEN_SIGNERINFO2));
        appearance.setToken(TOKEN_SIGNERINFO1, signer[0]);
        appearance.setToken(TOKEN_SIGNERINFO2, signer[1]);
        String[] issuer = splitLines((String)values.get("iss"), appearance.getTokenLength(TOKEN_ISSUERINFO1), appearance.getTokenLength(TOKEN_ISSUERINFO2));
        appearance.setToken(TOKEN_ISSUERINFO1, issuer[0]);
        appearance.setToken(TOKEN_ISSUERINFO2, issuer[1]);
        // content2 now holds the complete stream, with every token slot filled in.
        appearance.setContent(appearance.content2);

        // The encodings array is the replaces array with every value marked as "win"
        byte[] data = PDFObject.asciiBytes(PDFObject.asciiString(((Placeholder)placeholders.get("#pdf.EGIZSigDict.replaces")).getContent()).
                          replace("dat", "win").replace("iss", "win").replace("snr", "win").replace("sid", "win").
                          replace("val", "win"));
        ((Placeholder)placeholders.get("#pdf.EGIZSigDict.encodings")).setContent(data);
        
        // Write the array of Certificates in
        int n[] = factory.getCertificateSizes();
        X509Certificate[] certs = (X509Certificate[])values.get("Certs");
        // The certificate count must equal the number of reserved slots, and no raw certificate
        // may exceed its reserved size.
        if (certs.length != n.length) {
            throw new IllegalStateException("Space for "+n.length+" certificates but only have "+certs.length);
        }
        for (int i=0;i<n.length;i++) {
            // Base64 and write it out
            byte[] cert = certs[i].getEncoded();
            if (cert.length > n[i]) {
                throw new IllegalStateException("Certificate "+i+" is "+cert.length+" bytes, only allocated "+n[i]);
            }
            Placeholder holder = (Placeholder)placeholders.get("#pdf.EGIZSigDict.Cert."+i);
            byte[] newdata = new byte[holder.getLength()]; // Pad with nuls
            Arrays.fill(newdata, (byte)0);
            // The slot ends up as '(' + Base64 text + NUL padding + ')', filling exactly the
            // reserved length.
            newdata[newdata.length-1] = ')';
            SeekableByteArrayOutputStream sbb = new SeekableByteArrayOutputStream(newdata);
            sbb.write('(');
            OutputStream enc = Base64.getEncoder(sbb, false);
            enc.write(cert);
            enc.close();
            holder.setContent(newdata);
        }
    }

	
    /**
     * Splits s into lines no longer than x and y. Null gives two empty lines, and a string that
     * fits in x stays on the first line. Without a newline, the split point moves back from index
     * x to the nearest character that is not a letter or digit, and that character starts the
     * second line: "alpha beta" with x=7 becomes "alpha" and " beta". More than two lines, or a
     * line too long, throws IllegalArgumentException.
     */
    private static String[] splitLines(String s, int x, int y) {
        if (s == null) {
            return new String[] { "", "" };
        }
        if (s.length() <= x) {
            return new String[] { s, "" };
        }
        if (s.indexOf("\n") < 0) {
            // No newline given, so split before the word that crosses the end of the first line
            int s0 = x;
            while (s0 > 0 && Character.isLetterOrDigit(s.charAt(s0)))
                s0--;
            s = s.substring(0, s0) + "\n" + s.substring(s0);
        }
        String[] s2 = s.split("\n");
        if (s2.length > 2 || s2[0].length() > x || s2[1].length() > y) {
            throw new IllegalArgumentException("Can't split "+s.replaceAll("\n", "\\\\n")+" into two lines of "+x+" and "+y); 
        }
        return s2;
    }

    InputStream getByteRangeStream(BackedInputStream base) {
        loadValues(); // make sure sigDict is set
        PDFArray byteranges = sigDict.getArray("ByteRange");
        // Verification reads the ranges from EGIZSigDict, which leave out the token values.
        long[] b = new long[byteranges.size()];
        for (int i=0;i<b.length;i++) {
            b[i] = byteranges.getNumber(i).longValue();
        }
        return new ByteRangeInputStream(base, b);
    }

    public boolean verify(InputStream in) throws IOException, GeneralSecurityException {
        loadValues();
        MessageDigest md = getMessageDigest();
        byte[] buf = new byte[8192];
        int l = 0;
        while ((l=in.read(buf)) >=0) {
            md.update(buf,0,l);
        }
        in.close();
        return factory.doVerify(this, md);
    }

    public String[] getLayerNames() {
        return new String[] { };
    }

    public PDFCanvas getLayerAppearance(String name, PDFStyle style) {
        return null;
    }

    // Writes the value as a zero-padded number of nine digits
    private static void writeOffset(long l, OutputStream out) throws IOException {
        // Eight leading zeros give at least nine digits for any non-negative value. For example,
        // 1234 becomes "000000001234", and the last nine characters "000001234" are kept.
        String s = "00000000" + l;
        PDFObject.writeString(s.substring(s.length() - 9, s.length()), out);
    }

    /**
     * Placeholder for the signature appearance. The token values are left out of
     * the digested content and filled in once the signature has been made.
     */
    private class CanvasPlaceholder extends Placeholder {

        private final PDFCanvas canvas;
        private byte[] content2;
        private SortedSet tokens;

        CanvasPlaceholder(PDFCanvas canvas) {
            // The length is unknown until the canvas is written in beginCapture.
            super(0);
            this.canvas = canvas;
            this.tokens = new TreeSet();
            setDigestable(false);
        }

        void beginCapture(XRefTable ot, OutputStream out, EncryptionHandler eh, int nname, int nfnum) throws IOException {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            canvas.writeObject(ot, bb, null, nname, nfnum);
            this.content2 = bb.toByteArray();
            // The length covers the full stream, token slots included. The content captured below
            // leaves the slots out.
            setLength(content2.length);
            super.beginCapture(ot, out, eh, nname, nfnum);
            BackedInputStream in = BackedInputStream.getInstance(content2);
            recordToken(in, TOKEN_SIGNATUREVALUE);
            recordToken(in, TOKEN_SIGNERINFO1);
            recordToken(in, TOKEN_SIGNERINFO2);
            recordToken(in, TOKEN_ISSUERINFO1);
            recordToken(in, TOKEN_ISSUERINFO2);
            recordToken(in, TOKEN_DATE);
            recordToken(in, TOKEN_METHOD);
            recordToken(in, TOKEN_PARAMETER);
            recordToken(in, TOKEN_SERIALNUMBER);
            in.seek(0L);
            // Copies the stream with every recorded token slot cut out. This stays the
            // placeholder's content until postDigest swaps in content2. Tokens must iterate in
            // increasing offset order, because the copy only seeks forward.
            ByteArrayOutputStream content2b = new ByteArrayOutputStream();
            for (Iterator i=tokens.iterator();i.hasNext();) {
                Tuple t = (Tuple)i.next();
                int off = ((Integer)t.get(0)).intValue();
                while (in.tell() < off)
                    content2b.write(in.read());
                in.seek(off + ((Integer)t.get(1)).intValue());
            }
            while (in.tell() < in.length()) {
                content2b.write(in.read());
            }
            setContent(content2b.toByteArray());
        }
        private void recordToken(BackedInputStream in, String token) throws IOException {
            in.seek(0L);
            // Only the first occurrence of each token is recorded. The slot runs from the token to
            // the next ')' byte, excluding the ')'. Any spaces the canvas placed after the token
            // inside the same string widen the slot.
            if (in.search(token.getBytes("ISO-8859-1"), Integer.MAX_VALUE)) {
                int off = (int)in.tell();
                in.search(new byte[] { 41 /* ) */ }, Integer.MAX_VALUE);
                int len = (int)in.tell() - off;
                tokens.add(new Tuple(new Integer(off), new Integer(len), token));
            }                
        }
        /**
         * Returns an absolute file offset, which is valid only once this placeholder's own offset
         * is known. Throws IllegalArgumentException for a token not found in the stream.
         */
        long getTokenOffset(String token) {
            for (Iterator i = tokens.iterator(); i.hasNext(); ) {
                Tuple t = (Tuple)i.next();
                if (t.get(2).equals(token)) {
                    return getOffset() + ((Integer)t.get(0)).intValue();
                }
            }
            throw new IllegalArgumentException();
        }
        int getTokenLength(String token) {
            for (Iterator i = tokens.iterator(); i.hasNext(); ) {
                Tuple t = (Tuple)i.next();
                if (t.get(2).equals(token)) {
                    return ((Integer)t.get(1)).intValue();
                }
            }
            throw new IllegalArgumentException();
        }
        /**
         * The value is encoded as Windows text and string-escaped, so escaped characters count
         * extra bytes against the slot length. Unused bytes become spaces. A token not present in
         * the appearance is silently skipped.
         */
        void setToken(String token, String value) throws IOException {
            if (value == null) {
                value = "";
            }

            for (Iterator i = tokens.iterator(); i.hasNext(); ) {
                Tuple t = (Tuple)i.next();
                if (t.get(2).equals(token)) {
                    PDFString str = new PDFString(value, TextEncoding.WIN);
                    ByteArrayOutputStream bb = new ByteArrayOutputStream();
                    PDFString.createEscapingStream(bb).write(str.getDecodedBytes());
                    byte[] b = bb.toByteArray();
                    int off = ((Integer)t.get(0)).intValue();
                    int len = ((Integer)t.get(1)).intValue();
                    if (b.length > len) throw new IllegalArgumentException("Value \""+value+"\" is too long ("+b.length+" > "+len+")");
                    System.arraycopy(b, 0, content2, off, b.length);
                    for (int s=b.length; s<len; s++) {
                        content2[off+s] = 32;
                    }
                }
            }
        }

        List getByteRanges() {
            List list = new ArrayList();
            for (Iterator i = tokens.iterator(); i.hasNext(); ) {
                Tuple t = (Tuple)i.next();
                // Pairs of absolute offset and length, one per token, in token order.
                list.add(new Long(((Integer) t.get(0)).intValue() + getOffset()));
                list.add(new Long(((Integer) t.get(1)).intValue()));
            }
            return list;
        }

        // Generate the array of names that says, for the gap after each byte range,
        // which value the token there holds
        byte[] encodeReplaces(long[] offsets, int dlength) {
            byte[] b = new byte[dlength];
            Arrays.fill(b, (byte)32);
            SeekableByteArrayOutputStream sba = new SeekableByteArrayOutputStream(b);
            sba.write('[');

            // Tokens are walked in step with the ranges. A range whose end meets the start of the
            // next token gets that token's name, and any other range gets "nil". Only the date,
            // serial number, parameter, signature value and issuer lines get a real name, so
            // loadValues reads back just those. At least one token must exist, or this first
            // next() throws.
            Iterator at = tokens.iterator();
            Tuple tuple = (Tuple)at.next();
            for (int i=0; i < offsets.length; i+=2) {
                long offset = offsets[i];
                long offend = offset + offsets[i+1];
                String encoding = "nil";
                if (tuple != null) {
                    long offset2 = ((Integer) tuple.get(0)).intValue() + getOffset();
                    long offend2 = offset2 + ((Integer) tuple.get(1)).intValue();
                    if (offend == offset2) {
                        String token = (String)tuple.get(2);
                        if (token.equals(TOKEN_DATE)) encoding ="dat";
                        else if (token.equals(TOKEN_SERIALNUMBER)) encoding = "snr";
                        else if (token.equals(TOKEN_PARAMETER)) encoding = "sid";
                        else if (token.equals(TOKEN_SIGNATUREVALUE)) encoding = "val";
                        else if (token.equals(TOKEN_ISSUERINFO1) || token.equals(TOKEN_ISSUERINFO2)) encoding = "iss";
                        else encoding  = "nil";
                        tuple = at.hasNext() ? (Tuple)at.next() : null;
                    }
                }
                sba.write('/');
                sba.write(PDFObject.toBytes(encoding));
            }
            // The closing bracket takes the last reserved byte, and the bytes between the final
            // name and it stay as spaces.
            b[b.length-1] = ']';
            return b;
        }

        Iterator operators() {
            return canvas.referencedObjects();
        }
        boolean isPersistent() {
            return true;
        }
        boolean isFixed() {
            return true;
        }
        void attachDocument(PDF pdf) {
            super.attachDocument(pdf);
            canvas.attachTo(pdf);
        }

    }

}
