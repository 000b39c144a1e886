/*
 * Serializes PDF content-stream operators into bytes on the shared out stream. Each overridden
 * ContentOperators method writes its operands in order, then the operator keyword and a newline,
 * using the small write helpers at the top of the class. The one exception is inline images, which
 * the image object writes to out itself. Bytes appear exactly in the order the calls are made, and
 * nothing here checks that operators are balanced, so pairs such as q/Q, BT/ET and BMC/EMC must be
 * matched by the caller.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class that turns a stream of method calls from {@link ContentOperators} into
 * bytes sent to an {@link OutputStream}
 */
abstract class ContentStreamWriter extends ContentOperators
{
	/**
	 * Destination of every byte. The class never assigns it, so a subclass must set it before the
	 * first operator call, or each write fails with a NullPointerException.
	 */
	protected OutputStream out;
	
	/**
	 * Emits the leading slash itself and passes the rest to PDFName.write, so callers pass names
	 * without a slash. Because a slash ends the token before it, two names may follow each other
	 * with no space between them.
	 */
	protected void writeName(String name) throws IOException
	{
		out.write('/');
		PDFName.write(name, out);
	}
	protected void writeNumber(float n) throws IOException
	{
		PdfNumber.writeFloat(n,out);
	}
	protected void writeSpace() throws IOException
	{
		out.write(' ');
	}
	protected void writeLiteral(char c) throws IOException
	{
		out.write(c);
	}
	/**
	 * Writes one byte per char by keeping only the low 8 bits, so text here is treated as
	 * single-byte. For example 'é' (233) is written as byte 233, while a char with code 321 would
	 * be written as 65.
	 */
	protected void writeLiteral(String str) throws IOException
	{
		int len = str.length();
		for (int i=0; i<len; i++)
		{
			char c = str.charAt(i);
			out.write(c&255);
		}
	}
	/**
	 * Serialization of a whole operand object, such as a string, an array or a property
	 * dictionary, is delegated to the object itself.
	 */
	protected void writeObject(PDFObject obj) throws IOException
	{
		obj.write(null,out,null,0,0);
	}
	/**
	 * Operands are separated by spaces and come before the keyword, as PDF postfix syntax
	 * requires. For example re(10,20,100,50) writes the four numbers and then " re".
	 */
	@Override
	public void re(float x1, float y1, float x2, float y2) throws IOException, InterruptedException
	{
		writeNumber(x1);writeSpace();
		writeNumber(y1);writeSpace();
		writeNumber(x2);writeSpace();
		writeNumber(y2);writeLiteral(" re\n");
	}
	@Override
	public void m(float x, float y) throws IOException, InterruptedException
	{
		writeNumber(x);writeSpace();
		writeNumber(y);writeLiteral(" m\n");
	}
	@Override
	public void l(float x, float y) throws IOException, InterruptedException
	{
		writeNumber(x);writeSpace();
		writeNumber(y);writeLiteral(" l\n");
	}
	@Override
	public void c(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException, InterruptedException
	{
		writeNumber(x1);writeSpace();
		writeNumber(y1);writeSpace();
		writeNumber(x2);writeSpace();
		writeNumber(y2);writeSpace();
		writeNumber(x3);writeSpace();
		writeNumber(y3);writeLiteral(" c\n");
	}
	/**
	 * The first control point is omitted because v takes it from the current point.
	 */
	@Override
	public void v(float x2, float y2, float x3, float y3) throws IOException, InterruptedException
	{
		writeNumber(x2);writeSpace();
		writeNumber(y2);writeSpace();
		writeNumber(x3);writeSpace();
		writeNumber(y3);writeLiteral(" v\n");
	}
	/**
	 * The second control point is omitted because y uses the end point for it.
	 */
	@Override
	public void y(float x1, float y1, float x3, float y3) throws IOException, InterruptedException
	{
		writeNumber(x1);writeSpace();
		writeNumber(y1);writeSpace();
		writeNumber(x3);writeSpace();
		writeNumber(y3);writeLiteral(" y\n");
	}
	@Override
	public void h() throws IOException, InterruptedException
	{
		writeLiteral("h\n");
	}
	/**
	 * A space follows each component, so the keyword needs no leading space. fill selects the
	 * lowercase non-stroking form, otherwise the uppercase stroking one.
	 */
	@Override
	public void rg(float[] rgb, boolean fill) throws IOException, InterruptedException
	{
		try {
			for (int i=0;i<rgb.length;i++) { writeNumber(rgb[i]);writeSpace(); }
		} catch (IOException e) {throw e;}
		writeLiteral(fill?"rg\n":"RG\n");
	}
	@Override
	public void g(float[] gray, boolean fill) throws IOException, InterruptedException
	{
		try {
			for (int i=0;i<gray.length;i++) { writeNumber(gray[i]);writeSpace(); }
		} catch (IOException e) {throw e;}
		writeLiteral(fill?"g\n":"G\n");
	}
	@Override
	public void k(float[] cmyk, boolean fill) throws IOException, InterruptedException
	{
		try {
			for (int i=0;i<cmyk.length;i++) { writeNumber(cmyk[i]);writeSpace(); }
		} catch (IOException e) {throw e;}
		writeLiteral(fill?"k\n":"K\n");
	}
	@Override
	public void sc(float[] colour, boolean fill) throws IOException, InterruptedException
	{
		try {
			for (int i=0;i<colour.length;i++) { writeNumber(colour[i]);writeSpace(); }
		} catch (IOException e) {throw e;}
		writeLiteral(fill?"sc\n":"SC\n");
	}
	/**
	 * Components come first, then the pattern name if there is one. For a pattern colour with no
	 * components, only the name comes before the keyword.
	 */
	@Override
	public void scn(String patternName, PDFObject pattern, float[] pcolour, boolean fill) throws IOException, InterruptedException
	{
		try {
			for (int i=0;i<pcolour.length;i++) { writeNumber(pcolour[i]);writeSpace(); }
		} catch (IOException e) {throw e;}
		try {
			if (patternName != null)
			{
				writeName(patternName);writeSpace();
			}
		} catch (IOException e) {throw e;}
		writeLiteral(fill?"scn\n":"SCN\n");
	}
	/**
	 * Only the resource name reaches the stream, so it must match an entry in the resources used
	 * with this content.
	 */
	@Override
	public void sh(String shadingName, PDFObject shading) throws IOException, InterruptedException
	{
		writeName(shadingName);
		writeLiteral(" sh\n");
	}
	@Override
	public void cs(String colorSpaceName, ColorSpace2 colorSpace, boolean fill) throws IOException, InterruptedException
	{
		try {
			writeName(colorSpaceName);
			writeLiteral(fill?" cs\n":" CS\n");
		} catch (IOException e) {throw e;}
	}
	@Override
	public void s(boolean close) throws IOException, InterruptedException
	{
		writeLiteral(close?"s\n":"S\n");
	}
	@Override
	public void f(boolean evenodd) throws IOException, InterruptedException
	{
		writeLiteral(evenodd ? "f*\n" : "f\n");
	}
	/**
	 * When close is true, the lowercase b or b* form is written, which closes the subpath before
	 * filling and stroking. Otherwise the uppercase B or B* form is written.
	 */
	@Override
	public void b(boolean close, boolean evenodd) throws IOException, InterruptedException
	{
		writeLiteral(close ? (evenodd?"b*\n":"b\n") : (evenodd?"B*\n":"B\n"));
	}
	@Override
	public void n() throws IOException, InterruptedException
	{
		writeLiteral("n\n");
	}
	@Override
	public void W(boolean evenodd) throws IOException, InterruptedException
	{
		writeLiteral(evenodd ? "W*\n" : "W\n");
	}
	@Override
	public void w(float width) throws IOException, InterruptedException
	{
		writeNumber(width);
		writeLiteral(" w\n");
	}
	/**
	 * With dashArray {3,2} and phase 0, the output is '[', then 3, a space and 2, then ']', the
	 * phase, and " d". An empty array gives "[]", which means a solid line.
	 */
	@Override
	public void d(float[] dashArray, float dashPhase) throws IOException, InterruptedException
	{
		writeLiteral('[');
		for (int i=0;i<dashArray.length;i++)
		{
			try {
				// The separator is written only between entries, so no space appears after '[' or
				// before ']'.
				if (i > 0)
					writeLiteral(' ');
			} catch (IOException e) {throw e;}
			writeNumber(dashArray[i]);
		}
		writeLiteral("]");
		writeNumber(dashPhase);
		writeLiteral(" d\n");
	}
	@Override
	public void q() throws IOException, InterruptedException
	{
		writeLiteral("q\n");
	}
	@Override
	public void Q() throws IOException, InterruptedException
	{
		writeLiteral("Q\n");
	}
	/**
	 * The int is widened and written through the float overload of writeNumber.
	 */
	@Override
	public void j(int lineJoin) throws IOException, InterruptedException
	{
		writeNumber(lineJoin);
		writeLiteral(" j\n");
	}
	@Override
	public void J(int lineCap) throws IOException, InterruptedException
	{
		writeNumber(lineCap);
		writeLiteral(" J\n");
	}
	@Override
	public void M(float miterLimit) throws IOException, InterruptedException
	{
		writeNumber(miterLimit);
		writeLiteral(" M\n");
	}
	/**
	 * getMatrix fills m00, m10, m01, m11, m02, m12, which is the a b c d e f order that cm
	 * expects, so the six values are written without reordering. The narrowing to float can lose
	 * precision on large translations.
	 */
	@Override
	public void cm(AffineTransform at) throws IOException, InterruptedException
	{
		double[] m = new double[6];
		at.getMatrix(m);
		try {
			for (int i=0;i<m.length;i++)
			{
				writeNumber((float)m[i]);
				// Each value is followed by a space, so the keyword is written without a leading
				// one.
				writeLiteral(' ');
			}
		} catch (IOException e) {throw e;}
		writeLiteral("cm\n");
	}
	@Override
	public void BT() throws IOException, InterruptedException
	{
		writeLiteral("BT\n");
	}
	/**
	 * The flag does not affect the output; this writes only the ET keyword.
	 */
	@Override
	public void ET(boolean endTextMode) throws IOException, InterruptedException
	{
		writeLiteral("ET\n");
	}
	/**
	 * Uses the same matrix ordering as cm, but sets the text matrix.
	 */
	@Override
	public void Tm(AffineTransform at) throws IOException, InterruptedException
	{
		double[] m = new double[6];
		at.getMatrix(m);
		try {
			for (int i=0;i<m.length;i++)
			{
				writeNumber((float)m[i]);
				writeLiteral(' ');
			}
		} catch (IOException e) {throw e;}
		writeLiteral("Tm\n");
	}
	/**
	 * Writes the font resource name and then the size; only the name ties the operator to the
	 * font.
	 */
	@Override
	public void Tf(String fontName, float fontSize, PDFFont font) throws IOException, InterruptedException
	{
		writeName(fontName);writeSpace();
		writeNumber(fontSize);
		writeLiteral(" Tf\n");
	}
	@Override
	public void Tj(PdfString str) throws IOException, InterruptedException
	{
		writeObject(str);
		writeLiteral("Tj\n");
	}
	@Override
	public void TJ(PDFArray strs) throws IOException, InterruptedException
	{
		writeObject(strs);
		writeLiteral("TJ\n");
	}
	/**
	 * As with sh, only the XObject resource name is written.
	 */
	public void Do(String xObjectName, PdfStream xObject) throws IOException, InterruptedException
	{
		writeName(xObjectName);
		writeLiteral(" Do\n");
	}
	/**
	 * The key names an entry of the graphics-state resources; the dictionary itself is not written
	 * here.
	 */
	@Override
	public void gs(String egsKey, TypedDictionary eps) throws IOException, InterruptedException
	{
		writeName(egsKey);
		writeLiteral(" gs\n");
	}
	@Override
	public void Tc(float charSpace) throws IOException, InterruptedException
	{
		writeNumber(charSpace);
		writeLiteral(" Tc\n");
	}
	@Override
	public void Tw(float wordSpace) throws IOException, InterruptedException
	{
		writeNumber(wordSpace);
		writeLiteral(" Tw\n");
	}
	@Override
	public void Tz(float scale) throws IOException, InterruptedException
	{
		writeNumber(scale);
		writeLiteral(" Tz\n");
	}
	@Override
	public void TL(float leading) throws IOException, InterruptedException
	{
		writeNumber(leading);
		writeLiteral(" TL\n");
	}
	@Override
	public void Tr(int renderMode) throws IOException, InterruptedException
	{
		writeNumber(renderMode);
		writeLiteral(" Tr\n");
	}
	@Override
	public void Ts(float rise) throws IOException, InterruptedException
	{
		writeNumber(rise);
		writeLiteral(" Ts\n");
	}
	@Override
	public void d0(float wx, float wy) throws IOException, InterruptedException
	{
		writeNumber(wx);
		writeSpace();
		writeNumber(wy);
		writeLiteral(" d0\n");
	}
	@Override
	public void d1(float wx, float wy, float llx, float lly, float urx, float ury) throws IOException, InterruptedException
	{
		writeNumber(wx);
		writeSpace();
		writeNumber(wy);
		writeSpace();
		writeNumber(llx);
		writeSpace();
		writeNumber(lly);
		writeSpace();
		writeNumber(urx);
		writeSpace();
		writeNumber(ury);
		writeLiteral(" d1\n");
	}
	@Override
	public void Td(float tx, float ty) throws IOException, InterruptedException
	{
		writeNumber(tx);
		writeSpace();
		writeNumber(ty);
		writeLiteral(" Td\n");
	}
	@Override
	public void TD(float tx, float ty) throws IOException, InterruptedException
	{
		writeNumber(tx);
		writeSpace();
		writeNumber(ty);
		writeLiteral(" TD\n");
	}
	@Override
	public void BMC(String clause) throws IOException, InterruptedException
	{
		writeName(clause);
		writeLiteral(" BMC\n");
	}
	@Override
	public void MP(String clause) throws IOException, InterruptedException
	{
		writeName(clause);
		writeLiteral(" MP\n");
	}
	/**
	 * With pname set, the property list is a resource reference written straight after the tag
	 * name, since names need no separator. Otherwise the dictionary is written inline as an
	 * operand.
	 */
	@Override
	public void DP(String clause, String pname, TypedDictionary pdict) throws IOException, InterruptedException
	{
		try {
			writeName(clause);
			if (pname != null)
			{
				writeName(pname);;writeSpace();
			} else {
				writeObject(pdict);
			}
		} catch (IOException e) {throw e;}
		writeLiteral("DP\n");
	}
	@Override
	public void BDC(String clause, String pname, TypedDictionary pdict) throws IOException, InterruptedException
	{
		try {
			writeName(clause);
			if (pname != null)
			{
				writeName(pname);;writeSpace();
			} else {
				writeObject(pdict);
			}
		} catch (IOException e) {throw e;}
		writeLiteral("BDC\n");
	}
	@Override
	public void EMC() throws IOException, InterruptedException
	{
		writeLiteral("EMC\n");
	}
	@Override
	public void BX() throws IOException, InterruptedException
	{
		writeLiteral("BX\n");
	}
	@Override
	public void EX() throws IOException, InterruptedException
	{
		writeLiteral("EX\n");
	}
	@Override
	public void i(float flatness) throws IOException, InterruptedException
	{
		writeNumber(flatness);
		writeLiteral(" i\n");
	}
	@Override
	public void ri(String intent) throws IOException, InterruptedException
	{
		writeName(intent);
		writeLiteral(" ri\n");
	}
	@Override
	public void PS() throws IOException, InterruptedException
	{
		writeLiteral("PS\n");
	}
	/**
	 * The image writes its own inline form to out, and only images that report themselves
	 * inlineable are accepted.
	 */
	@Override
	public void BI(PDFImage im) throws IOException, InterruptedException
	{
		if (!im.isInlineable())
			throw new IllegalStateException("Can't write inline image "+im);
		PDFObject cs = im.getColorSpace();
		// A resource-based colorspace is replaced by its resource name while the image is written inline
		if (cs != null && cs.isResourceBased())
		{
			// The name comes from the engine's resource tracking. A colour space without a
			// registered resource has no name there, so inline writing is refused for it.
			String key = getEngine().getColorSpaceName(cs);
			if (key == null)
				throw new IllegalStateException("Can't write inline image "+im+" (no ColorSpace resource)");
			im.setEntry("ColorSpace", PDFName.forName(key));
		}
		try {
			im.writeInline(out);
			// The original colour space object is put back after writing, so the image keeps its
			// own entry for any later use outside the inline form.
			if (cs != null)
			{
				im.setEntry("ColorSpace", cs);
			}
		} catch (IOException e) {throw e;}
	}
	/**
	 * T* takes no operands and moves by the current leading, so the argument is not written.
	 */
	@Override
	public void Tstar(float leading) throws IOException, InterruptedException
	{
		writeLiteral("T*\n");
	}
	/**
	 * Writes word spacing, character spacing and then the string before the double-quote keyword.
	 * The leading argument is not an operand of this operator.
	 */
	@Override
	public void dquote(float wordSpace, float charSpace, float leading, PdfString str) throws IOException, InterruptedException
	{
		writeNumber(wordSpace);
		writeSpace();
		writeNumber(charSpace);
		writeObject(str);
		writeLiteral("\"\n");
	}
	/**
	 * Only the string comes before the apostrophe keyword; the leading argument is not written.
	 */
	@Override
	public void squote(float leading, PdfString str) throws IOException, InterruptedException
	{
		writeObject(str);
		writeLiteral("'\n");
	}
}
