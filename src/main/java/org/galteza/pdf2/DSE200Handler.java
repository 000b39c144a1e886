/*
 * Signs a PDF by sending a hash of the document to a timestamp server and keeping the server's
 * signed reply, and later verifies such a reply. prepareToSign must run first: it creates the MD5
 * digest that the caller feeds through getMessageDigest. sign then turns that hash into a request,
 * submits it over HTTP or TCP, checks the reply's signature and keeps the token and its info.
 * getVariable builds the M and Name entries from that info, so it needs sign to have run. When
 * verifying, parseToken reads the token from Contents once and caches it for the date, certificate
 * and raw-token accessors.
 */
package org.galteza.pdf2;

import com.datum.tti.AlgorithmIdentifier;
import com.datum.tti.DataImprint;
import com.datum.tti.DecodingException;
import com.datum.tti.PolicyIdentifier;
import com.datum.tti.TSTInfo;
import com.datum.tti.TTIException;
import com.datum.tti.TimeStampRequest;
import com.datum.tti.TimeStampServerHTTP;
import com.datum.tti.TimeStampServerTCP;
import com.datum.tti.TimeStampToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

/**
 * nCipher TimeSeal signature handler. Signing sends an MD5 hash of the document
 * to a timestamp server over HTTP or TCP and stores the returned TimeStampToken;
 * verifying checks the hash, date and signature of that token.
 */
public class DSE200Handler extends SignatureHandler {
    private String host;
    /**
     * Zero makes sign use HTTP; any other value makes it use TCP.
     */
    private int transport;
    private int timeout;
    /**
     * Set by sign only after the reply's signature checks out, or lazily by parseToken from
     * Contents; once set, parseToken never parses again.
     */
    private TimeStampToken token;
    /**
     * Only sign assigns this, and getVariable reads it, so getVariable depends on sign having run.
     */
    private TSTInfo tstInfo;
    private MessageDigest digest;
    
    /**
     * A null host stops prepareToSign, but verify and the accessors never use the host, so
     * verification still works.
     */
    DSE200Handler(String host, int transport, int timeout) {
        this.host = host;
        this.timeout = timeout;
        this.transport = transport;
    }

    public String getFilter() {
        return "nCipher.TimeSeal";
    }

    public String getSubFilter() {
        return "ntse.dse.1";
    }

    public Map getVariables() throws GeneralSecurityException {
        Map map = new LinkedHashMap();
        map.put("Name", new byte[31]);
        map.put("M", new byte[25]);
        map.put("Contents", new byte[6146]);
        return map;
    }

    public boolean isVariableEncrypted(String name) {
        return true;
    }
    
    /**
     * Builds a PDF literal string by escaping the raw bytes and wrapping them in parentheses. For
     * Name, the TSA name is split on semicolons and the text after the last token starting with
     * CN= is used, so "O=X;CN=Stamp" gives Stamp. Tokens are not trimmed, so "O=X; CN=Stamp" has
     * no match.
     */
    public byte[] getVariable(String name) throws GeneralSecurityException {
        try {
            byte[] contents = null;
            if (name.equals("M")) {
                // The timestamp's date is placed in a calendar with zero offset, so the M value is
                // expressed in UTC.
                Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "UTC"));
                cal.setTime(tstInfo.getDate());
                contents = new PDFString(cal).getDecodedBytes();
            } else if (name.equals("Name")) {
                String tsaName = tstInfo.getTsaName();
                for (StringTokenizer st = new StringTokenizer(tsaName, ";", false) ; st.hasMoreTokens() ; ) {
                    String token = st.nextToken();
                    if (token.startsWith("CN=")) {
                        contents = new PDFString(token.substring(3), TextEncoding.PDF_2).getDecodedBytes();
                    }
                }
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write('(');
            PDFString.createEscapingStream(bout).write(contents);
            bout.write(')');
            return bout.toByteArray();
        } catch (IOException e) {
            // An I/O failure while escaping yields null rather than an exception.
            return null;
        } catch (TTIException e) {
            GeneralSecurityException e2 = new GeneralSecurityException("Error Signing");
            // Any Throwable from initCause is swallowed, so the GeneralSecurityException is still
            // thrown.
            try {
                e2.initCause(e);
            } catch (Throwable t) {
            }
            throw e2;
        }
    }

    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
        // The check comes before the superclass preparation, so nothing is prepared when signing
        // cannot happen.
        if (host == null) {
            throw new IllegalStateException("No host specified, so cannot be used for signing");
        }
        super.prepareToSign(keystore, alias, password);
        putNameValue("SubFilter", getSubFilter());
        // A fresh digest is made on each preparation; the caller must feed the document through
        // getMessageDigest before calling sign.
        digest = MessageDigest.getInstance("MD5");
    }

    public MessageDigest getMessageDigest() {
        return digest;
    }

    public byte[] sign() throws GeneralSecurityException {
        try {
            // digest() also resets the digest, so a second sign without new input hashes empty
            // data.
            byte[] hash = digest.digest();
            DataImprint imprint = new DataImprint();
            imprint.setHashAlgorithm(new AlgorithmIdentifier(AlgorithmIdentifier.md5));
            imprint.setHashedData(hash);
            TimeStampRequest tsreq = new TimeStampRequest();
            tsreq.setDataImprint(imprint);
            tsreq.setNonce(BigInteger.valueOf(new Random(new Date().getTime()).nextLong()));
            // Asking for the certificate lets getSignerCertificate read it from the returned
            // token.
            tsreq.setCertReq(true);
            tsreq.setReqPolicy(new PolicyIdentifier(PolicyIdentifier.serviceClass));
            byte[] tsrep;
            if (transport == 0) {
                tsrep = new TimeStampServerHTTP(host).submitRequest(tsreq.encodeRequest(), timeout);
            } else {
                tsrep = new TimeStampServerTCP(host).submitRequest(tsreq.encodeRequest(), timeout);
            }
            TimeStampToken token = new TimeStampToken(tsrep);
            tstInfo = token.getTSTInfo();
            // The token field is replaced only after this check passes.
            if (!token.verifySignature()) {
                throw new GeneralSecurityException("TimeStampToken signature invalid!");
            }
            this.token = token;
            // The raw reply is the signature value, which parseToken later reads back from
            // Contents.
            return tsrep;
        } catch (TTIException e) {
            GeneralSecurityException e2 = new GeneralSecurityException("Error Signing");
            try {
                e2.initCause(e);
            } catch (Throwable t) {
            }
            throw e2;
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * The hash algorithm comes from the token, either SHA-1 or MD5, and not from signing; any
     * other algorithm throws. A hash mismatch, a date mismatch or a bad token signature returns
     * false instead.
     */
    public boolean verify(InputStream in) throws GeneralSecurityException {
        TimeStampToken token = parseToken();
        DataImprint imprint = token.getTSTInfo().getDataImprint();
        AlgorithmIdentifier hashAlgorithm = imprint.getHashAlgorithm();
        MessageDigest digest = null;
        byte[] calcdata;
        try {
            if (Arrays.equals(hashAlgorithm.getValue(), AlgorithmIdentifier.sha_1)) {
                digest = MessageDigest.getInstance("SHA1");
            } else if (Arrays.equals(hashAlgorithm.getValue(), AlgorithmIdentifier.md5)) {
                digest = MessageDigest.getInstance("MD5");
            } else {
                throw new GeneralSecurityException("Unknown hash algorithm " + hashAlgorithm);
            }
            // Reads the whole stream one byte at a time until end of stream.
            for (int c=in.read();c>=0;c=in.read()) {
                digest.update((byte)c);
            }
            calcdata = digest.digest();
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }

        if (!Arrays.equals(calcdata, imprint.getHashedData())) return false;

        // The nCipher timestamp is down to the millisecond, but PDF only goes down to seconds, so ignore anything > 1000ms
        long claimedtime = super.getSignatureDate().getTime().getTime();
        long realtime = token.getTSTInfo().getDate().getTime();
        // The claimed date comes from the superclass, not the overridden getSignatureDate, which
        // would return the token's own date. For example, a token time ending in 5,678 ms
        // truncates to 5,000 and must match exactly.
        if (claimedtime != realtime - (realtime % 1000)) return false;

        try {
            if (!token.verifySignature()) return false;
        } catch (TTIException e) {
            throw new IllegalArgumentException("Cannot verify signature: " + e);
        }
        return true;
    }

    private TimeStampToken parseToken() {
        try {
            if (token == null) token = new TimeStampToken(getStringValue("Contents"));
            return token;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot parse token: " + e);
        } catch (DecodingException e) {
            throw new IllegalArgumentException("Cannot parse token: " + e);
        }
    }

    public X509Certificate getSignerCertificate() {
        try {
            return parseToken().getSignerCertificate();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot parse certificate: " + e);
        } catch (TTIException e) {
            throw new IllegalArgumentException("Cannot parse certificate: " + e);
        }
    }

    /**
     * Keeps the superclass calendar but overwrites its time with the token's date, so callers see
     * the server's time.
     */
    public Calendar getSignatureDate() {
        Calendar cal = super.getSignatureDate();
        cal.setTime(parseToken().getTSTInfo().getDate());
        return cal;
    }

    /**
     * <p>Return the raw encoded TimeStampToken.</p>
     */
    public byte[] getTimeStampToken() {
        return parseToken().getEncodedTST();
    }

    public String[] getLayerNames() {
        return new String[] { "n0", "n1", "n2", "n3", "n4" };
    }

    /**
     * Any name other than n0 to n4 returns null; every canvas that is built is flushed before it
     * is returned.
     */
    public PDFCanvas getLayerAppearance(String name, PDFStyle style) {
        PDFCanvas canvas = null;
        if (name.equals("n0")) {
            canvas = new PDFCanvas(100, 100);
        } else if (name.equals("n1")) {
            canvas = new PDFCanvas("logo.nCipher1", 1);
        } else if (name.equals("n2")) {
            canvas = new PDFCanvas(100, 100);
            float size = 10f;
            LayoutBox textblock;
            do { // shrink the font until the text is no more than 40pt high
                // A new box on each pass keeps text from earlier, larger attempts out of the final
                // layout.
                textblock = new LayoutBox(79);
                style.setFont(new StandardFont(StandardFont.HELVETICA), size);
                textblock.addText("nCipher TimeSeal\n", style, null);
                textblock.addText("Reason: " + getReason() + "\n", style, null);
                textblock.flush();
                // The size drops after the layout, so the last block was set 0.5 above the value
                // left in size; text that fits at once stays at 10pt.
                size -= 0.5f;
            } while (textblock.getHeight() > 40);
            canvas.drawLayoutBox(textblock, 20, 99);
        } else if (name.equals("n3")) {
            canvas = new PDFCanvas(100, 100);
            LayoutBox textblock = new LayoutBox(98);
            style.setFont(new StandardFont(StandardFont.HELVETICA), 10);
            textblock.addText("Validate TimeSeal to display additional information.", style, null);
            canvas.drawLayoutBox(textblock, 1, 50);
        } else if (name.equals("n4")) {
            canvas = new PDFCanvas("logo.nCipher4", 1);
        }
        if (canvas != null) {
            canvas.flush();
        }
        return canvas;
    }
}
