/*
 * Exercises the encryption and signature code end to end: most tests build a document, turn it
 * into bytes with render, then reopen those bytes through PDFReader with a password, with a
 * keystore-backed PublicKeyEncryptionHandler or with nothing, and check what comes back. Keys are
 * fresh RSA pairs from rsa, wrapped in self-signed certificates by selfSigned and stored under
 * alias "me" by keyStore, always protected by PW, which every handler and FormSignature reading
 * them must pass. Some results are also checked by the external qpdf tool and, through
 * PopplerCheck, by pdfsig. The timestamp test starts a local HTTP responder that answers with a
 * token built by hand.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import com.sun.net.httpserver.HttpServer;
import org.galteza.util.asn1.*;
import org.junit.jupiter.api.Test;

/**
 * One test per job of the encryption and signature issue, with keys and certificates made here.
 */
class SecurityJobsTest {

    /**
     * Password of every keystore entry made here and of every handler or signature that opens one;
     * the two must match, or the private key can't be read back from the store.
     */
    private static final char[] PW = "secret".toCharArray();

    private static KeyPair rsa() throws Exception {
        // A fresh 2048-bit pair per call; tests that need a second, unrelated identity call it
        // twice.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** A PKCS12 keystore holding a self-signed key "me" */
    private static KeyStore keyStore(KeyPair kp, X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls initialises an empty store; KeyStore refuses setKeyEntry on a store
        // that was never loaded.
        ks.load(null, null);
        // The chain is the single self-signed certificate, and "me" is the alias every test passes
        // back to the handlers and signatures.
        ks.setKeyEntry("me", kp.getPrivate(), PW, new java.security.cert.Certificate[] { cert });
        return ks;
    }

    private static X509Certificate selfSigned(String dn, KeyPair kp) throws Exception {
        X509CertificateBuilder b = new X509CertificateBuilder();
        b.setSelfSigned(dn, kp);
        return b.build(null);
    }

    private static byte[] render(PDF pdf) throws IOException {
        // The whole document is serialised into memory, so tests can feed the bytes straight back
        // into PDFReader as a save and reopen.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return out.toByteArray();
    }

    /** Passes the file through qpdf --check, opened with the password */
    private static void qpdfCheck(byte[] file, String password, String what) throws Exception {
        File f = File.createTempFile("check", ".pdf");
        // deleteOnExit removes the file only when the JVM ends, so each call leaves one file
        // behind until then.
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), file);
        // Merging stderr into stdout lets one read collect all of qpdf's output for the failure
        // message, and reading it to the end before waitFor keeps the child from stalling on a
        // full pipe.
        Process q = new ProcessBuilder("qpdf", "--check", "--password=" + password, f.getPath()).redirectErrorStream(true).start();
        String out = new String(q.getInputStream().readAllBytes(), "UTF-8");
        // Any non-zero exit fails the test, with the label and qpdf's own output as the message.
        assertEquals(0, q.waitFor(), what + ": " + out);
    }

    /** A one-page document the handler encrypts */
    private static PDF encryptedWith(EncryptionHandler h) {
        PDF pdf = new PDF();
        pdf.newPage("A4");
        // The handler is only attached here; encryption takes effect when the document is
        // rendered.
        pdf.setEncryptionHandler(h);
        return pdf;
    }

    /** A one-page document encrypted at the AES level for the certificate */
    private static byte[] encryptedFor(X509Certificate cert) throws Exception {
        PublicKeyEncryptionHandler h = new PublicKeyEncryptionHandler(7);
        // The result opens only for a handler built from the key pair behind cert, as
        // certificateEncryption checks with a matching and a foreign key.
        h.addRecipient(cert, StandardEncryptionHandler.PRINT_HIGHRES, 0, 0);
        return render(encryptedWith(h));
    }

    @Test
    void passwordEncryptionAtEveryLevel() throws Exception {
        // Each level goes through its own setter below, with 9 reaching the default branch; p, c
        // and x hold the same print, change and extract choices for levels 5 to 9.
        for (int level : new int[] { 3, 5, 6, 7, 9 }) {
            StandardEncryptionHandler h = new StandardEncryptionHandler();
            h.setUserPassword("user");
            h.setOwnerPassword("owner");
            int p = StandardEncryptionHandler.PRINT_HIGHRES, c = StandardEncryptionHandler.CHANGE_NONE, x = StandardEncryptionHandler.EXTRACT_ALL;
            switch (level) {
                case 3: h.setAcrobat3Level(true, false, true, false); break;
                case 5: h.setAcrobat5Level(p, c, x); break;
                case 6: h.setAcrobat6Level(p, c, x, true); break;
                case 7: h.setAcrobat7Level(p, c, x, true); break;
                default: h.setAcrobat9Level(p, c, x, true);
            }
            byte[] file = render(encryptedWith(h));
            // Both the user and the owner password must open the same file.
            assertEquals(1, new PDF(new PDFReader(new ByteArrayInputStream(file), "user")).getNumberOfPages(), "level " + level);
            assertEquals(1, new PDF(new PDFReader(new ByteArrayInputStream(file), "owner")).getNumberOfPages(), "level " + level);
            // A wrong password fails already in the PDFReader constructor, as an IOException whose
            // cause is PasswordException, so callers must look at the cause to tell it from other
            // read errors.
            IOException e = assertThrows(IOException.class, () -> new PDFReader(new ByteArrayInputStream(file), "wrong"), "level " + level);
            assertInstanceOf(PasswordException.class, e.getCause(), "level " + level);
            // another reader opens it with the user password
            qpdfCheck(file, "user", "level " + level);
        }
    }

    @Test
    void aesRaisesTheVersionAndADeniedProfileDropsEncryption() throws Exception {
        StandardEncryptionHandler h = new StandardEncryptionHandler();
        h.setUserPassword("user");
        h.setAcrobat7Level(StandardEncryptionHandler.PRINT_HIGHRES, StandardEncryptionHandler.CHANGE_NONE, StandardEncryptionHandler.EXTRACT_ALL, true);
        PDF pdf = encryptedWith(h);
        // The first eight bytes are the header; these level-7 settings must lift its version to
        // 1.6.
        assertEquals("%PDF-1.6", new String(render(pdf), 0, 8, "ISO-8859-1"));
        OutputProfile noEncryption = new OutputProfile(OutputProfile.Default);
        noEncryption.setDenied(OutputProfile.Feature.Encryption);
        // The same PDF is rendered again under a profile that denies Encryption, so the reopened
        // file needs no password and reports no handler.
        pdf.setOutputProfile(noEncryption);
        assertNull(new PDF(new PDFReader(new ByteArrayInputStream(render(pdf)))).getEncryptionHandler());
    }

    @Test
    void revision2PrintDenied() throws Exception {
        StandardEncryptionHandler h = new StandardEncryptionHandler();
        h.setOwnerPassword("owner");
        // Only an owner password is set, so the file opens without one, while the permission
        // stored with the encryption must still reach isPrintable.
        h.setAcrobat3Level(false, true, true, true);
        assertFalse(new PDFParser(new PDF(new PDFReader(new ByteArrayInputStream(render(encryptedWith(h)))))).isPrintable());
    }

    @Test
    void certificateEncryption() throws Exception {
        KeyPair kp = rsa();
        X509Certificate cert = selfSigned("CN=Recipient", kp);
        byte[] file = encryptedFor(cert);
        // Decryption here needs the keystore, the alias and PW together, in place of a password.
        PDF back = new PDF(new PDFReader(new ByteArrayInputStream(file), new PublicKeyEncryptionHandler(keyStore(kp, cert), "me", PW)));
        assertEquals(1, back.getNumberOfPages());
        KeyPair other = rsa();
        KeyStore wrong = keyStore(other, selfSigned("CN=Someone Else", other));
        // Another key under the same alias and password still fails, with the same
        // PasswordException cause as a wrong password: the key pair decides, not the alias.
        IOException e = assertThrows(IOException.class, () -> new PDFReader(new ByteArrayInputStream(file), new PublicKeyEncryptionHandler(wrong, "me", PW)));
        assertInstanceOf(PasswordException.class, e.getCause());
    }

    @Test
    void certificateEncryptedSavedPlain() throws Exception {
        KeyPair kp = rsa();
        X509Certificate cert = selfSigned("CN=Recipient", kp);
        PDF back = new PDF(new PDFReader(new ByteArrayInputStream(encryptedFor(cert)), new PublicKeyEncryptionHandler(keyStore(kp, cert), "me", PW)));
        // Clearing the handler after a decrypting read makes render write the content unencrypted,
        // which qpdf must accept with an empty password.
        back.setEncryptionHandler(null);
        qpdfCheck(render(back), "", "saved without encryption");
    }

    @Test
    void certificateEncryptedSavedAgain() throws Exception {
        KeyPair kp = rsa();
        X509Certificate cert = selfSigned("CN=Recipient", kp);
        KeyStore ks = keyStore(kp, cert);
        PDF back = new PDF(new PDFReader(new ByteArrayInputStream(encryptedFor(cert)), new PublicKeyEncryptionHandler(ks, "me", PW)));
        // Rendered with the handler left as read, the copy stays encrypted for the same recipient:
        // it reopens with the keystore and fails without one.
        byte[] again = render(back);
        assertEquals(1, new PDF(new PDFReader(new ByteArrayInputStream(again), new PublicKeyEncryptionHandler(ks, "me", PW))).getNumberOfPages());
        assertThrows(IOException.class, () -> new PDFReader(new ByteArrayInputStream(again)));
    }

    @Test
    void certificateEncryptionWithPlainMetadata() throws Exception {
        KeyPair kp = rsa();
        X509Certificate cert = selfSigned("CN=Recipient", kp);
        PublicKeyEncryptionHandler h = new PublicKeyEncryptionHandler(7);
        h.addRecipient(cert, StandardEncryptionHandler.PRINT_HIGHRES, 0, 0);
        // The metadata stream is left unencrypted while everything else is encrypted for the
        // recipient.
        h.setEncryptedMetadata(false);
        PDF pdf = encryptedWith(h);
        pdf.setMetaData("<x:xmpmeta xmlns:x='adobe:ns:meta/'/>");
        PDF back = new PDF(new PDFReader(new ByteArrayInputStream(render(pdf)), new PublicKeyEncryptionHandler(keyStore(kp, cert), "me", PW)));
        // The choice survives the round trip and is reported by the handler read back from the
        // file.
        assertFalse(back.getEncryptionHandler().isMetadataEncrypted());
        StringBuilder sb = new StringBuilder();
        Reader r = back.getMetaData();
        // read returns -1 at the end, so the loop copies every character of the metadata.
        for (int c; (c = r.read()) >= 0;) sb.append((char)c);
        assertTrue(sb.toString().contains("adobe:ns:meta/"), sb.toString());
    }

    @Test
    void revision2DeniedRightsAskedByAnyString() throws Exception {
        StandardEncryptionHandler h = new StandardEncryptionHandler();
        h.setOwnerPassword("owner");
        // All four permissions are denied at the level-3 setting, so extract must read back as
        // EXTRACT_NONE.
        h.setAcrobat3Level(false, false, false, false);
        StandardEncryptionHandler back = (StandardEncryptionHandler)new PDF(new PDFReader(new ByteArrayInputStream(render(encryptedWith(h))))).getEncryptionHandler();
        assertEquals(StandardEncryptionHandler.EXTRACT_NONE, back.getExtract());
        // Each right is a String built at run time rather than a literal, so hasRight must compare
        // by content, not by identity.
        for (String right : new String[] { "Print", "Extract", "Assemble" })
            assertFalse(back.hasRight(new StringBuilder(right).toString()), right);
    }

    @Test
    void signAndVerifyAndDetectTampering() throws Exception {
        KeyPair kp = rsa();
        X509Certificate cert = selfSigned("CN=Signer, O=Galteza", kp);
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        FormSignature sig = new FormSignature(keyStore(kp, cert), "me", PW, new AcrobatSignatureHandlerFactory());
        sig.addAnnotation(page, 100, 100, 200, 50);
        sig.setReason("Testing");
        pdf.getForm().addElement("Sig1", sig);
        // Signing happens while the document is rendered, so file already holds the finished
        // signature.
        byte[] file = render(pdf);

        FormSignature back = (FormSignature)new PDF(new PDFReader(new ByteArrayInputStream(file))).getForm().getElement("Sig1");
        // The field read back from the bytes reports itself as signed and verifies against the
        // unchanged file; a single render gives one revision covered.
        assertEquals(FormSignature.STATE_SIGNED, back.getState());
        assertTrue(back.verify());
        assertEquals(1, back.getNumberOfRevisionsCovered());
        assertEquals("Testing", back.getReason());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("signer", cert);
        // verifyCertificates returns null when the chain checks out against the trusted store at
        // the signing date; expiredCertificateIsReported shows it returns the failing certificate
        // instead.
        assertNull(FormSignature.verifyCertificates(new X509Certificate[] { cert }, trusted, null, back.getSignDate()));

        byte[] tampered = file.clone();
        // Byte at+1 is the 'M' after the slash; lowering it to "/mediaBox" changes one byte and
        // keeps every offset, so the file still parses while the signed byte range no longer
        // matches its digest.
        int at = new String(file, "ISO-8859-1").indexOf("/MediaBox");
        tampered[at + 1] = 'm';
        FormSignature bad = (FormSignature)new PDF(new PDFReader(new ByteArrayInputStream(tampered))).getForm().getElement("Sig1");
        assertFalse(bad.verify());
    }

    @Test
    void signatureWithoutSigningTimeHasNoDate() throws Exception {
        KeyPair kp = rsa();
        PDF pdf = new PDF();
        FormSignature sig = new FormSignature(keyStore(kp, selfSigned("CN=Signer", kp)), "me", PW, new AcrobatSignatureHandlerFactory());
        sig.addAnnotation(pdf.newPage("A4"), 100, 100, 200, 50);
        pdf.getForm().addElement("Sig1", sig);
        // the optional signing time /M is renamed, keeping every offset
        String file = new String(render(pdf), "ISO-8859-1").replace("/M(D:", "/X(D:");
        FormSignature back = (FormSignature)new PDF(new PDFReader(new ByteArrayInputStream(file.getBytes("ISO-8859-1")))).getForm().getElement("Sig1");
        // With the signing time renamed away, getSignDate gives null rather than a made-up date.
        assertNull(back.getSignDate());
    }

    @Test
    void secondSignatureKeepsTheFirstValid() throws Exception {
        KeyPair kp = rsa();
        KeyStore ks = keyStore(kp, selfSigned("CN=Signer", kp));
        PDF pdf = new PDF();
        FormSignature first = new FormSignature(ks, "me", PW, new AcrobatSignatureHandlerFactory());
        first.addAnnotation(pdf.newPage("A4"), 100, 100, 200, 50);
        pdf.getForm().addElement("Sig1", first);
        // The first signature is rendered and reopened, so the second is added to an already
        // signed file.
        PDF opened = new PDF(new PDFReader(new ByteArrayInputStream(render(pdf))));
        FormSignature second = new FormSignature(ks, "me", PW, new AcrobatSignatureHandlerFactory());
        second.addAnnotation(opened.getPage(0), 100, 300, 200, 50);
        opened.getForm().addElement("Sig2", second);
        // The file written by PopplerCheck.save is read back both here and by pdfsig.
        File f = PopplerCheck.save(opened, "twosigs");

        PDF back = new PDF(new PDFReader(f));
        for (int i = 1; i <= 2; i++) {
            FormSignature sig = (FormSignature)back.getForm().getElement("Sig" + i);
            assertTrue(sig.verify(), "Sig" + i);
            // Signature i covers i revisions: Sig1 only the first, Sig2 both.
            assertEquals(i, sig.getNumberOfRevisionsCovered(), "Sig" + i);
        }
        String pdfsig = PopplerCheck.run("pdfsig", f.getPath());
        // Splitting on the phrase and subtracting one counts its occurrences, one per valid
        // signature.
        assertEquals(2, pdfsig.split("Signature is Valid").length - 1, pdfsig);
    }

    @Test
    void certificationSeesAChangedStamp() throws Exception {
        KeyPair kp = rsa();
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage("A4");
        PDFStyle red = new PDFStyle();
        red.setLineColor(java.awt.Color.red);
        PDFCanvas box = new PDFCanvas(100, 50);
        box.setStyle(red);
        box.drawRectangle(0, 0, 100, 50);
        AnnotationStamp stamp = new AnnotationStamp("Mine", box);
        stamp.setRectangle(100, 500, 200, 550);
        page.getAnnotations().add(stamp);
        FormSignature sig = new FormSignature(keyStore(kp, selfSigned("CN=Certifier", kp)), "me", PW, new AcrobatSignatureHandlerFactory());
        // This certification allows form filling only, so any other change made after signing must
        // make verify fail.
        sig.setCertificationType(FormSignature.CERTIFICATION_ALLOWFORMS, null);
        sig.addAnnotation(page, 100, 100, 200, 50);
        pdf.getForm().addElement("Sig1", sig);
        byte[] file = render(pdf);

        // only form filling is allowed, so a new stamp appearance breaks the certification
        PDF opened = new PDF(new PDFReader(new ByteArrayInputStream(file)));
        PDFCanvas circle = new PDFCanvas(100, 50);
        circle.setStyle(red);
        circle.drawCircle(50, 25, 20);
        for (Object o : opened.getPage(0).getAnnotations()) {
            // Putting a new canvas under N replaces the stamp's normal appearance in its AP
            // dictionary, a change that is not form filling.
            if (o instanceof AnnotationStamp) ((AnnotationStamp)o).getOrCreateDictionary("AP").put("N", circle);
        }
        assertFalse(((FormSignature)new PDF(new PDFReader(new ByteArrayInputStream(render(opened)))).getForm().getElement("Sig1")).verify());
    }

    @Test
    void certificationInASecondRevisionVerifies() throws Exception {
        KeyPair kp = rsa();
        PDF pdf = new PDF();
        AnnotationStamp stamp = new AnnotationStamp("Mine", new PDFCanvas(100, 50));
        stamp.setRectangle(100, 500, 200, 550);
        pdf.newPage("A4").getAnnotations().add(stamp);
        // appended as a second revision, in which the stamp changes and the certification is added
        PDF opened = new PDF(new PDFReader(new ByteArrayInputStream(render(pdf))));
        // Requiring MultipleRevisions makes render append the changes after the original file
        // instead of rewriting it.
        opened.getBasicOutputProfile().setRequired(OutputProfile.Feature.MultipleRevisions);
        for (Object o : opened.getPage(0).getAnnotations()) {
            if (o instanceof AnnotationStamp) ((AnnotationStamp)o).getOrCreateDictionary("AP").put("N", new PDFCanvas(60, 50));
        }
        FormSignature sig = new FormSignature(keyStore(kp, selfSigned("CN=Certifier", kp)), "me", PW, new AcrobatSignatureHandlerFactory());
        // No changes at all are allowed after this certification, yet it must verify, as the stamp
        // change comes before it and nothing follows the signed revision.
        sig.setCertificationType(FormSignature.CERTIFICATION_NOCHANGES, null);
        sig.addAnnotation(opened.getPage(0), 100, 100, 200, 50);
        opened.getForm().addElement("Sig1", sig);
        assertTrue(((FormSignature)new PDF(new PDFReader(new ByteArrayInputStream(render(opened)))).getForm().getElement("Sig1")).verify());
    }

    @Test
    void expiredCertificateIsReported() throws Exception {
        KeyPair kp = rsa();
        X509CertificateBuilder b = new X509CertificateBuilder();
        b.setSelfSigned("CN=Old", kp);
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        // Validity runs from three years ago to two years ago, so the certificate has expired at
        // the current date checked below.
        from.add(Calendar.YEAR, -3);
        to.add(Calendar.YEAR, -2);
        b.setValidity(from, to);
        X509Certificate old = b.build(null);
        // assertSame checks that the very certificate that failed is returned, not merely an equal
        // one.
        assertSame(old, FormSignature.verifyCertificates(new X509Certificate[] { old }, keyStore(kp, old), null, Calendar.getInstance()));
    }

    @Test
    void timestampFromLocalResponder() throws Exception {
        KeyPair tkp = rsa();
        X509CertificateBuilder tb = new X509CertificateBuilder();
        tb.setSelfSigned("CN=Test TSA", tkp);
        tb.setExtendedKeyUsage(true, Arrays.asList(ASN1Oid.ID_KP_TIMESTAMPING));
        X509Certificate tcert = tb.build(null);
        // Port 0 lets the system pick a free loopback port, which the test reads back when it
        // builds the URL.
        HttpServer tsa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tsa.createContext("/", ex -> {
            try {
                // The request is a DER TimeStampReq: element 0 is its version and element 1 the
                // message imprint, which the token must echo.
                ASN1Sequence req = (ASN1Sequence)new ASN1InputStream(ex.getRequestBody()).readObject();
                ASN1Sequence tst = new ASN1Sequence();
                tst.add(new ASN1Integer(1));
                // Fields go in TSTInfo order: version 1, policy, message imprint, serial number 99
                // and generation time.
                tst.add(new ASN1Oid("1.2.3.4"));
                tst.add(req.getSequence(1));
                tst.add(new ASN1Integer(99));
                tst.add(new ASN1String(Calendar.getInstance(), false));
                // Any integer after the imprint, such as a nonce, is copied into the token so the
                // client can match it to its request.
                for (int i = 2; i < req.size(); i++)
                    if (req.get(i) instanceof ASN1Integer) tst.add(req.get(i));
                byte[] tstder = tst.getEncoded();
                AttributeSet at = new AttributeSet();
                at.add(ASN1Oid.PKCS_9_AT_CONTENTTYPE, ASN1Oid.ID_CT_TSTINFO);
                // The signed attributes name the content type and hold the SHA-256 digest of the
                // encoded TSTInfo, and the signature below covers these attributes rather than the
                // TSTInfo itself.
                at.add(ASN1Oid.PKCS_9_AT_MESSAGEDIGEST, new ASN1String(MessageDigest.getInstance("SHA-256").digest(tstder)));
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(tkp.getPrivate());
                s.update(at.getEncoded());
                SignerInfo si = new SignerInfo(tcert.getIssuerX500Principal(), tcert.getSerialNumber(), ASN1Oid.ID_SHA256, at, ASN1Oid.RSAENCRYPTION, s.sign(), null);
                ContentInfo token = new ContentInfo(ASN1Oid.SIGNEDDATA, new SignedData(new ContentInfo(ASN1Oid.ID_CT_TSTINFO, new ASN1String(tstder)), new X509Certificate[] { tcert }, null, si));
                // The response pairs a status of 0, granted, with the signed token.
                byte[] resp = new ASN1Sequence(new ASN1Sequence(new ASN1Integer(0)), token).getEncoded();
                ex.sendResponseHeaders(200, resp.length);
                ex.getResponseBody().write(resp);
            } catch (Exception e) {
                // Any failure while building the token answers 500; -1 tells HttpServer there is
                // no response body.
                ex.sendResponseHeaders(500, -1);
            }
            // Each exchange is closed on both paths, so the client never waits for more data.
            ex.close();
        });
        tsa.start();
        try {
            KeyPair kp = rsa();
            X509Certificate cert = selfSigned("CN=Signer", kp);
            Pkcs7Signature p7 = new Pkcs7Signature(keyStore(kp, cert), "me", PW, "SHA256", 1);
            p7.setTimestampUrl(new URL("http://127.0.0.1:" + tsa.getAddress().getPort() + "/"));
            // The steps must run in this order: initSignature, then feeding the signed bytes to
            // the digest, then sign, then writeTo.
            p7.initSignature();
            p7.getMessageDigest().update("document".getBytes("US-ASCII"));
            p7.sign();
            ByteArrayOutputStream der = new ByteArrayOutputStream();
            p7.writeTo(der);

            Pkcs7Signature back = new Pkcs7Signature(der.toByteArray());
            back.initSignature();
            // Verification needs the same bytes fed to the digest as at signing; "document" here
            // must match the text hashed above.
            back.getMessageDigest().update("document".getBytes("US-ASCII"));
            assertTrue(back.verify());
            assertNotNull(back.getTimestampTime());
            // The responder's certificate must come back from the token embedded in the signature.
            assertEquals(tcert, back.getTimestampCertificates()[0]);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            tsa.stop(0);
        }
    }

    @Test
    void keyStoresLoad() throws Exception {
        KeyPair kp = rsa();
        X509Certificate cert = selfSigned("CN=Signer", kp);
        Pkcs7Signature p7 = new Pkcs7Signature(keyStore(kp, cert), "me", PW, "SHA256", 1);
        p7.initSignature();
        p7.getMessageDigest().update(new byte[1]);
        p7.sign();
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        p7.writeTo(der);
        // The keystore is built from the certificates carried inside the signature's DER.
        KeyStore ks = FormSignature.loadPKCS7KeyStore(new ByteArrayInputStream(der.toByteArray()));
        assertEquals(cert, ks.getCertificate(ks.aliases().nextElement()));
        // The default keystore comes from the running environment and must hold at least one
        // entry.
        assertTrue(FormSignature.loadDefaultKeyStore().size() > 0);
        // 0x30 0x03 starts a sequence claiming three content bytes, but only two follow, so
        // loading must throw.
        assertThrows(Exception.class, () -> FormSignature.loadPKCS7KeyStore(new ByteArrayInputStream(new byte[] { 0x30, 0x03, 1, 2 })));
    }
}
