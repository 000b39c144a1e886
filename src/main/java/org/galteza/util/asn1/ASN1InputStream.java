package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream for reading ASN1 objects, with position tracking and
 * the ability to call readObject() repeatedly.
 */
public class ASN1InputStream extends FilterInputStream
{
	private int position;
	private boolean eof;
	private int depth = 0;
	
	/**
	 * Create an <code>ASN1InputStream</code> connected to a 
	 * byte array. 
	 */
	public ASN1InputStream(byte[] buf) 
	{
		super(new ByteArrayInputStream(buf));
	}
	/**
	 * Create an <code>ASN1InputStream</code> wrapped around 
	 * this InputStream. 
	 */
	public ASN1InputStream(InputStream in) 
	{
		super(in);
	}
	
	/**
	 * Return the offset of the next byte to be read (i.e. the number of bytes that
	 * have currently been read)
	 */
	public int tell() { return position; }
	
	@Override
	public int read() throws IOException 
	{
		int v = super.read();
		if (v >= 0)
			position++;
		return v;
	}
	
	@Override
	public int read(byte[] buf, int pos, int len) throws IOException 
	{
		int amt = super.read(buf, pos, len);
		if (amt >= 0) 
			position += amt;
		return amt;
	}
	
	/**
	 * Read data into a byte array, calling {@link #read(byte[],int,int)} repeatedly until the buffer is 
	 * full or EOF is reached.
	 * @return the number of bytes read &lt;= <code>len</code>.
	 */
	public int readFully(byte[] buf, int off, int len) throws IOException 
	{
		int p = 0;
		while (p < len) {
			int amt = read(buf, off + p, len - p);
			if (amt < 0)
				break;
			p += amt;
		}
		return p;
	}
	int readByte() throws IOException 
	{
		int i = read();
		if (i < 0) 
			throw new EOFException();
		return i;
	}
	
	/**
	 * Read the next ASN1 object from the stream.
	 */
	public ASN1Object readObject() throws IOException 
	{
		if (eof)
			return null;
		tell();
		int b = readByte();
		boolean tag = (b & 192) == 128;
		boolean constructed = (b & 32) == 32;
		int type = b & 0x1F;
		if (type == 0x1F) {	// Long form
			b = readByte() & 0xFF;
			int t = 0;
			while ((b & 0x80) != 0) {
				t = (t << 7) + (b & 0x7F);
				b = readByte() & 0xFF;
			}
			type = (t << 7) + (b & 0x7F);
		}
		int len = readByte() & 0xFF;
		SEQUENCE: {
			if (len == 0x80) {
				len = -1;
			}
			else if ((len & 0x80) != 0) {
				int ll = len & 0x7F;
				len = 0;
				for (int i=0;i<ll;i++)
					len = (len << 8) + (readByte() & 0xFF);
				if (ll > 4 || len < 0)
					throw new IOException("Length > 2^31 not supported (ll="+ll+")");
			}
		}
		ASN1Object obj = null;
		if (tag) {
			depth++;
			if (constructed) {
				obj = ASN1TaggedObject.readTagged(this, len, type);
			} else {
				// Primitive tagged content is read as an octet string
				ASN1Object content = ASN1String.readContent(this, len, ASN1Object.TYPE_OCTETSTRING);
				obj = new ASN1TaggedObject(type, false, content);
			}
			depth--;
		} else {
			switch(type) {
				case 0:	{
					if (len != 0)
						throw new IllegalArgumentException("Length >0 in EOC: "+len);
					break;
				}
				case ASN1Object.TYPE_BOOLEAN:	{
					obj = ASN1Boolean.readBoolean(this, len);
					break;
				}
				case ASN1Object.TYPE_INTEGER:	{
					obj = ASN1Integer.readInteger(this, len);
					break;
				}
				case ASN1Object.TYPE_ENUMERATED: {
					obj = ASN1Enumerated.readEnumerated(this, len);
					break;
				}
				case ASN1Object.TYPE_NULL:	{
					obj = ASN1Object.NULL;
					break;
				}
				case ASN1Object.TYPE_OID:
				case ASN1Object.TYPE_RELATIVEOID: {
					obj = ASN1Oid.parse(this, len, type);
					break;
				}
				case ASN1Object.TYPE_BITSTRING:
				case ASN1Object.TYPE_OCTETSTRING:
				case ASN1Object.TYPE_UTF8STRING:
				case ASN1Object.TYPE_NUMERICSTRING:
				case ASN1Object.TYPE_PRINTABLESTRING:
				case ASN1Object.TYPE_T61STRING:
				case ASN1Object.TYPE_VIDEOTEXSTRING:
				case ASN1Object.TYPE_IA5STRING:
				case ASN1Object.TYPE_UTCTIME:
				case ASN1Object.TYPE_GENERALIZEDTIME:
				case ASN1Object.TYPE_VISIBLESTRING:
				case ASN1Object.TYPE_UNIVERSALSTRING:
				case ASN1Object.TYPE_BMPSTRING: {
					obj = ASN1String.readContent(this, len, type);
					break;
				}
				case ASN1Object.TYPE_SET: {
					depth++;
					obj = ASN1Set.readElements(this, len);
					depth--;
					break;
				}
				case ASN1Object.TYPE_SEQUENCE: {
					depth++;
					obj = ASN1Sequence.readElements(this, len);
					depth--;
					break;
				}
				default: {
					throw new IOException("Unknown type "+type);
				}
			}
		}   
		return obj;
	}
}
