/*
 * Signs a PDF by sending a digest of the signed bytes to a time-stamp server and storing the
 * returned token as the signature, then checks such signatures by recomputing the digest with the
 * algorithm the token names. prepareToSign must run first: it checks the host and creates the MD5
 * digest that the caller fills through getMessageDigest before calling sign(). sign() stores the
 * token's info, which getVariable needs to fill the Name and M entries. On the reading side,
 * loadToken parses Contents once and caches it in the token field, and the certificate, date and
 * encoded-token getters all use that cached token.
 */
package org.galteza.pdf2;

import com.datum.tti.AlgorithmIdentifier;
import com.datum.tti.DataImprint;
import com.datum.tti.PolicyIdentifier;
import com.datum.tti.TSTInfo;
import com.datum.tti.TTIException;
import com.datum.tti.TimeStampRequest;
import com.datum.tti.TimeStampServerHTTP;
import com.datum.tti.TimeStampServerTCP;
import com.datum.tti.TimeStampToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.galteza.util.MetaString;
import org.galteza.util.OrderedMap;

public class DSE200Handler extends SignatureHandler
{
    private String host;
    /**
     * 0 selects the HTTP server class in sign(); any other value selects the TCP one.
     */
    private int transport;
    /**
     * Passed unchanged to submitRequest on either transport.
     */
    private int timeout;
    private TimeStampToken token; // Token read from the signature Contents
    private TSTInfo tstInfo; // Info from the token returned by the server when signing
    private MessageDigest digest;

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

	/**
	 * Each entry is a zero-filled array of fixed length: 31 bytes for Name, 25 for M and 3*2048+2
	 * = 6146 for Contents.
	 */
	public java.util.Map getVariables() throws GeneralSecurityException {
		Map map = new OrderedMap();
        map.put("Name",new byte[31]);
        map.put("M",new byte[25]);
        map.put("Contents",new byte[3*2048+2]);
		return map;
    }
	
    public boolean isVariableEncrypted(String varname) {
    	return true;
    }

    /**
     * Needs tstInfo, which only sign() sets, so it must follow a request to the server. The result
     * is a PDF literal string: the text bytes escaped and wrapped in parentheses.
     */
    public byte[] getVariable(String var) throws GeneralSecurityException {
		try {
    		byte[] bytes = null;
			if (var.equals("M")) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(tstInfo.getDate());
				cal = MetaString.moveTimeZone(cal, null);
				bytes = new PdfTextString(cal).copyBytes();
			} else if (var.equals("Name")) {
				String tsaname = tstInfo.getTsaName();
				// The server name is split on semicolons, and the text after "CN=" in the last
				// such part becomes the name, so "O=X;CN=Stamp" gives "Stamp".
				StringTokenizer st = new StringTokenizer(tsaname,";",false);
				while (st.hasMoreTokens()) {
					String s = st.nextToken();
					if (s.startsWith("CN=")) {
						bytes = new PdfTextString(s.substring(3),TextEncoding.PDF_2).copyBytes();
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write('(');
			PdfTextString.createEscapingStream(out).write(bytes);
			out.write(')');
			return out.toByteArray();
		} catch (java.io.IOException e) {
			// An I/O failure while escaping yields null rather than an exception.
			return null;
		} catch (TTIException e) {
			e.printStackTrace();
			throw new GeneralSecurityException("Error signing: "+e);
		}
    }
    
	protected void prepareToSign(KeyStore keystore, String keyalias, char[] keypass) throws GeneralSecurityException {
		if (this.host == null) {
			throw new IllegalStateException("No host specified, so cannot be used for signing");
		}
        super.prepareToSign(keystore, keyalias, keypass);
        putNameValue("SubFilter", getSubFilter());
        // The digest exists only after the host check and the superclass setup succeed;
        // getMessageDigest returns null until then.
        digest = MessageDigest.getInstance("MD5");
	}

	public MessageDigest getMessageDigest() {
		return digest;
	}

	public byte[] sign() throws GeneralSecurityException {
		try {
			// digest() also resets the digest, so bytes must be fed again before any second call.
			byte[] md5sum = digest.digest();
	        DataImprint di = new DataImprint();
	        di.setHashAlgorithm(new AlgorithmIdentifier(AlgorithmIdentifier.md5));
	        di.setHashedData(md5sum);		
			TimeStampRequest r = new TimeStampRequest(); 
	        r.setDataImprint(di);
	        // A fresh random nonce and a request for the server's certificate go with the hash.
	        r.setNonce(BigInteger.valueOf(new SecureRandom().nextLong()));
	        r.setCertReq(true);
	        r.setReqPolicy(new PolicyIdentifier(PolicyIdentifier.serviceClass));	

	        byte[] res;
	        if (this.transport == 0)
	          	res = (new TimeStampServerHTTP(this.host)).submitRequest(r.encodeRequest(),this.timeout);
	        else
	           	res = (new TimeStampServerTCP(this.host)).submitRequest(r.encodeRequest(),this.timeout);
	       	TimeStampToken token = new TimeStampToken(res);
            // tstInfo is stored before the signature check, so it holds the server's info even
            // when the check then throws; the token field is set only when the check passes.
            tstInfo = token.getTSTInfo();
            if (!token.verifySignature()) {
	            throw new GeneralSecurityException("TimeStampToken signature invalid!");
            }
			this.token = token;
			// The raw server response is returned as the signature bytes.
			return res;
		} catch (TTIException e) {
			e.printStackTrace();
			throw new GeneralSecurityException("Error signing: "+e);
		} catch (IOException e) {
			throw PDFObject.wrapException(e);
		}
	}

    /**
     * Reads the whole stream, hashes it with SHA-1 or MD5 as the token names, and returns false on
     * a hash mismatch or a date mismatch before finally checking the token's own signature.
     */
    public boolean verify(java.io.InputStream in) throws GeneralSecurityException {
		TimeStampToken token = loadToken();
        DataImprint di = token.getTSTInfo().getDataImprint();
		AlgorithmIdentifier ai = di.getHashAlgorithm();
		byte[] buf;
		MessageDigest md;
		try {
            if (Arrays.equals(ai.getValue(), AlgorithmIdentifier.sha_1))
                md = MessageDigest.getInstance("SHA1");
            else if (Arrays.equals(ai.getValue(), AlgorithmIdentifier.md5))
                md = MessageDigest.getInstance("MD5");
            else
                throw new GeneralSecurityException("Unknown hash algorithm "+ai);
			int i;
			while ((i=in.read()) >= 0) {
				md.update((byte)i);
			}
	        buf = md.digest();
		} catch (java.io.IOException e) {
			throw PDFObject.wrapException(e);
		}
        if (!Arrays.equals(buf, di.getHashedData())) {
			return false;
        }
        // The signature date only holds whole seconds, so compare it against the timestamp rounded down to the second
        long sigdate = super.getSignatureDate().getTime().getTime();
        long tstdate = token.getTSTInfo().getDate().getTime();
        // For example, a token time of 12345678 ms rounds down to 12345000.
        long tstroundeddate = tstdate - tstdate%1000;
        if (sigdate != tstroundeddate) {
        	return false;
        }
        try {
			return (token.verifySignature());
		} catch (TTIException e) {
			throw new IllegalArgumentException("Cannot verify signature: "+e);
		}
    } 
    
    /**
     * Parses Contents only on the first call; after sign() the field already holds the new token,
     * so no parse happens. Parse failures become IllegalArgumentException.
     */
    private TimeStampToken loadToken() {
        try {
			if (token == null)
           		token = new TimeStampToken(getStringValue("Contents"));
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("Cannot parse token: "+e);
		} catch (com.datum.tti.DecodingException e) {
			throw new IllegalArgumentException("Cannot parse token: "+e);
		}
        
        return token;
    }

    public X509Certificate getSignerCertificate() {
        try {
            return loadToken().getSignerCertificate();
        } catch (GeneralSecurityException e) {
        	throw new IllegalArgumentException("Cannot parse certificate: "+e);
        } catch (TTIException e) {
        	throw new IllegalArgumentException("Cannot parse certificate: "+e);
        }
    }

    /**
     * Starts from the superclass calendar, keeping its time zone, and replaces only its time with
     * the token's date.
     */
    public Calendar getSignatureDate() {
    	Calendar sigdate = super.getSignatureDate();
        sigdate.setTime(loadToken().getTSTInfo().getDate());
        return sigdate;
    }

    public byte[] getTimeStampToken() {
	    return loadToken().getEncodedTST();
    }

	public String[] getLayerNames() {
		return new String[] { "n0", "n1", "n2", "n3", "n4" };
	}

	/**
	 * Any key other than the five layer names gives null, and flush is then skipped.
	 */
	public PDFCanvas getLayerAppearance(String key, PDFStyle style) {
		PDFCanvas canvas = null;
		if (key.equals("n0")) {
			canvas = new PDFCanvas(100f,100f);
		} else if (key.equals("n1")) {
			canvas = new PDFCanvas("logo.nCipher1",1f);
		} else if (key.equals("n2")) {
   			canvas = new PDFCanvas(100f,100f);
   			float textsize = 10;
   			LayoutBox box;
   			// Shrink the text until it fits in the upper part of the appearance
   			while (true) {
   				box = new LayoutBox(79);
		        style.setFont(new StandardFont(4),textsize);
		        box.addText("nCipher TimeSeal\n", style, null);
		        box.addText("Reason: "+getReason2()+"\n", style, null);
		        box.flush();
    		    if (box.getHeight() <= 40)
        			break;
        		textsize -= 0.5;
    		}
			// The fitted box is placed at (20, 99).
			canvas.drawLayoutBox(box,20,99);			
		} else if (key.equals("n3")) {
   			canvas = new PDFCanvas(100f,100f);
        	// Fixed size 10 with no shrinking; the box is 98 wide and placed at (1, 50).
        	LayoutBox box = new LayoutBox(98);
	        style.setFont(new StandardFont(4),10);
	        box.addText("Validate TimeSeal to display additional information.", style, null);
			canvas.drawLayoutBox(box,1,50);			
		} else if (key.equals("n4")) {
			canvas = new PDFCanvas("logo.nCipher4",1f);
		}
		if (canvas != null)
			canvas.flush();
        return canvas;
	}

}
