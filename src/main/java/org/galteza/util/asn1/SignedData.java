package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * <p>
 * A CMS signed-data structure.
 * </p>
 * <p> A signedData document looks like:
 * </p>
 * <blockquote><pre>
SignedData ::= SEQUENCE {
  version CMSVersion,
  digestAlgorithms DigestAlgorithmIdentifiers,
  encapContentInfo EncapsulatedContentInfo,
  certificates [0] IMPLICIT CertificateSet OPTIONAL,
  crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
  signerInfos SignerInfos }
SignerInfos ::= SET OF SignerInfo
 * </pre></blockquote>
 * <p> Each {@link SignerInfo} normally refers to one of the certificates
 * in this document.
 * </p>
 *
 * @see #SignedData(ContentInfo,X509Certificate[],X509CRL[],SignerInfo)
 * @see #SignedData(ContentInfo,X509Certificate[],X509CRL[],SignerInfo[])
 * @see EnvelopedData
 */


public class SignedData extends ASN1Sequence {

    private static final long serialVersionUID = -4675973710673906398L;

    static SignedData fromObject(ASN1Object object) {
        if (object instanceof SignedData)
            return (SignedData)object;
        return new SignedData(object);
    }

    private SignedData(ASN1Object object) {
        super(((ASN1Sequence)object).values);
    }

    /**
     * Create a new SignedData with a single SignerInfo. This is a convenience method, see
     * {@link #SignedData(ContentInfo,X509Certificate[],X509CRL[],SignerInfo[])} for full details.
     *
     * @param contentInfo the content of this document
     * @param certificates the certificate(s) either of which may have been used to sign the SignerInfo
     * @param crls the CRLs used to verify the signture
     * @param signerInfo information about how the signature was made
     */

    public SignedData(ContentInfo contentInfo, X509Certificate[] certificates, X509CRL[] crls, SignerInfo signerInfo) throws CertificateEncodingException, CRLException {
        this(contentInfo,certificates,crls,new SignerInfo[] {signerInfo});
    }

    /**
     * Construct a new {@link SignedData} object. The version is chosen from the
     * certificates, CRLs, content type and the versions of the {@link SignerInfo}s passed.
     * @param contentInfo the content of this document
     * @param certificates the certificate(s) either of which may have been used to sign the SignerInfo
     * @param crls the CRLs used to verify the signture
     * @param signerInfos information about how the signature was made
     */

    public SignedData(ContentInfo contentInfo, X509Certificate[] certificates, X509CRL[] crls, SignerInfo[] signerInfos) throws CertificateEncodingException, CRLException {
        List digestAlgos=new ArrayList();
        for (int i=0;i<signerInfos.length;i++) {
            boolean exists=false;
            for (int k=0;k<digestAlgos.size();k++)
                exists |= ((ASN1Sequence)digestAlgos.get(k)).get(0) == signerInfos[i].getDigestAlgorithm();
            if (!exists)
                digestAlgos.add( new ASN1Sequence(signerInfos[i].getDigestAlgorithm(), NULL) );
        }
        add(new ASN1Integer(chooseVersion(certificates,crls,contentInfo,signerInfos)));
        add(new ASN1Set(digestAlgos));
        add(contentInfo);

        if (certificates!=null && certificates.length>0) {
            RawEncoding r[]=new RawEncoding[certificates.length];
            for (int i=0;i<certificates.length;i++)
                r[i]=new RawEncoding(certificates[i].getEncoded());
            add(new ASN1TaggedObject(0,false,new ASN1Set(r)));
            this.certificates = certificates.clone();
        }

        if (crls != null && crls.length>0) {
            RawEncoding[] r=new RawEncoding[crls.length];
            for (int i=0;i<crls.length;i++)
                r[i]=new RawEncoding(crls[i].getEncoded());
            add(new ASN1TaggedObject(1,false,new ASN1Set(r)));
        }
        add(new ASN1Set(signerInfos));
    }

    private static int chooseVersion(X509Certificate certificates[], X509CRL crls[], ContentInfo contentInfo, SignerInfo signerInfos[]) throws CertificateEncodingException, CRLException {
        int version=0;
        boolean version3=false;
        for (int i=0;certificates != null && i<certificates.length;i++) {
            try {
                ASN1InputStream in=new ASN1InputStream(certificates[i].getEncoded());
                ASN1Object o=in.readObject();
                if (o instanceof ASN1TaggedObject)
                    version=Math.max(version,((ASN1TaggedObject)o).getTag());
                in.close();
            }
            catch(IOException e) {}
        }
        for (int i=0;crls != null && i<crls.length;i++) {
            try {
                ASN1InputStream in=new ASN1InputStream(crls[i].getEncoded());
                version3 |= in.readObject() instanceof ASN1TaggedObject;
                in.close();
            }
            catch(IOException e) {}
        }
        if (version==3 || version3)
            return 5;
        if (version==2)
            return 4;
        if (version==1)
            return 3;
        if (contentInfo != null && contentInfo.getContentType().equals(ASN1Oid.DATA)) {
            for (int i=0;i<signerInfos.length;i++) {
                if (signerInfos[i].getVersion()==3) {
                    return 3;
                }
            }
            return 1;
        }
        return 3;
    }

    /**
     * Return the version of this SignedData.
     *
     */

    public int getVersion() {
        return ((ASN1Integer)get(0)).intValue();
    }

    /**
     * Return all the algorithms found in this SignedData. Will usually only contain a single item.
     */

    public ASN1Set getDigestAlgorithms() {
        return (ASN1Set)get(1);
    }

    /**
     * Return the EncapsulatedContentInfo contained within this SignedData.
     */

    public ContentInfo getContentInfo() {
        return ContentInfo.getInstance(get(2));
    }


    /**
     * Return a certificate contained within the signedData. The index indicates the
     * n<sup>th</sup> SEQUENCE among those tagged {@code [0] IMPLICIT}.
     *
     * @see #getNumCertificates()
     */

    public synchronized X509Certificate getCertificate(int index) throws CertificateException {
        if (index < 0 || index >= getNumCertificates())
            throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
        if (certificates[index]==null) {
            ASN1Set certs=getTaggedObject(0).getImplicitSet();
            if (certs==null)
                throw new IllegalArgumentException("No Certificates");
            if (certificates == null)
                certificates = new X509Certificate[certs.size()];
            ASN1Object object=null;
            for (int i=0,n=-1;n<index;i++) {
                object=certs.get(i);
                if (object instanceof ASN1Sequence)
                    n++;
            }
            synchronized(SignedData.class) {
                // Lazily create the shared factory
                if (certificateFactory == null)
                    certificateFactory = CertificateFactory.getInstance("X.509");
            }
            certificates[index] = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(object.getEncoded()));
        }
        return certificates[index];
    }

    /**
     * Return the number of {@link #getCertificate} objects this SignedData contains.
     *
     * @see #getCertificate(int)
     */

    public synchronized int getNumCertificates() {
        if (certificates == null) {
            int i=0;
            ASN1Set certs=getTaggedObject(0).getImplicitSet();
            for (int j=0;certs!=null && j<certs.size();j++)
                if (certs.get(j) instanceof ASN1Sequence)
                    i++;
            certificates=new X509Certificate[i];
        }
        return certificates.length;
    }

    /**
     * Return the number of CRLs this SignedData contains.
     */

    public int getNumCRLs() {
        ASN1Set crls=getCrlSet();
        return (crls==null) ? 0 : crls.size();
    }

    /**
     * Return the specified CRL this SignedData contains.
     */

    public X509CRL getCRL(int index) throws CertificateException, CRLException {
        ASN1Object o=getCrlSet().get(index);
        synchronized(SignedData.class) {
            // Lazily create the shared factory
            if (certificateFactory == null)
                certificateFactory = CertificateFactory.getInstance("X.509");
        }
        return (X509CRL)certificateFactory.generateCRL(new ByteArrayInputStream(o.getEncoded()));
    }

    private ASN1Set getCrlSet() {
        return getTaggedObject(1).getImplicitSet();
    }

    /**
     * Return the number of SignerInfos this SignedData contains.
     */

    public int getNumSignerInfos() {
        ASN1Set signerinfos=getSignerInfoSet();
        return (signerinfos==null) ? 0 : signerinfos.size();
    }

    private ASN1Set getSignerInfoSet() {
        return (ASN1Set)get(size()-1);
    }

    public SignerInfo getSignerInfo(int index) {
        return SignerInfo.wrap(getSignerInfoSet().get(index));
    }

    /**
     * Search through all available certificates contained in this SignedData and
     * return the one that matches the supplied SignerInfo. The information
     * used to match is the SignerInfo's issuer and serial number.
     */

    public X509Certificate getCertificate(SignerInfo signerinfo) throws CertificateException {
        X500Principal name=signerinfo.getIssuer();
        BigInteger serialNum=signerinfo.getSerialNumber();
        for (int i=0,l=getNumCertificates();i<l;i++) {
            X509Certificate cert=getCertificate(i);
            if (cert.getSerialNumber().equals(serialNum) && cert.getIssuerX500Principal().equals(name)) {
                return cert;
            }
        }
        return null;
    }


    public String toString() {
        try {
            return
                "{signedData:"+
                " version=" + getVersion() +
                " algos=" + getDigestAlgorithms() +
                " certs=" + getNumCertificates() + "=" + (getNumCertificates()>0 ? getCertificate(0) : null) +
                "" + getCrlSet() +
                "" + (getNumSignerInfos()>0 ? getSignerInfo(0) : null) +
                "}";
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private X509Certificate[] certificates;
    private static CertificateFactory certificateFactory;

}
