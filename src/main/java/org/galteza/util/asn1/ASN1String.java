package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A string element, either a {@code PrintableString}, {@code IA5String}
 * or {@code OCTETSTRING} (or any of a number of other uninterpreted 
 * string types). <i>UTF-8String</i> is written in a UTF-8 stream
 * (but {@link #getString()} will return the <i>parsed</i> characters),
 * while other string types have an implicitly equivilent character set.
 * <a href="#BITSTRING"><i>BITSTRING</i> is treated specially</a>.
 * <br>
 */

public class ASN1String extends ASN1Object {

    private static final long serialVersionUID = 1024092566983673736L;

    private static String allChars, printableChars, teletexChars="";

    static {
        char c[] = new char[256];
        for (char i=0;i<128;i++) {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 \'()+,-./:=?".indexOf(i) >= 0)
                c[i] = i;
        }
        printableChars=new String(c);
        for (char i=0;i<128;i++)
            c[i] = i;
        allChars=new String(c);
    }

    /**
     * The ASN.1 tag type of this string.
     */
    private final int type;

    /**
     * The content of this object, as encoded bytes.
     */
    private final byte content[];

    /**
     * Construct an ASN1 UTCTime/GeneralizedTime, using a {@link Calendar} object. The Time will
     * be encoded in UTC (no Offset).
     * @param c the Calendar to use
     * @param useUTCTime true to return the Calendar as an UTCTime, false as Generalized
     * @see #getCalendar()
     */
    public ASN1String(Calendar c, boolean useUTCTime) {
        Calendar utc=Calendar.getInstance(new SimpleTimeZone(0,"UTC"));
        utc.setTime(c.getTime());
        int year=utc.get(Calendar.YEAR);
        int month=utc.get(Calendar.MONTH)+1;
        int day=utc.get(Calendar.DAY_OF_MONTH);
        int hr=utc.get(Calendar.HOUR_OF_DAY);
        int min=utc.get(Calendar.MINUTE);
        int sec=utc.get(Calendar.SECOND);
        DecimalFormat df=new DecimalFormat("00");
        String s;
        if (useUTCTime) {
            s=df.format(year%100)+df.format(month)+df.format(day)
                    +df.format(hr)+df.format(min)+df.format(sec)+"Z";
        } else {
            s=df.format(year)+df.format(month)+df.format(day)
                    +df.format(hr)+df.format(min)+df.format(sec);
            int ms=utc.get(Calendar.MILLISECOND);
            if (ms != 0) {
                String msStr = new DecimalFormat("000").format(ms);
                while (msStr.endsWith("0"))
                    msStr=msStr.substring(0,msStr.length()-1);
                s += "."+msStr;
            }
            s+="Z";
        }
        try {
            content=s.getBytes("ISO-8859-1");
        }
        catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // 23 = UTCTime, 24 = GeneralizedTime
        this.type = useUTCTime ? 23 : 24;
    }

    /**
     * Construct an ASN1 <a name="BITSTRING">{@code BITSTRING}</a>, from a {@code BitSet}.
     * of the first {@code BitSet.length()} bits.
     * @param bits the BitSet to serialize
     */

    public ASN1String(BitSet bits) {

        int numBits=(bits.length()+7)>>>3;
        byte[] bytes=new byte[numBits+1];
        type=3;
        // First byte holds the number of unused bits in the last byte
        bytes[0]=(byte)((8-(bits.length()%8))%8);
        for (int i=bits.length()-1;i>=0;i--) {
            if (bits.get(i))
                bytes[(((bits.length()-1)-i)>>>3)+1] |= 1 << (7-(((bits.length()-1)-i)&7));
        }
        content=bytes;
    }

    /**
     * Construct an ASN1 {@code BITSTRING} of {@code length} named bits, bit 0 of the
     * {@code BitSet} being the first (most significant) bit, as X.509 KeyUsage counts them.
     * @param bits the BitSet to serialize
     * @param length the number of bits to write
     */
    public ASN1String(BitSet bits, int length) {
        byte[] bytes=new byte[((length+7)>>>3)+1];
        type=3;
        bytes[0]=(byte)((8-(length%8))%8);
        for (int i=0;i<length;i++) {
            if (bits.get(i))
                bytes[(i>>>3)+1] |= 1 << (7-(i&7));
        }
        content=bytes;
    }

    /**
     * Construct an ASN1 {@code BITSTRING} whose bits are the given bytes, with no unused bits.
     */
    public static ASN1String newBitString(byte[] data) {
        byte[] bytes=new byte[data.length+1];
        System.arraycopy(data,0,bytes,1,data.length);
        return new ASN1String(bytes,TYPE_BITSTRING);
    }

    /**
     * For a {@code BITSTRING}, return the bytes holding the bits, without the leading
     * count of unused bits.
     * @throws IllegalStateException if the type of this string is not a {@code BITSTRING}
     */
    public byte[] getBitStringContent() {
        if (type != TYPE_BITSTRING)
            throw new IllegalStateException("Not a BITSTRING");
        byte[] bytes=new byte[content.length-1];
        System.arraycopy(content,1,bytes,0,bytes.length);
        return bytes;
    }

    /**
     * Construct a new ASN1 String from the given character String. If the String is an ASN1 string
     * type with a restricted character set such as IA5String, the characters must match the given type.
     *
     * @param string the string to use, e.g. "This is a string"
     * @param type the type of string
     * @throws IllegalArgumentException if characters from the string don't
     * fit the given stringType.
     * @see #getString()
     */
    public ASN1String(String string, int type) {
        this.type=type;
        if (type == TYPE_UTF8STRING) {
            try {
                content = string.getBytes("UTF-8");
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
        if (type == TYPE_BMPSTRING) {
            try {
                content = string.getBytes("UTF-16BE");
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
        if (type == TYPE_UNIVERSALSTRING) {
            try {
                content = string.getBytes("UTF-32");
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }

        String allowed;
        if(type == TYPE_IA5STRING) {
            allowed=allChars;
        } else if(type == TYPE_VISIBLESTRING) {
            char b[] = allChars.toCharArray();
            for (int i=0;i<32;i++) // Don't encode control chars
                b[i] = 0;
            b[127] = 0;
            allowed=new String(b);
        } else if(type == TYPE_NUMERICSTRING) {
            char b[] = new char[256];
            for (char i='0';i<='9';i++)
                b[i] = i;
            b[32]=' ';
            allowed=new String(b);
        } else if(type == TYPE_T61STRING ||
                  type == TYPE_UTCTIME ||
                  type == TYPE_GENERALIZEDTIME ||
                  type == TYPE_VIDEOTEXSTRING) {
            allowed=teletexChars;
        } else if (type == TYPE_PRINTABLESTRING) {
            allowed=printableChars;
        } else {
            throw new IllegalArgumentException("Invalid type "+type);
        }
        content=new byte[string.length()];
        for (int i=0;i<string.length();i++) {
            char c=string.charAt(i);
            int k=(c==0) ? 0 : allowed.indexOf(c);
            if (k < 0)
                throw new IllegalArgumentException("Illegal character 0x"+Integer.toHexString(c));
            content[i]=(byte)k;
        }
    }

    /**
     * Construct an ASN1 {@code OCTETSTRING} String with binary content.
     * @param content the bytes to use
     * @throws NullPointerException if bytes is {@code null}.
     */

    public ASN1String(byte content[]) {
        this(content, TYPE_OCTETSTRING);
    }

    private ASN1String(byte content[], int type) {
        if (content == null)
            throw new NullPointerException();
        this.content=content.clone();
        this.type = type;
    }

    /**
     * Returns the ASN.1 tag type of this ASN1String.
     */

    public int getType() {
        return type;
    }

    int contentLength() {
        return content.length;
    }

    void writeContent(OutputStream out) throws IOException {
        out.write(content,0,content.length);
    }

    static ASN1Object readContent(ASN1InputStream asn1in, int len, int type) throws IOException {
        byte content[]=new byte[len];
        asn1in.readFully(content,0,len);
        return new ASN1String(content,type);
    }


    /**
     * Return a copy of the raw bytes of this element. For character string types
     * such as PrintableString or IA5String, use {@link #getString} to get the characters.
     * @return the content bytes
     */

    public byte[] getBytes() {
        return content.clone();
    }

    /**
     * For {@code OCTETSTRING} objects, return the contents decoded as ASN1 DER.
     * @see #getBytes
     */
    public ASN1Object getEncodedObject() {
        try {
            ASN1InputStream in=new ASN1InputStream(content);
            ASN1Object o=in.readObject();
            in.close();
            return o;
        }
        catch(IOException e) { throw new RuntimeException(e); }
    }

    /**
     * Returns the contents of this ASN1String, if it is a {@code BITSTRING},
     * as a java {@code BitSet}.
     *
     * @throws IllegalStateException if the type of this string is not
     * a {@code BITSTRING}
     * @see #ASN1String(BitSet)
     */

    public BitSet getBitSet() {
        if (type != TYPE_BITSTRING)
            throw new IllegalStateException("Not a BITSTRING");
        int numBits=(content.length-1)*8-content[0];
        BitSet bits=new BitSet(numBits);
        for (int i=numBits-1;i>=0;i--) {
            if ((content[(((numBits-1)-i)>>>3)+1] & 1 << (7-(((numBits-1)-i)&7)))!=0)
                bits.set(i);
        }
        return bits;
    }

    /**
     * Decode the contents of this time as a Java Calendar object, if the type of this object
     * is either UTCTime (in which case an offset must be present) or GeneralizedTime
     * (in which case a missing offset means local time).
     * @throws IllegalStateException if the type of this String is not
     * UTCTime or GeneralizedTime.
     */

    public Calendar getCalendar() {
        if (type != TYPE_UTCTIME && type != TYPE_GENERALIZEDTIME)
            throw new IllegalStateException("Not a UTCTime or GeneralizedTime");

        String s=toString();

        if (type==TYPE_UTCTIME) {
            char c=s.charAt(0);
            if (c == '7' || c == '8' || c == '9')
                s="19"+s;
            else
                s="20"+s;
        }

        // Parse timezone off end
        TimeZone tz=null;
        int len=s.length();
        if (s.endsWith("Z")) {
            tz=new SimpleTimeZone(0,"UTC");
            s=s.substring(0,len-1);
        } else if (s.charAt(len-5) == '+' || s.charAt(len-5) == '-'  ) {
            int tzOffset=Integer.parseInt(s.substring(len-4,len-2))*60+Integer.parseInt(s.substring(len-2,len));
            int sign=(s.charAt(len-5) == '-') ? -1 : 1;
            tz=new SimpleTimeZone(sign*tzOffset*60000,"ZZZ");
            s=s.substring(0,len-5);
        } else if (type == TYPE_UTCTIME) {
            throw new IllegalStateException("No Timezone on UTCTime \""+s+"\"");
        } else {
            // No offset given: use local time
            tz=TimeZone.getDefault();
        }

        // Fractional seconds
        float ms=0;
        if (type==TYPE_GENERALIZEDTIME && (s.indexOf(".") >=0 || s.indexOf(",") >=0 )) {
            int pt=Math.max(s.indexOf("."),s.indexOf(","));
            ms=Float.parseFloat("0"+s.substring(pt));
            s=s.substring(0,pt);
        }

        if (s.length() == 12)
            s+="00";
        try {
            SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmss");
            df.setTimeZone(tz);
            Date d=df.parse(s);
            Calendar c=Calendar.getInstance();
            c.setTime(d);
            c.setTimeZone(tz);
            c.set(Calendar.MILLISECOND,Math.round(ms*1000));
            return c;
        }
        catch(ParseException e) {
            throw new IllegalArgumentException("Can't parse "+toString()+" ("+s+")",e);
        }
    }

    /**
     * Return the characters of this string. Each string type is decoded with its own
     * character set; types that are not otherwise handled are decoded as ISO-8859-1.
     *
     * @see #ASN1String(String,int)
     */
    public String getString() {
        switch(type) {
            case TYPE_VISIBLESTRING:
            case TYPE_IA5STRING:
            case TYPE_NUMERICSTRING:
            case TYPE_PRINTABLESTRING:
            case TYPE_GENERALIZEDTIME:
            case TYPE_UTCTIME:
                try {
                    return new String(content,0,content.length,"US-ASCII");
                }
                catch(UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            case TYPE_UTF8STRING:
                try {
                    return new String(content,0,content.length,"UTF-8");
                }
                catch(UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            case TYPE_BMPSTRING:
                try {
                    return new String(content,0,content.length,"UTF-16BE");
                }
                catch(UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            case TYPE_UNIVERSALSTRING:
                try {
                    return new String(content,0,content.length,"UTF-32");
                }
                catch(UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
        }
        if (type == TYPE_T61STRING) {
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<content.length;i++)
                sb.append(teletexChars.charAt(content[i]&0xFF));
            return sb.toString();
        }
        try {
            return new String(content,0,content.length,"ISO-8859-1");
        }
        catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        if (type==TYPE_OCTETSTRING || type==TYPE_BITSTRING) {
            StringBuffer sb=new StringBuffer(content.length*2+1);
            sb.append('#');
            for (int i=0;i<content.length;i++) {
                if ((content[i] & 0xF0)==0)
                    sb.append('0');
                sb.append(Integer.toHexString(content[i]&0xFF));
            }
            return sb.toString();
        } else if (
            type == TYPE_IA5STRING ||
            type == TYPE_PRINTABLESTRING ||
            type == TYPE_UTCTIME ||
            type == TYPE_NUMERICSTRING ||
            type == TYPE_VISIBLESTRING ||
            type == TYPE_GENERALIZEDTIME ||
            type == TYPE_UTF8STRING ||
            type == TYPE_T61STRING ||
            type == TYPE_BMPSTRING ||
            type == TYPE_UNIVERSALSTRING ) {
            return getString();
        } else {
            return "<string"+type+">";
        }
    }


    public boolean equals(Object o) {
        if (o instanceof ASN1String) {
            return Arrays.equals(((ASN1String)o).content, content) && ((ASN1String)o).type == type;
        } else if (o instanceof String) {
            return o.equals(toString());
        } else if (o instanceof byte[]) {
            return Arrays.equals(content,(byte[])o);
        }
        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(content);
    }

}
