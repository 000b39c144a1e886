package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN1 representation of a boolean value, with only two possible values: 
 * <code>TRUE</code> and <code>FALSE</code>.
 */
public class ASN1Boolean extends ASN1Object 
{
	private static final long serialVersionUID = -1537790746758339350L;

	/**
	 * The only two instances of ASN1Boolean that need to be instantiated
	 */
	public static final ASN1Boolean TRUE = new ASN1Boolean(), 
		FALSE = new ASN1Boolean();
		
	private ASN1Boolean() {}

	@Override
	public int getType() { return TYPE_BOOLEAN; }
	@Override
	int contentLength() { return 1; }
	@Override
	void writeContent(OutputStream out) throws IOException { out.write(this==TRUE ? 0xFF : 0x00); }
	static ASN1Object readBoolean(InputStream in, int len) throws IOException
	{
		if (len != 1) 
			throw new IOException("Invalid length "+len);
		int v = in.read();
		if (v < 0) 
			throw new EOFException();
		return (v==0) ? FALSE : TRUE;
	}
	
	/**
	 * Return a printable representation of this object - the String "TRUE" or "FALSE"
	 */
	@Override
	public String toString() { return this == TRUE ? "TRUE" : "FALSE"; }
	@Override
	public boolean equals(Object o) { return o==this; }
	@Override
	public int hashCode() { return this==TRUE ? 0 : 1; }
}
